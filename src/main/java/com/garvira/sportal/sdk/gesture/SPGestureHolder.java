package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.compat.FingerprintManagerCompat;
import com.garvira.comm.utils.SPFingerprintCallback;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.ToastUtils;
import com.garvira.comm.view.SPPopup;
import com.garvira.libsportal.R;
import com.garvira.sportal.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture lock: a 3x3 pattern that unlocks the app (full-screen popup, optionally also by
 * fingerprint) or, on the setup screen, sets a new pattern after the old one. A pattern is the
 * string of point indexes "0".."8"; only its SPStringUtil.gestureEncrypt hash is stored.
 * Only one popup exists at a time.
 */
public class SPGestureHolder {
    private static final String TAG = "SPGestureHolder";

    public interface OnSPGestureCallback {
        void OnGestureClose(int code);
    }

    /** OnGestureClose codes (1 is SPGestureControl's "no popup needed"). */
    public static final int CODE_UNLOCKED = 0;
    public static final int CODE_FAILED = 2;
    public static final int CODE_SAVED = 3;

    private static final int MIN_POINTS = 4;
    private static final int MAX_FAILS = 5;

    private static final int STAGE_VERIFY = 0;
    private static final int STAGE_OLD = 1;
    private static final int STAGE_INPUT = 2;
    private static final int STAGE_AGAIN = 3;

    private static SPGestureHolder sPopup;

    private final Activity mActivity;
    private final boolean mSetup;
    private final boolean mFingerprint;
    private final OnSPGestureCallback mCallback;
    private final View mView;
    private final TextView mHintText;
    private final GestureView mGestureView;
    private Dialog mDialog;
    private int mStage;
    private String mFirstInput;
    private int mFails;

    private SPGestureHolder(Activity activity, boolean setup, boolean fingerprint, OnSPGestureCallback callback) {
        mActivity = activity;
        mSetup = setup;
        mCallback = callback;
        mView = LayoutInflater.from(activity).inflate(R.layout.sportal_gesture, null);
        mHintText = (TextView) mView.findViewById(R.id.sportal_guesture_hint);
        mGestureView = new GestureView(activity);
        ((ViewGroup) mView.findViewById(R.id.sportal_guesture_gplayer)).addView(mGestureView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        boolean hasPassword = !TextUtils.isEmpty(SPGestureData.getPassword(activity));
        mFingerprint = fingerprint && !setup && hasPassword && FingerprintManagerCompat.isAvailable(activity);
        View fpIcon = mView.findViewById(R.id.sportal_fp_icon);
        fpIcon.setVisibility(mFingerprint ? View.VISIBLE : View.GONE);
        fpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFingerprint();
            }
        });
        ((TextView) mView.findViewById(R.id.sportal_guesture_title_text))
                .setText(setup ? R.string.sportal_gesture_title : R.string.sportal_gesture_unlock);
        setStage(hasPassword ? (setup ? STAGE_OLD : STAGE_VERIFY) : STAGE_INPUT);
    }

    /**
     * The unlock popup. Without a stored pattern the user sets one first.
     */
    public static SPGestureHolder build(Activity activity, boolean fingerprint, OnSPGestureCallback callback) {
        return new SPGestureHolder(activity, false, fingerprint, callback);
    }

    /**
     * The setup screen's content (SPGestureActivity): old pattern first if one is stored.
     */
    public static SPGestureHolder buildSetup(Activity activity, OnSPGestureCallback callback) {
        return new SPGestureHolder(activity, true, false, callback);
    }

    public View getView() {
        return mView;
    }

    public void popup(Activity activity) {
        clearPopup();
        if (activity.isFinishing()) {
            Log.w(TAG, "popup: activity is finishing " + activity);
            return;
        }
        mDialog = new Dialog(activity, SPPopup.themeFS());
        mDialog.setContentView(mView);
        mDialog.setCancelable(false);
        mDialog.show();
        sPopup = this;
        startFingerprint();
    }

    /**
     * Moves a showing lock onto activity (now in front), or shows one when close says the lock is
     * due.
     */
    public static void replacePopup(Activity activity, boolean close, OnSPGestureCallback callback) {
        if (!close && sPopup == null) {
            return;
        }
        if (sPopup != null && sPopup.mActivity == activity) {
            return;
        }
        build(activity, true, callback).popup(activity);
    }

    public static void clearPopup() {
        SPGestureHolder holder = sPopup;
        sPopup = null;
        if (holder != null && holder.mDialog != null) {
            fpCancel();
            try {
                holder.mDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "clearPopup: " + e);
            }
        }
    }

    public static boolean isPopuping() {
        return sPopup != null;
    }

    public static void openFingerPrint(Activity activity) {
        if (sPopup != null) {
            sPopup.startFingerprint();
        }
    }

    public static void fpCancel() {
        FingerprintManagerCompat.cancel();
    }

    private void startFingerprint() {
        if (!mFingerprint) {
            return;
        }
        FingerprintManagerCompat.authenticate(mActivity, new SPFingerprintCallback() {
            @Override
            public void onFPAuthBlocked(int code, CharSequence msg) {
                showHint(msg, true);
            }

            @Override
            public void onFPAuthFailed(String msg) {
                showHint(msg, true);
            }

            @Override
            public void onFPAuthSucceeded() {
                close(CODE_UNLOCKED);
            }
        });
    }

    private void setStage(int stage) {
        mStage = stage;
        int hint = stage == STAGE_OLD ? R.string.sportal_gesture_input_old
                : stage == STAGE_AGAIN ? R.string.sportal_gesture_input_again : R.string.sportal_gesture_input;
        showHint(mActivity.getString(hint), false);
    }

    private void showHint(CharSequence hint, boolean wrong) {
        mHintText.setText(hint);
        mHintText.setTextColor(wrong ? GestureView.COLOR_WRONG : GestureView.COLOR_TEXT);
    }

    private void onPatternDone(String pattern) {
        switch (mStage) {
            case STAGE_VERIFY:
            case STAGE_OLD:
                if (SPStringUtil.gestureEncrypt(pattern).equals(SPGestureData.getPassword(mActivity))) {
                    mGestureView.reset();
                    if (mStage == STAGE_VERIFY) {
                        close(CODE_UNLOCKED);
                    } else {
                        setStage(STAGE_INPUT);
                    }
                } else if (++mFails >= MAX_FAILS) {
                    onTooManyFails();
                } else {
                    mGestureView.showWrong();
                    showHint(mActivity.getString(R.string.sportal_gesture_failed, MAX_FAILS - mFails), true);
                }
                break;
            case STAGE_INPUT:
                if (pattern.length() < MIN_POINTS) {
                    mGestureView.showWrong();
                    showHint(mActivity.getString(R.string.sportal_gesture_input_invalid, MIN_POINTS), true);
                } else {
                    mFirstInput = pattern;
                    mGestureView.reset();
                    setStage(STAGE_AGAIN);
                }
                break;
            default:
                if (pattern.equals(mFirstInput)) {
                    SPGestureData.setPassword(mActivity, SPStringUtil.gestureEncrypt(pattern));
                    ToastUtils.show(mActivity, mActivity.getString(R.string.sportal_gesture_input_success));
                    close(mSetup ? CODE_SAVED : CODE_UNLOCKED);
                } else {
                    mGestureView.showWrong();
                    mStage = STAGE_INPUT;
                    showHint(mActivity.getString(R.string.sportal_gesture_input_dismatch), true);
                }
                break;
        }
    }

    /**
     * Too many wrong patterns: the stored pattern is erased and every screen closed, so only a
     * new login gets back in.
     */
    private void onTooManyFails() {
        Log.w(TAG, "onTooManyFails: gesture erased, closing all activities");
        mGestureView.setEnabled(false);
        SPGestureData.setPassword(mActivity, null);
        SPGestureData.setLastTime(0L);
        if (sPopup == this) {
            clearPopup();
        }
        if (mCallback != null) {
            mCallback.OnGestureClose(CODE_FAILED);
        }
        SPApplication.finishAllActivities();
    }

    private void close(int code) {
        SPGestureData.setLastTime(0L);
        if (sPopup == this) {
            clearPopup();
        }
        if (mCallback != null) {
            mCallback.OnGestureClose(code);
        }
    }

    /**
     * 3x3 points joined by the finger. States per point as SPGestureControl.POINT_STATE_*.
     */
    private class GestureView extends View {
        static final int COLOR_NORMAL = 0xFFB0B0B0;
        static final int COLOR_SELECTED = 0xFF13A0D6;
        static final int COLOR_WRONG = 0xFFE53935;
        static final int COLOR_TEXT = 0xFF333333;

        private final int[] mStates = new int[9];
        private final List<Integer> mPath = new ArrayList<>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mCell, mLeft, mTop, mRadius;
        private float mTouchX, mTouchY;
        private boolean mTracking;

        GestureView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mCell = Math.min(w, h) / 3f;
            mLeft = (w - mCell * 3) / 2;
            mTop = (h - mCell * 3) / 2;
            mRadius = mCell / 5;
        }

        private float cx(int i) {
            return mLeft + mCell * (i % 3) + mCell / 2;
        }

        private float cy(int i) {
            return mTop + mCell * (i / 3) + mCell / 2;
        }

        private int colorOf(int state) {
            return state == SPGestureControl.POINT_STATE_WRONG ? COLOR_WRONG
                    : state == SPGestureControl.POINT_STATE_SELECTED ? COLOR_SELECTED : COLOR_NORMAL;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int lineState = mPath.isEmpty() ? SPGestureControl.POINT_STATE_NORMAL : mStates[mPath.get(0)];
            mPaint.setStrokeWidth(mRadius / 4);
            mPaint.setColor(colorOf(lineState));
            for (int i = 1; i < mPath.size(); i++) {
                canvas.drawLine(cx(mPath.get(i - 1)), cy(mPath.get(i - 1)), cx(mPath.get(i)), cy(mPath.get(i)), mPaint);
            }
            if (mTracking && !mPath.isEmpty()) {
                int last = mPath.get(mPath.size() - 1);
                canvas.drawLine(cx(last), cy(last), mTouchX, mTouchY, mPaint);
            }
            for (int i = 0; i < 9; i++) {
                mPaint.setColor(colorOf(mStates[i]));
                mPaint.setStyle(mStates[i] == SPGestureControl.POINT_STATE_NORMAL ? Paint.Style.STROKE : Paint.Style.FILL);
                canvas.drawCircle(cx(i), cy(i), mRadius, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) {
                return false;
            }
            mTouchX = event.getX();
            mTouchY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    removeCallbacks(mResetRunnable);
                    reset();
                    mTracking = true;
                    hit();
                    break;
                case MotionEvent.ACTION_MOVE:
                    hit();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTracking = false;
                    if (!mPath.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (int i : mPath) {
                            sb.append(i);
                        }
                        onPatternDone(sb.toString());
                    }
                    break;
                default:
                    break;
            }
            invalidate();
            return true;
        }

        private void hit() {
            for (int i = 0; i < 9; i++) {
                float dx = mTouchX - cx(i), dy = mTouchY - cy(i);
                if (mStates[i] == SPGestureControl.POINT_STATE_NORMAL && dx * dx + dy * dy <= mRadius * mRadius * 2.25f) {
                    mStates[i] = SPGestureControl.POINT_STATE_SELECTED;
                    mPath.add(i);
                }
            }
        }

        private final Runnable mResetRunnable = new Runnable() {
            @Override
            public void run() {
                reset();
            }
        };

        void reset() {
            mPath.clear();
            for (int i = 0; i < 9; i++) {
                mStates[i] = SPGestureControl.POINT_STATE_NORMAL;
            }
            invalidate();
        }

        void showWrong() {
            for (int i : mPath) {
                mStates[i] = SPGestureControl.POINT_STATE_WRONG;
            }
            invalidate();
            postDelayed(mResetRunnable, 800);
        }
    }
}
