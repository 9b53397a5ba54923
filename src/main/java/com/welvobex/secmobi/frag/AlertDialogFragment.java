/*
 * Shows a non-cancelable dialog with an optional title, message and detail text and up to two
 * buttons, and reports the button pressed through ICallback. The static showFragment overloads
 * build an instance through newInstance, whose setters fill the text and layout fields before
 * show. Those fields go into the saved-instance bundle in onSaveInstanceState and come back in
 * onCreate. onCreateView sets up the window (background, size, gravity, back-key handling), and
 * onViewCreated then binds the views, sets detail visibility, fills in the text and attaches the
 * click listeners.
 */
package com.welvobex.secmobi.frag;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.R;

public class AlertDialogFragment extends DialogFragment {
    private static final String TAG = "AlertDialogFragment";

    /**
     * The confirm button leads to onAlertConfirm and the cancel button to onAlertCancel, each
     * after the dialog is dismissed.
     */
    public interface ICallback {
        void onAlertConfirm();

        void onAlertCancel();
    }

    /**
     * When this is null, pressing a button only dismisses the dialog.
     */
    private ICallback mCallback = null;
    private TextView mTvTitle = null;
    private TextView mTvMessage = null;
    private TextView mTvDetail = null;
    private TextView mBtnCancel = null;
    private TextView mBtnConfirm = null;

    /**
     * An empty string means updateViewText hides the matching view, so every text field defaults
     * to hidden.
     */
    private String mTitleText = "";
    private String mMessageText = "";
    private String mDetailText = "";
    private String mConfirmText = "";
    private String mCancelText = "";
    /**
     * Zero keeps the dialog's default window background; only a positive resource id is applied in
     * onCreateView.
     */
    private int mBackgroundDrawableResource = 0;
    private boolean mGravityBottom = false;
    private boolean mDetailShownAlways = false;
    /**
     * Zero means no explicit gravity; any non-zero value takes precedence over mGravityBottom in
     * updateDialogGravity.
     */
    private int mGravity = 0;

    public AlertDialogFragment() {
    }

    public void setCallback(ICallback callback) {
        mCallback = callback;
    }

    public void setDialogTitle(CharSequence title) {
        // Each text setter calls toString on its argument, so passing null throws a
        // NullPointerException here, not later when the view is filled.
        mTitleText = title.toString();
    }

    public void setDialogMessage(CharSequence message) {
        mMessageText = message.toString();
    }

    public void setDialogDetail(CharSequence detail) {
        mDetailText = detail.toString();
    }

    public void setCustomViewText(CharSequence title, CharSequence message, CharSequence detail) {
        mTitleText = title.toString();
        mMessageText = message.toString();
        mDetailText = detail.toString();
    }

    public void setConfirmText(CharSequence confirmText) {
        mConfirmText = confirmText.toString();
    }

    public void setCancelText(CharSequence cancelText) {
        mCancelText = cancelText.toString();
    }

    public void setButtonText(CharSequence confirmText, CharSequence cancelText) {
        mConfirmText = confirmText.toString();
        mCancelText = cancelText.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only when the fragment is recreated, and the keys must match
        // those written in onSaveInstanceState; a missing string falls back to "", and a missing
        // int or boolean falls back to 0 or false.
        if (savedInstanceState != null) {
            mTitleText = savedInstanceState.getString("title", "");
            mMessageText = savedInstanceState.getString("message", "");
            mDetailText = savedInstanceState.getString("detail", "");
            mConfirmText = savedInstanceState.getString("confirm_text", "");
            mCancelText = savedInstanceState.getString("cancel_text", "");
            mBackgroundDrawableResource = savedInstanceState.getInt("background_resource");
            mGravityBottom = savedInstanceState.getBoolean("gravity_bottom");
            mDetailShownAlways = savedInstanceState.getBoolean("detail_shown_always");
            mGravity = savedInstanceState.getInt("gravity");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitleText);
        outState.putString("message", mMessageText);
        outState.putString("detail", mDetailText);
        outState.putString("confirm_text", mConfirmText);
        outState.putString("cancel_text", mCancelText);
        outState.putInt("background_resource", mBackgroundDrawableResource);
        outState.putBoolean("gravity_bottom", mGravityBottom);
        outState.putBoolean("detail_shown_always", mDetailShownAlways);
        outState.putInt("gravity", mGravity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature is requested before the layout is returned and attached as the
        // dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (mBackgroundDrawableResource > 0) {
            window.setBackgroundDrawableResource(mBackgroundDrawableResource);
        }
        // This applies the animation, the gravity and a height of nine tenths of the screen width;
        // the width is left as the window already has it.
        initViewSizeAdaptation();
        // Together with the back-key listener below, these calls leave the two buttons as the only
        // way the user can close the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        // Swallow the back key so the dialog cannot be dismissed with it
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                // Returning true consumes both down and up events of the back key; every other key
                // returns false and gets normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK ? true : false;
            }
        });

        return inflater.inflate(R.layout.alert_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvMessage = (TextView) view.findViewById(R.id.tv_message);
        mTvDetail = (TextView) view.findViewById(R.id.tv_detail);
        mBtnCancel = (TextView) view.findViewById(R.id.btn_cancel);
        mBtnConfirm = (TextView) view.findViewById(R.id.btn_confirm);
        // Visibility is set before updateViewText, so an empty detail text still ends up GONE even
        // when mDetailShownAlways is true.
        initDetailVisibility();
        updateViewText();
        setClickListeners();
    }

    /**
     * init mTvDetail visibility
     */
    void initDetailVisibility() {
        if (mDetailShownAlways) {
            mTvDetail.setVisibility(View.VISIBLE);
        } else {
            mTvDetail.setVisibility(View.GONE);
        }
    }

    /**
     * invert mTvDetail visibility
     */
    void invertDetailVisibility() {
        // A view that is INVISIBLE is treated like GONE and becomes VISIBLE.
        int visiblity = mTvDetail.getVisibility();
        if (visiblity == View.VISIBLE) {
            mTvDetail.setVisibility(View.GONE);
        } else {
            mTvDetail.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Set click listener
     */
    private void setClickListeners() {
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is dismissed first, and the callback is only reached afterwards
                // through doConfirm.
                getDialog().dismiss();

                doConfirm();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getDialog().dismiss();

                doCancel();
            }
        });

        // The long-press toggle is attached only if detail text exists when the views are created;
        // if the message text is empty, the message view is GONE and cannot receive the long
        // press.
        if (!TextUtils.isEmpty(mDetailText)) {
            mTvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    invertDetailVisibility();
                    return true;
                }
            });
        }
    }


    /**
     * Set view text
     */
    private void updateViewText() {

        // The fields are never null here: the setters store toString results and onCreate falls
        // back to "".
        if (!mTitleText.isEmpty()) {
            mTvTitle.setText(mTitleText);
        } else {
            mTvTitle.setVisibility(View.GONE);
        }

        if (!mMessageText.isEmpty()) {
            mTvMessage.setText(mMessageText);
        } else {
            mTvMessage.setVisibility(View.GONE);
        }

        if (!mDetailText.isEmpty()) {
            mTvDetail.setText(mDetailText);
        } else {
            mTvDetail.setVisibility(View.GONE);
        }

        if (!mConfirmText.isEmpty()) {
            mBtnConfirm.setText(mConfirmText);
        } else {
            mBtnConfirm.setVisibility(View.GONE);
        }

        if (!mCancelText.isEmpty()) {
            mBtnCancel.setText(mCancelText);
        } else {
            mBtnCancel.setVisibility(View.GONE);
        }

    }


    public void setBackgroundDrawableResource(int resid) {
        this.mBackgroundDrawableResource = resid;
    }

    /**
     * This has an effect only while mGravity is 0.
     */
    public void setGravityBottom(boolean b) {
        this.mGravityBottom = b;
    }

    public void setGravity(int gravity) {
        this.mGravity = gravity;
    }

    public void setDetailShownAlways(boolean b) {
        this.mDetailShownAlways = b;
    }


    private void updateDialogGravity(android.view.WindowManager.LayoutParams wl) {
        // For example, mGravity set to Gravity.TOP wins even if mGravityBottom is true; with
        // mGravity 0 and mGravityBottom false, the window keeps whatever gravity it already had.
        if (mGravity != 0) {
            wl.gravity = mGravity;
        } else if (mGravityBottom) {
            wl.gravity = Gravity.BOTTOM;
        }
    }

    /**
     * Set view size
     */
    public void initViewSizeAdaptation() {
        Window window = getDialog().getWindow();
        android.view.WindowManager.LayoutParams wl = window.getAttributes();
        // The animation style is written into the same LayoutParams object, which only takes
        // effect when setAttributes is called at the end.
        wl.windowAnimations = R.style.DialgFragment_style;
        updateDialogGravity(wl);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidthPix = dm.widthPixels;

        // Integer arithmetic truncates; a 1080-pixel-wide screen gives 1080 * 900 / 1000 = 972
        // pixels, and a 719-pixel one gives 647 (647.1 truncated).
        wl.height = (screenWidthPix * 900) / 1000;

        window.setAttributes(wl);
    }

    /**
     * Uses the same animation and gravity as initViewSizeAdaptation, but sizes the window to full
     * width and to the height of its content, not to a fraction of the screen width.
     */
    public void initViewSizeMatchParent() {
        Window window = getDialog().getWindow();
        android.view.WindowManager.LayoutParams wl = window.getAttributes();
        wl.windowAnimations = R.style.DialgFragment_style;
        updateDialogGravity(wl);

        wl.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
        wl.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wl);
    }

    /**
     * Confirm button click
     */
    private void doConfirm() {
        doConfirmOption();
    }

    /**
     * Unlike the confirm path, this does not dismiss again; the click listener has already
     * dismissed the dialog.
     */
    private void doCancel() {
        if (mCallback != null) {
            mCallback.onAlertCancel();
        }
    }


    /**
     * Confirm button click
     */
    private void doConfirmOption() {
        // The dialog is dismissed again here, so the dialog is already closed when onAlertConfirm
        // runs, whichever path led here.
        log.v("doConfirmOption");
        getDialog().dismiss();
        if (mCallback != null) {
            mCallback.onAlertConfirm();
        }
    }

    // ************************************************************
    // public, static
    // ************************************************************

    public static AlertDialogFragment newInstance(
            String title,
            String message,
            String detail,
            String confirmText,
            String cancelText,
            int gravity,
            boolean detail_shown_always,
            ICallback callback) {
        // The setters run before show, so the fields are filled in by the time onCreate,
        // onCreateView and onViewCreated read them.
        AlertDialogFragment dlgFragment = new AlertDialogFragment();
        dlgFragment.setCustomViewText(title, message, detail);
        dlgFragment.setButtonText(confirmText, cancelText);
        dlgFragment.setGravity(gravity);
        dlgFragment.setDetailShownAlways(detail_shown_always);
        dlgFragment.setCallback(callback);

        return dlgFragment;
    }


    public static void showFragment(
            FragmentActivity activity,
            String title,
            String message,
            String detail,
            String confirmText,
            String cancelText,
            int gravity,
            boolean detail_shown_always,
            ICallback callback) {
        AlertDialogFragment dlgFragment = newInstance(title, message,
                detail, confirmText, cancelText, gravity, detail_shown_always, callback);
        // The fragment manager adds the dialog under the fixed tag "AlertDialogFragment".
        dlgFragment.show(activity.getSupportFragmentManager(), "AlertDialogFragment");
    }


    public static void showFragment(
            FragmentActivity activity,
            String title,
            String message,
            String detail,
            String confirmText,
            String cancelText,
            ICallback callback) {
        // Gravity 0 keeps the window's default placement, and false keeps the detail hidden until
        // the message is long-pressed.
        showFragment(activity, title, message, detail,
                confirmText, cancelText, 0, false, callback);
    }


    public static void showFragment(
            FragmentActivity activity,
            String title,
            String message,
            String detail,
            ICallback callback) {
        // Empty button texts make updateViewText hide both buttons.
        showFragment(activity, title, message, detail,
                "", "", callback);
    }


    public static void showFragment(
            FragmentActivity activity,
            String message,
            ICallback callback) {
        // Title and detail are empty, so only the message view stays visible, with both buttons
        // hidden.
        showFragment(activity, "", message, "", callback);
    }

    public static void showFragment(
            FragmentActivity activity,
            String title,
            String message,
            ICallback callback) {
        // The detail is empty, so no long-press toggle is attached to the message.
        showFragment(activity, title, message, "", callback);
    }
}
