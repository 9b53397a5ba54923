/*
 * Parses integers in any radix without throwing, logging and returning 0 on empty or invalid
 * input, and formats ints as upper-case hex.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.sportal.log.Log;

public class SPIntUtil {

    private static final String TAG = "SPIntUtil";

    public static int parseAsInt(String str) {
        return parseAsInt(str, 10);
    }

    /**
     * A result of 0 is ambiguous: it also stands for empty input or a parse failure.
     */
    public static int parseAsInt(String str, int radix) {
        if (TextUtils.isEmpty(str)) {
            Log.w(TAG, "parseAsInt: return -1 for str is empty" + str);
            return 0;
        }
        try {
            return Integer.parseInt(str, radix);
        } catch (Throwable tr) {
            Log.e(TAG, "parseAsInt: " + str + ", radix= " + radix + ", " + tr, tr);
        }
        return 0;
    }

    /**
     * Negative values come out in two's complement, e.g. -1 gives FFFFFFFF.
     */
    public static String toHexString(int val) {
        return Integer.toHexString(val).toUpperCase();
    }
}
