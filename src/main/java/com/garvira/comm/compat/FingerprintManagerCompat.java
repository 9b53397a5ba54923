/*
 * Routes fingerprint checks and authentication to one of three helpers: the support-v4 helper, the
 * AndroidX helper or the platform default helper. Every dispatching method tests the same
 * conditions in the same order, support-v4 first, then AndroidX, then the default. As a result,
 * authenticate and cancel reach the same helper as long as SPCompatUtil gives the same answers
 * between the two calls.
 */
package com.garvira.comm.compat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.garvira.comm.utils.SPFingerprintCallback;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.log.Log;

public class FingerprintManagerCompat {
	private static final String TAG = "FingerprintManagerCompat";

	/**
	 * This request code is passed with the permission request, so any result handler that compares
	 * request codes must use the same value.
	 */
	private static final int FINGERPRINT_PERMISSION_REQUEST_CODE = 0;
	private static final String USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";

	public static boolean isCompatAndroidx() {
		return SPCompatUtil.isCompatAndroidx();
	}

	public static boolean isCompatSupportV4() {
		return SPCompatUtil.isCompatSupportV4();
	}
	
	/**
	 * The platform fingerprint API needs API level 23 (Marshmallow) or later; this check does not
	 * consult the compat helpers.
	 */
	public static boolean isFingerprintSupportDef() {
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	public static void requestPermission(Activity activity) {
		SPIntentUtil.requestPermission(activity, new String[] {USE_FINGERPRINT},
				FINGERPRINT_PERMISSION_REQUEST_CODE);
	}

	/**
	 * If both support-v4 and AndroidX are reported as available, support-v4 is used, which matches
	 * the order in the other dispatchers.
	 */
	public static boolean isAvailable(Context context) {
		return isCompatSupportV4() ? SPFingerprintV4Util.isAvailable(context)
				: (isCompatAndroidx() ? SPFingerprintXUtil.isAvailable(context)
						: SPFingerprintDefUtil.isAvailable(context));
	}

	public static boolean isHardwareDetected(Context context) {
		return isCompatSupportV4() ? SPFingerprintV4Util.isHardwareDetected(context)
				: (isCompatAndroidx() ? SPFingerprintXUtil.isHardwareDetected(context) :
							SPFingerprintDefUtil.isHardwareDetected(context));
	}

	public static boolean hasEnrolledFingerprints(Context context) {
		return isCompatSupportV4() ? SPFingerprintV4Util.hasEnrolledFingerprints(context)
				: (isCompatAndroidx() ? SPFingerprintXUtil.hasEnrolledFingerprints(context) :
					SPFingerprintDefUtil.hasEnrolledFingerprints(context));
	}

	public static void authenticate(Context context, SPFingerprintCallback callback) {
		if (isCompatSupportV4()) {
			Log.d(TAG, "authenticate: Compat Support V4 Fingerprint");
			SPFingerprintV4Util.authenticate(context, callback);
		} else if (isCompatAndroidx()){
		    Log.d(TAG, "authenticate: Compat Androidx Fingerprint");
			SPFingerprintXUtil.authenticate(context, callback);
		}
		else {
		    Log.d(TAG, "authenticate: Default Fingerprint ");
			SPFingerprintDefUtil.authenticate(context, callback);
		}
	}
	
	/**
	 * Uses the same routing as authenticate, so it reaches the helper that started the current
	 * authentication.
	 */
	public static void cancel() {
	    if (isCompatSupportV4()) {
	        SPFingerprintV4Util.cancel();
	    }
	    else if (isCompatAndroidx()) {
	        SPFingerprintXUtil.cancel();
	    }
	    else {
	        SPFingerprintDefUtil.cancel();
	    }
	}
}
