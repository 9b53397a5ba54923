package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthModel;

/**
 * Base of a login page. The page's layout and views are looked up by resource name in the app
 * package, so a repacked app may bring its own layout. A SecID token returned to the host
 * activity is appended to mSecIDTokenText.
 */
public abstract class SPLoginPageHolder implements View.OnClickListener {
    private static final String TAG = "SPLoginPageHolder";

    protected Activity mActivity;
    protected SPAuthModel mAuthModel;
    protected Button mSubmitBtn;
    protected EditText mSecIDTokenText;
    protected View mView;
    protected boolean mBusy;

    protected abstract String layoutResName(Context context);

    protected abstract void onInflatedView();

    /**
     * Inflates the page into parent (not attached) and lets the subclass find its views.
     */
    public View inflate(Activity activity, SPAuthModel model, ViewGroup parent) {
        mActivity = activity;
        mAuthModel = model;
        int layoutId = activity.getResources().getIdentifier(layoutResName(activity), "layout", activity.getPackageName());
        mView = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        onInflatedView();
        return mView;
    }

    protected View findSubView(String idName) {
        int id = mActivity.getResources().getIdentifier(idName, "id", mActivity.getPackageName());
        View view = id != 0 ? mView.findViewById(id) : null;
        if (view == null) {
            Log.w(TAG, "findSubView: not found " + idName);
        }
        return view;
    }

    public void setBusy(boolean busy) {
        mBusy = busy;
    }

    /**
     * Returns true when the result was meant for this page.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN) {
            return false;
        }
        String token = data != null ? data.getStringExtra("totp_token") : null;
        if (TextUtils.isEmpty(token) || mSecIDTokenText == null) {
            Log.w(TAG, "onActivityResult: no SecID token, resultCode=" + resultCode);
        } else {
            // Appended, so a "password + token" login keeps the password typed before it.
            mSecIDTokenText.append(token);
        }
        return true;
    }
}
