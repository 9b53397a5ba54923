/*
 * Shows toasts from any thread: every overload funnels into the four-argument show, which calls
 * showInner directly on the main thread or posts it to a main-looper handler otherwise. showInner
 * cancels the toast held in the static field before creating the next, so toasts from this class
 * replace each other instead of queuing.
 */
package com.welvobex.secmobi.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
	private static Toast sToast;

	static Handler sH = new Handler(Looper.getMainLooper());

	public static void toast(final Context context, final int resId) {
		show(context, resId);
	}

	public static void toast(final Context context, final String msg) {
		show(context, msg);
	}

	public static void show(final Context context, final int resId) {
		show(context, context.getString(resId), Toast.LENGTH_SHORT, 0);
	}

	public static void show(final Context context, final int resId, int duration) {
		show(context, context.getString(resId), duration, 0);
	}

	public static void show(final Context context, final String msg) {
		show(context, msg, Toast.LENGTH_SHORT, 0);
	}

	public static void show(final Context context, final String msg,
			int duration) {
		show(context, msg, duration, 0);
	}

	public static void show(final Context context, final String msg,
			final int duration, final int gravity) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showInner(context, msg, duration, gravity);
		} else {
			sH.post(new Runnable() {
				@Override
				public void run() {
					ToastUtils.showInner(context, msg, duration, gravity);
				}
			});
		}
	}

	public static void showInner(Context context, String msg, int duration,
			int gravity) {
		if (sToast != null) {
			sToast.cancel();
			sToast = null;
		}
		sToast = Toast.makeText(context, msg,
				duration <= 0 ? Toast.LENGTH_SHORT : duration);
		// Gravity of zero or less keeps the default toast position; every overload except the
		// four-argument show passes 0.
		if (gravity > 0)
			sToast.setGravity(gravity, 0, 0);
		sToast.show();
	}
}
