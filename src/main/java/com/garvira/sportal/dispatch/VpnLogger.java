/*
 * Thin wrapper over PLog that folds the tag into the message as "tag: msg" and passes format
 * arguments or a throwable through unchanged.
 */
package com.garvira.sportal.dispatch;

import com.garvira.PLog;

public class VpnLogger {

    public static void v(String tag, String msg, Object... args) {
        PLog.v(tag + ": " + msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        PLog.d(tag + ": " + msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        PLog.i(tag + ": " + msg, args);
    }

    /**
     * A call with only a tag and a message resolves to this overload instead of the varargs one.
     */
    public static void w(String tag, String msg) {
        PLog.w(tag + ": " + msg);
    }

    public static void w(String tag, String msg, Object... args) {
        PLog.w(tag + ": " + msg, args);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        PLog.w(tag + ": " + msg, throwable);
    }

    /**
     * Delegates to the throwable overload with null.
     */
    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        PLog.e(tag + ": " + msg, throwable);
    }
}
