package com.welvobex.secmobi.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.welvobex.sslvpn.R;

/**
 * Base of the entry screens: sets the layout of getLayout() and owns the waiting dialog, which
 * shows only when the work takes longer than the given delay.
 */
public abstract class BaseActivity extends FragmentActivity {
    protected ProgressDialog adProgress;
    private final Handler mProgressHandler = new Handler();
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !adProgress.isShowing()) {
                adProgress.show();
            }
        }
    };

    protected abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        adProgress = new ProgressDialog(this);
        adProgress.setMessage(getText(R.string.base_progress_waiting));
        adProgress.setCancelable(false);
        adProgress.setCanceledOnTouchOutside(false);
    }

    protected void showProgressDelay(int delayMs) {
        mProgressHandler.removeCallbacks(mShowProgress);
        mProgressHandler.postDelayed(mShowProgress, delayMs);
    }

    protected void closeProgressDialog() {
        mProgressHandler.removeCallbacks(mShowProgress);
        if (adProgress != null && adProgress.isShowing()) {
            adProgress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        closeProgressDialog();
        super.onDestroy();
    }
}
