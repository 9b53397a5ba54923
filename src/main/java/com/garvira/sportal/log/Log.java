/*
 * Static logging facade that joins tag and message with PLog.formatTagMsg and forwards to the
 * matching PLog level. printLog and writeNativeLog instead pass tag and format separately. The
 * level constants equal android.util.Log's priority values, VERBOSE 2 through ERROR 6.
 */
package com.garvira.sportal.log;

import com.garvira.PLog;

public class Log {
    public static void v(String TAG, String msg, Object... args) {
        PLog.v(formatTagMsg(TAG, msg), args);
    }

    public static void d(String TAG, String msg, Object... args) {
        PLog.d(formatTagMsg(TAG, msg), args);
    }

    public static void i(String TAG, String msg, Object... args) {
        PLog.i(formatTagMsg(TAG, msg), args);
    }

    public static void w(String TAG, String msg) {
        PLog.w(formatTagMsg(TAG, msg));
    }

    public static void w(String TAG, String msg, Object... args) {
        PLog.w(formatTagMsg(TAG, msg), args);
    }

    /**
     * An argument of type Throwable selects this overload over the varargs one, so it is passed as
     * an exception, not a format argument.
     */
    public static void w(String TAG, String msg, Throwable e) {
        PLog.w(formatTagMsg(TAG, msg), e);
    }

    /**
     * Delegates with a null Throwable, so both error forms go through the same PLog.e call.
     */
    public static void e(String TAG, String msg) {
        e(TAG, msg, null);
    }

    public static void e(String TAG, String msg, Throwable e) {
        PLog.e(formatTagMsg(TAG, msg), e);
    }

    public static String getStackTraceString(Throwable e) {
        return android.util.Log.getStackTraceString(e);
    }

    public static final int LOG_ID_MAIN=0;
    public static final int VERBOSE=2;
    public static final int DEBUG=3;
    public static final int INFO=4;
    public static final int WARN=5;
    public static final int ERROR=6;

    public static void printLog(int level, String tag, String fmt, Object... args) {
        PLog.printLog(level, tag, fmt, args);
    }

    public static String writeNativeLog(int level, String tag, String fmt, Object[] args, Throwable e) {
        return PLog.writeNativeLog(level, tag, fmt, args, e);
    }

    public static String getLogLevelStr(int level) {
        return PLog.getLogLevelStr(level);
    }

    public static String formatTagMsg(String tag, String msg) {
        return PLog.formatTagMsg(tag, msg);
    }
}
