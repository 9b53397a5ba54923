/*
 * Shows toasts from any thread while keeping at most one of its own on screen: calls off the main
 * thread are posted through a main-looper Handler, and each new toast cancels the one held in the
 * shared static field before replacing it.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    static Handler sH = new Handler(Looper.getMainLooper());
    private static Toast sToast;

    public static void toast(Context context, int titleResId) {
        show(context, titleResId);
    }

    public static void toast(Context context, String string) {
        show(context, string);
    }

    /**
     * The resource id is resolved on the calling thread, before any hop to the main thread.
     */
    public static void show(final Context context, final int titleResId) {
        show(context, context.getString(titleResId), 0, 0);
    }

    public static void show(final Context context, final int titleResId, final int duration) {
        show(context, context.getString(titleResId), duration, 0);
    }

    public static void show(final Context context, final String msg) {
        show(context, msg, 0, 0);
    }

    public static void show(final Context context, final String msg, final int duration) {
        show(context, msg, duration, 0);
    }

    public static void show(final Context context, final String msg, final int duration, final int gravity) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showInner(context, msg, duration, gravity);
        } else {
            sH.post(new Runnable() {
                @Override
                public void run() {
                    showInner(context, msg, duration, gravity);
                }
            });
        }
    }

    /**
     * Reads and replaces the shared sToast without locking, so it relies on being called on the
     * main thread, as show arranges. A duration of 0 or less becomes LENGTH_SHORT, any positive
     * value goes to makeText unchanged, and gravity is applied only when positive, with zero
     * offsets.
     */
    public static void showInner(Context context, String msg, int duration, int gravity) {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }

        sToast = Toast.makeText(context, msg, duration > 0 ? duration : Toast.LENGTH_SHORT);
        if (gravity > 0) {
            sToast.setGravity(gravity, 0, 0);
        }

        sToast.show();
    }

}
