/*
 * Provides the same fingerprint helpers as the support version but on AndroidX's
 * FingerprintManagerCompat. A cached manager, one CancellationSignal and an AtomicBoolean flag are
 * shared statics. authenticate checks hardware and enrollment, cancels any earlier signal, starts
 * a new session and sets the flag. cancel clears the flag and the signal. The private
 * FPAuthCallback forwards events to an SPFingerprintCallback only while the flag is set, so
 * anything arriving after cancel is dropped.
 */
package com.garvira.comm.compat;

import android.app.Activity;
import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.garvira.comm.utils.SPFingerprintCallback;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.libsportal.R;
import com.garvira.sportal.log.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/*
    implementation 'androidx.core:core'
 */
public class SPFingerprintXUtil implements SPFingerprintConstants{
    /**
     * These private fields hide the inherited constants of the same name, with the same values, so
     * requestPermission behaves as in the other variants.
     */
    private static final int FINGERPRINT_PERMISSION_REQUEST_CODE = 0;
    private static final String TAG = "SPFingerprintXUtil";
    private static final String USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";
    /**
     * Filled on the first getFpm call from that call's Context and reused for all later calls.
     */
    static FingerprintManagerCompat sFpm = null;

    public static FingerprintManagerCompat getFpm(Context context) {
        if (null == sFpm) {
            sFpm = FingerprintManagerCompat.from(context);
        }
        return sFpm;
    }

    // 进行权限申请:android.Manifest.permission.USE_FINGERPRINT
    public static void requestPermission(Activity activity) {
        SPIntentUtil.requestPermission(activity, new String[]{USE_FINGERPRINT}, FINGERPRINT_PERMISSION_REQUEST_CODE);
    }

    // 判断手机是否支持指纹识别
    public static boolean isAvailable(Context context) {
        FingerprintManagerCompat fpm = getFpm(context);
        // 需要有指纹硬件且已录入指纹
        boolean hasFingerprintHardware = fpm.isHardwareDetected();
        boolean hasFingerprintEnrolled = fpm.hasEnrolledFingerprints();
        return (hasFingerprintHardware && hasFingerprintEnrolled);
    }

    public static boolean isHardwareDetected(Context context) {
        FingerprintManagerCompat fpm = getFpm(context);
        return fpm.isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        FingerprintManagerCompat fpm = getFpm(context);
        return fpm.hasEnrolledFingerprints();
    }

    private static String getString(Context context, int resid, String def) {
        return SPCompatUtil.getString(context, resid, def);
    }

    public static void authenticate(Context context, SPFingerprintCallback callback) {
        // There is no SDK check here; the AndroidX manager is asked directly.
        FingerprintManagerCompat fpm = getFpm(context);
        FPAuthCallback fpAuthCallback = new FPAuthCallback(context, callback);
        // The 0-coded errors below are passed straight to the caller, whatever the state of
        // sAuthenticating.
        if (!fpm.isHardwareDetected()) {
            Log.w(TAG, "authenticate: Hardware is not detected");
            if (null != callback) {
                // A missing device or missing enrollment is reported with code 0 and a resource
                // text. The built-in Chinese text is used when that lookup throws.
                callback.onFPAuthBlocked(0, getString(context, com.garvira.libsportal.R.string.sportal_phone_has_no_fingerprint_device,
                        "您的手机没有指纹设备"));
            }
        } else if (!fpm.hasEnrolledFingerprints()) {
            Log.w(TAG, "authenticate: has no Enrolled Fingerprints");
            if (null != callback) {
                callback.onFPAuthBlocked(0, getString(context, com.garvira.libsportal.R.string.sportal_phone_has_no_fingerprint_tip_msg,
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
            Log.i(TAG, "authenticate: sCs=" + sCs + ", cb=" + fpAuthCallback);
            // The compat call takes the flags before the signal, the reverse of the platform
            // order.
            fpm.authenticate(null, 0, sCs, fpAuthCallback, null);
        }
    }

    /**
     * AndroidX CancellationSignal, null before the first session and after cancel.
     */
    private static CancellationSignal sCs;

    // 需要在退出页面时或者APP退后台时调用它取消监听!!
    public static void cancel() {
        // Clearing the flag first makes FPAuthCallback drop events that arrive during or after the
        // cancellation.
        sAuthenticating.set(false);
        if (null != sCs) {
            sCs.cancel();
        }
        sCs = null;
    }

    /**
     * Gate shared by every FPAuthCallback instance and checked in each handler.
     */
    private static AtomicBoolean sAuthenticating = new AtomicBoolean(false);

    // 指纹监听回调返回信息
    private static class FPAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {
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
            // Logged before the flag check, so errors after cancel still reach the log but not the
            // caller. Code 5 is never forwarded.
            Log.w(TAG, "onAuthenticationError errMsgId=%d, errString=%s", errMsgId, errString);
            // errMsgId=5 不回调给上层, 这里过滤掉
            if (sAuthenticating.get() && errMsgId != 5) {
                if (null != mCallback) {
                    mCallback.onFPAuthBlocked(errMsgId, errString);
                }
            }
        }

        @Override
        public void onAuthenticationFailed() {
            Log.w(TAG, "onAuthenticationFailed");
            if (sAuthenticating.get() && null != mCallback) {
                // Reads the failure text through the stored Context, with no fallback default.
                String errTip = mContext.getString(com.garvira.libsportal.R.string.sportal_fingerprint_failed);
                mCallback.onFPAuthFailed(errTip);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Help messages reuse onFPAuthBlocked with the help code, so they reach the caller
            // through the same method as errors.
            if (sAuthenticating.get()) {
                if (null != mCallback) {
                    mCallback.onFPAuthBlocked(helpMsgId, helpString);
                }
            }
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // Success is reported without passing on the AuthenticationResult.
            if (sAuthenticating.get() && null != mCallback) {
                mCallback.onFPAuthSucceeded();
            }
        }
    }

}
