/*
 * Wraps the platform FingerprintManager, present from API 23 (M), behind static methods. These
 * report hardware and enrollment and run one fingerprint authentication at a time. The manager,
 * one CancellationSignal and an AtomicBoolean flag are shared statics. authenticate cancels any
 * earlier signal, starts a new one and sets the flag, and cancel clears the flag and drops the
 * signal. The private FPAuthCallback forwards platform events to an SPFingerprintCallback only
 * while the flag is set, so events that arrive after cancel are dropped.
 */
package com.garvira.comm.compat;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFingerprintCallback;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.libsportal.R;
import com.garvira.sportal.log.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/*
<uses-permission android:name="android.permission.USE_FINGERPRINT"/>
 */
public class SPFingerprintDefUtil implements SPFingerprintConstants {
    private static final String TAG = "SPFingerprintDefUtil";
    /**
     * Filled by getFpm from the first Context passed in and then reused, whatever Context later
     * calls pass.
     */
    static FingerprintManager sFpm = null;

    // 是否SDK达到了指纹API可用的要求
    public static boolean isFingerprintSupportDef() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * Returns null below M, since nothing is assigned there, so callers must check for null.
     */
    public static FingerprintManager getFpm(Context context) {
        if (null == sFpm) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sFpm = context.getSystemService(FingerprintManager.class);
            } else {
                Log.w(TAG, "getFpm: Not impl SDK_INT=" + Build.VERSION.SDK_INT);
            }
        }
        return sFpm;
    }

    // 进行权限申请:android.Manifest.permission.USE_FINGERPRINT
    public static void requestPermission(Activity activity) {
        SPIntentUtil.requestPermission(activity, new String[]{USE_FINGERPRINT}, FINGERPRINT_PERMISSION_REQUEST_CODE);
    }

    // 判断手机是否支持指纹识别
    public static boolean isAvailable(Context context) {
        FingerprintManager fpm = getFpm(context);
        // Below M getFpm yields null, so either part of the test leads to false there.
        if (null == fpm || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "isAvailable: Not impl SDK_INT=" + Build.VERSION.SDK_INT);
            return false;
        }
        // 需要有指纹硬件且已录入指纹
        boolean hasFingerprintHardware = fpm.isHardwareDetected();
        boolean hasFingerprintEnrolled = fpm.hasEnrolledFingerprints();
        return (hasFingerprintHardware && hasFingerprintEnrolled);
    }

    public static boolean isHardwareDetected(Context context) {
        FingerprintManager fpm = getFpm(context);
        if (null == fpm || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "isHardwareDetected: Not impl SDK_INT=" + Build.VERSION.SDK_INT);
            return false;
        }
        return fpm.isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        FingerprintManager fpm = getFpm(context);
        if (null == fpm || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "hasEnrolledFingerprints: Not impl SDK_INT=" + Build.VERSION.SDK_INT);
            return false;
        }
        return fpm.hasEnrolledFingerprints();
    }

    /**
     * Delegates to SPCompatUtil.getString so a failed resource read falls back to the given text.
     */
    private static String getString(Context context, int resid, String def) {
        return SPCompatUtil.getString(context, resid, def);
    }
    // 指纹监听
    public static void authenticate(Context context, SPFingerprintCallback callback) {
        // Below M, or when no manager is available, the method returns without any callback, so
        // the caller gets no notice in these cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "authenticate: Not impl SDK_INT=" + Build.VERSION.SDK_INT);
            return;
        }
        FingerprintManager fpm = getFpm(context);
        if (null == fpm) {
            Log.w(TAG, "authenticate: FingerprintManager is null");
            return;
        }
        FPAuthCallback fpAuthCallback = new FPAuthCallback(context, callback);

        // These errors go straight to the caller through onFPAuthBlocked with errMsgId 0, whatever
        // sAuthenticating holds.
        if (!isHardwareDetected(context)) {
            if (null != callback) {
                callback.onFPAuthBlocked(0, getString(context, R.string.sportal_phone_has_no_fingerprint_device,
                        "您的手机没有指纹设备"));
            }
        } else if (!hasEnrolledFingerprints(context)) {
            if (null != callback) {
                callback.onFPAuthBlocked(0, getString(context, R.string.sportal_phone_has_no_fingerprint_tip_msg,
                        "您的手机内还没有录入没有指纹，无法进行验证"));
            }
        } else {
            // A second authenticate call stops the earlier session before the new signal replaces
            // it.
            if (null != sCs) {
                sCs.cancel();
            }
            sCs = new CancellationSignal();
            // Set before starting so that events from the new session pass the FPAuthCallback
            // checks.
            sAuthenticating.set(true);
            Log.d(TAG, "authenticate: cs=" + sCs + ", cb=" + fpAuthCallback);
            fpm.authenticate(null, sCs, 0, fpAuthCallback, null);
        }
    }

    /**
     * Kept so cancel, or a later authenticate, can stop the running session. It is null when none
     * has been started or after cancel.
     */
    private static CancellationSignal sCs;

    // 需要在退出页面时或者APP退后台时调用它取消监听!!
    public static void cancel() {
        // Clearing the flag first makes FPAuthCallback drop any event that arrives during or after
        // the cancellation.
        sAuthenticating.set(false);
        if (null != sCs) {
            sCs.cancel();
        }
        sCs = null;
    }

    /**
     * Gate checked by every FPAuthCallback handler, shared by all callback instances and sessions.
     */
    private static AtomicBoolean sAuthenticating = new AtomicBoolean(false);

    // 指纹监听回调返回信息
    private static class FPAuthCallback extends FingerprintManager.AuthenticationCallback {
        /**
         * May be null, and each handler checks before forwarding.
         */
        private SPFingerprintCallback mCallback;
        private Context mContext;

        public FPAuthCallback(Context context, SPFingerprintCallback callback) {
            this.mContext = context;
            mCallback = callback;
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Errors are logged and forwarded only while authenticating, and code 5 is dropped and
            // never reaches the caller.
            if (sAuthenticating.get()) {
                PLog.w("onAuthenticationError errMsgId=%d, errString=%s", errMsgId, errString);
                // errMsgId=5 不回调给上层, 这里过滤掉
                if (errMsgId != 5) {
                    if (null != mCallback) {
                        mCallback.onFPAuthBlocked(errMsgId, errString);
                    }
                }
            }
        }

        @Override
        public void onAuthenticationFailed() {
            PLog.w("onAuthenticationFailed");
            if (sAuthenticating.get() && null != mCallback) {
                // Reads the failure text from resources through the stored Context, with no
                // fallback default.
                String errTip = mContext.getString(R.string.sportal_fingerprint_failed);
                mCallback.onFPAuthFailed(errTip);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Help messages reuse onFPAuthBlocked with the platform's help code, so the caller
            // sees them through the same method as errors.
            if (sAuthenticating.get()) {
                if (null != mCallback) {
                    mCallback.onFPAuthBlocked(helpMsgId, helpString);
                }
            }
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Success is reported without passing on the AuthenticationResult.
            if (sAuthenticating.get() && null != mCallback) {
                mCallback.onFPAuthSucceeded();
            }
        }
    }
}
