/*
 * Looks up a string resource and falls back to defValue, logging a warning, when the lookup
 * throws, for example on an unknown resource id.
 */
package com.garvira.comm.utils;

import android.content.Context;

import com.garvira.sportal.log.Log;

public class SPTextUtil {
    private static String TAG = "SPTextUtil";

    public static String getString(Context context, int resId, String defValue) {
        String result = defValue;

        try {
            result = context.getString(resId);
        } catch (Throwable ex) {
            Log.w(TAG, "getString: Failed to get String for resId=" + resId);
        }

        return result;
    }

}
