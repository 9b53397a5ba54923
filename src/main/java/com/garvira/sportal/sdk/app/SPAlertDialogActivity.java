/*
 * Shows a modal alert as a standalone activity, launched through the static showAlert overloads,
 * which put the title, message, detail, button labels, theme flag and click mode into intent
 * extras. A given listener is stored in SPAlertUiController under a generated key, and only that
 * key goes into the intent; resolveExtras looks the listener up again by that key. onCreate
 * applies the theme before super.onCreate, then wires clicks and fills the views, and onNewIntent
 * refills them from the new intent. A confirm or cancel click notifies the listener, or
 * SPAlertUiController when none was resolved, by default on a thread pool, and then finishes the
 * activity. The back key is ignored until it has been pressed five times.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvira.comm.utils.ThreadPoolUtils;
import com.garvira.comm.utils.ToastUtils;
import com.garvira.libsportal.R;
import com.garvira.sportal.log.Log;

public class SPAlertDialogActivity extends Activity {

    private static final String TAG = "SPAlertDialogActivity";

    /**
     * Extra keys written by startAlertActivity and read back by resolveExtras and
     * resolveThemeExtras; both sides must use the same constants.
     */
    private static final String INTENT_EXTRA_TITLE = "title";
    private static final String INTENT_EXTRA_MESSAGE = "message";
    private static final String INTENT_EXTRA_DETAIL = "detail";
    private static final String INTENT_EXTRA_CONFIRM_TEXT = "confirm_text";
    private static final String INTENT_EXTRA_CANCEL_TEXT = "cancel_text";
    private static final String INTENT_EXTRA_LISTENER_KEY = "listener_key";
    private static final String INTENT_EXTRA_CLICK_EVENT_SYNC_MODE_KEY = "click_event_sync_mode";

    private static final String INTENT_EXTRA_THEME_WHITE_DIM_DIALOG_KEY = "theme_white_dim_dialog";

    /**
     * Default click mode. False means the listener callbacks run through ThreadPoolUtils instead
     * of on the UI thread.
     */
    private static final boolean CLICK_EVENT_SYNC_MODE = false;

    TextView mTitleTv;
    TextView mMessageTv;
    TextView mDetailTv;

    TextView mConfirmBtn, mCancelBtn;

    String mTitleText;
    String mMessageText;
    String mDetailText;
    String mConfirmText;
    String mCancelText;
    /**
     * Key taken from the intent and used to fetch mAlertListener from SPAlertUiController; the
     * listener object itself never goes into the intent.
     */
    String mListenerKey;
    OnAlertListener mAlertListener;
    Context mContext;

    TextView mDialogCloseView;

    /**
     * The initial true is overwritten by resolveThemeExtras before it is read, and a missing extra
     * there yields false.
     */
    boolean mActivityThemeWhiteDim = true;

    /**
     * Counts back presses and is reset to zero only when the fifth press lets the activity close.
     */
    int mBackKeyClickCount = 0;

    boolean mClickEventSyncMode = CLICK_EVENT_SYNC_MODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for the window to use
        // it, so the theme flag is read from the intent ahead of the other extras.
        updateActivityTheme();

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: " + this);
        Log.i(TAG, "onCreate: savedInstanceState=" + savedInstanceState);
        mContext = getApplicationContext();
        setContentView(R.layout.sportal_alert_dialog_activity);

        mTitleTv = findViewById(R.id.alert_title_tv);
        mMessageTv = findViewById(R.id.alert_message_tv);
        mDetailTv = findViewById(R.id.alert_detail_tv);

        mConfirmBtn = findViewById(R.id.alert_confirm_btn);
        mCancelBtn = findViewById(R.id.alert_cancel_btn);
        mDialogCloseView = findViewById(R.id.dialog_close_view);

        setClickListeners();

        // Must run before initViewData. It hides the detail view, and setContentViewText only sets
        // text for a non-empty detail without showing it, so the detail stays hidden until the
        // message is long-pressed.
        initDetailViewVisible();

        initViewData();
    }

    protected void updateActivityTheme() {
        resolveThemeExtras();

        if (mActivityThemeWhiteDim) {
            Log.i(TAG, "onCreate: set theme ad SP_Activity_White_Dim_Dialog");
            setTheme(R.style.SP_Activity_Theme_White_Dim_Dialog);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent: " + this);
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: intent=" + intent.toUri(0));
        // resolveExtras reads getIntent(), so without setIntent the views would be refilled from
        // the old intent. The theme is not re-read here.
        this.setIntent(intent);
        initViewData();
    }

    private void setClickListeners() {
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleConfirmClick();
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCancelClick();
            }
        });
        // findViewById returns null when the layout has no view with this id, so the close view is
        // optional.
        if (mDialogCloseView != null) {
            mDialogCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "mDialogCloseView.onClick: Call finish");
                    finish();
                }
            });
        }
    }

    /**
     * In async mode the callback is only queued and finish runs at once, so the callback may run
     * after the activity has begun finishing. In sync mode the callback completes on the UI thread
     * before finish is called.
     */
    void handleConfirmClick() {
        Log.i(TAG, "handleConfirmClick: mClickEventSyncMode=" + mClickEventSyncMode);
        if (mClickEventSyncMode) {
            doNotifyListenerConfirm();
        } else {
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    doNotifyListenerConfirm();
                }
            });
        }

        Log.i(TAG, "handleConfirmClick: Call finish");
        finish();
    }

    void doNotifyListenerConfirm() {
        // No listener is resolved when the intent carried no key or the lookup returned null; the
        // controller-wide notify is used in that case.
        if (mAlertListener != null) {
            Log.i(TAG, "doNotifyListenerConfirm: mAlertListener=" + mAlertListener);
            mAlertListener.onConfirm();
        } else {
            Log.i(TAG, "doNotifyListenerConfirm: notify listeners confirm for mAlertListener is null");
            SPAlertUiController.notifyListenerConfirm();
        }
    }

    /**
     * Same order as handleConfirmClick: the listener is notified synchronously or queued, and the
     * activity finishes either way.
     */
    void handleCancelClick() {
        Log.i(TAG, "handleCancelClick: mClickEventSyncMode=" + mClickEventSyncMode);
        if (mClickEventSyncMode) {
            doNotifyListenerCancel();
        } else {
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    doNotifyListenerCancel();
                }
            });
        }
        Log.i(TAG, "handleCancelClick: Call finish");
        finish();
    }

    void doNotifyListenerCancel() {
        // Same fallback as doNotifyListenerConfirm: with no resolved listener, SPAlertUiController
        // is notified instead.
        if (mAlertListener != null) {
            Log.i(TAG, "doNotifyListenerCancel mAlertListener=" + mAlertListener);
            mAlertListener.onCancel();
        } else {
            Log.i(TAG, "doNotifyListenerCancel: notify listeners cancel for mAlertListener is null");
            SPAlertUiController.notifyListenerCancel();
        }
    }

    private void initViewData() {
        resolveExtras();

        setContentViewText();
    }

    private void resolveExtras() {
        Intent intent = getIntent();
        Log.i(TAG, "resolveExtras: intent=" + intent.toUri(0));
        // A missing extra yields null, which setContentViewText treats like an empty string, so
        // the matching view is hidden.
        mTitleText = intent.getStringExtra(INTENT_EXTRA_TITLE);
        mMessageText = intent.getStringExtra(INTENT_EXTRA_MESSAGE);
        mDetailText = intent.getStringExtra(INTENT_EXTRA_DETAIL);
        mConfirmText = intent.getStringExtra(INTENT_EXTRA_CONFIRM_TEXT);
        mCancelText = intent.getStringExtra(INTENT_EXTRA_CANCEL_TEXT);
        mListenerKey = intent.getStringExtra(INTENT_EXTRA_LISTENER_KEY);
        mClickEventSyncMode = intent.getBooleanExtra(INTENT_EXTRA_CLICK_EVENT_SYNC_MODE_KEY, CLICK_EVENT_SYNC_MODE);

        // The listener is assigned only when a key is present, so a later intent without a key
        // keeps the listener resolved earlier.
        if (!TextUtils.isEmpty(mListenerKey)) {
            Log.i(TAG, "resolveExtras: mListenerKey=" + mListenerKey);
            mAlertListener = SPAlertUiController.getListener(mListenerKey);
            Log.i(TAG, "resolveExtras: mAlertListener=" + mAlertListener);
        }
    }

    private void resolveThemeExtras() {
        Intent intent = getIntent();
        mActivityThemeWhiteDim = intent.getBooleanExtra(INTENT_EXTRA_THEME_WHITE_DIM_DIALOG_KEY, false);
    }

    private void setContentViewText() {
        if (!TextUtils.isEmpty(mTitleText)) {
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(mTitleText);
        } else {
            mTitleTv.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mMessageText)) {
            mMessageTv.setVisibility(View.VISIBLE);
            mMessageTv.setText(mMessageText);
        } else {
            mMessageTv.setVisibility(View.GONE);
        }

        // A non-empty detail only gets its text here; visibility is left to the long-press toggle
        // set up in initDetailViewVisible.
        if (!TextUtils.isEmpty(mDetailText)) {
            mDetailTv.setText(mDetailText);
        } else {
            mDetailTv.setVisibility(View.GONE);
        }
        // If both labels are empty, both buttons are gone, and the dialog can then be closed only
        // through the close view or the back key.
        if (!TextUtils.isEmpty(mConfirmText)) {
            mConfirmBtn.setVisibility(View.VISIBLE);
            mConfirmBtn.setText(mConfirmText);
        } else {
            mConfirmBtn.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mCancelText)) {
            mCancelBtn.setVisibility(View.VISIBLE);
            mCancelBtn.setText(mCancelText);
        } else {
            mCancelBtn.setVisibility(View.GONE);
        }
    }

    void initDetailViewVisible() {
        mDetailTv.setVisibility(View.GONE);
        mMessageTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Each long press on the message flips the detail view between shown and hidden;
                // returning true consumes the event.
                if (mDetailTv.getVisibility() == View.VISIBLE) {
                    mDetailTv.setVisibility(View.GONE);
                } else {
                    mDetailTv.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
    }

    private void setDetailViewText() {
        if (!TextUtils.isEmpty(mDetailText)) {
            mDetailTv.setVisibility(View.VISIBLE);
            mDetailTv.setText(mDetailText);
        } else {
            mDetailTv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only logs the result and does not call super.
        Log.w(TAG, "onActivityResult:" + "requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    @Override
    public void onBackPressed() {
        // Example: presses 1 and 2 are ignored; press 3 shows the close view and is ignored; press
        // 4 is ignored; press 5 resets the count and closes the activity through
        // super.onBackPressed.
        mBackKeyClickCount++;
        Log.i(TAG, "onBackPressed: mBackKeyClickCount=" + mBackKeyClickCount);

        if (mBackKeyClickCount >= 3) {
            if (mDialogCloseView != null) {
                mDialogCloseView.setVisibility(View.VISIBLE);
            }
        }
        if (mBackKeyClickCount >= 5) {
            Log.i(TAG, "onBackPressed: to call super.onBackPressed for Click Count=" + mBackKeyClickCount);
            mBackKeyClickCount = 0;

            super.onBackPressed();
        } else {
            Log.i(TAG, "onBackPressed: Ignored.");
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart: " + this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume: " + this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: " + this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop: " + this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: " + this);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void toastMsg(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        ToastUtils.show(mContext, message);
    }

    private static void startAlertActivity(Context context, String title, String message, String detail,
            String confirmText, String cancelText, boolean themeWhiteDim, OnAlertListener listener) {
        startAlertActivity(context, title, message, detail, confirmText, cancelText, themeWhiteDim, false, listener);
    }

    private static void startAlertActivity(Context context, String title, String message, String detail,
            String confirmText, String cancelText,
            boolean themeWhiteDim, boolean clickEventSyncMode, OnAlertListener listener) {
        Intent intent = new Intent(context, SPAlertDialogActivity.class);
        // Needed because the caller may pass a non-activity context, such as the application
        // context, which cannot start an activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_EXTRA_TITLE, title);
        intent.putExtra(INTENT_EXTRA_MESSAGE, message);
        intent.putExtra(INTENT_EXTRA_DETAIL, detail);
        intent.putExtra(INTENT_EXTRA_CONFIRM_TEXT, confirmText);
        intent.putExtra(INTENT_EXTRA_CANCEL_TEXT, cancelText);
        intent.putExtra(INTENT_EXTRA_THEME_WHITE_DIM_DIALOG_KEY, themeWhiteDim);
        // The key from generateListenerKey and the listener passed to addListener must match up,
        // so that getListener(key) in resolveExtras finds this listener later.
        if (listener != null) {
            String listenerKey = SPAlertUiController.generateListenerKey(listener);
            Log.i(TAG, "startAlertActivity: listenerKey=" + listenerKey + ", listener=" + listener);
            SPAlertUiController.addListener(listener);
            intent.putExtra(INTENT_EXTRA_LISTENER_KEY, listenerKey);
        }
        // Written whether or not a listener was given; resolveExtras reads it back with false as
        // the default.
        intent.putExtra(INTENT_EXTRA_CLICK_EVENT_SYNC_MODE_KEY, clickEventSyncMode);
        Log.i(TAG, "startAlertActivity: intent=" + intent.toUri(0));
        context.startActivity(intent);
    }

    /**
     * Any Throwable from building the intent or starting the activity is logged and reported as
     * false instead of reaching the caller.
     */
    public static boolean showAlert(Context context, String title, String message, String detail,
            String confirmText, String cancelText, boolean themeWhiteDim,
            boolean clickEventSyncMode, OnAlertListener listener) {
        try {
            startAlertActivity(context, title, message, detail, confirmText, cancelText, themeWhiteDim, clickEventSyncMode, listener);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "showAlert failed: " + e);
            return false;
        }
    }

    public static boolean showAlert(Context context, String title, String message, String detail,
            String confirmText, String cancelText, OnAlertListener listener) {
        // Defaults to no white dim theme and async click callbacks.
        return showAlert(context, title, message, detail, confirmText, cancelText, false, false, listener);
    }

    public static boolean showAlert(Context context, String title, String message, String detail,
            String confirmText, String cancelText) {
        // With no listener, clicks are reported through SPAlertUiController's notify methods.
        return showAlert(context, title, message, detail, confirmText, cancelText, null);
    }

    public static boolean showAlert(Context context, String title, String message, String detail,
            OnAlertListener listener) {
        // Button labels come from string resources; the listener may still be null.
        return showAlert(context, title, message, detail, context.getString(R.string.sportal_confirm),
                context.getString(R.string.sportal_cancel), listener);
    }

}
