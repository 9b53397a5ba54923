/*
 * Routes every log call in the app through one shared SPLog instance by static delegation. Each
 * call always writes to the native log. It also reaches Android logcat only when the SPLog level
 * threshold allows it.
 */
package com.garvira;

import com.garvira.comm.SPLog;

public class PLog {
    /**
     * getLogp uses the tag "vpnclient" and normalizes the prefix. Here "[SP]" is wrapped to
     * "[[SP]]", the "[[" and "]]" are collapsed, and a space is added, so every line carries "[SP]
     * ".
     */
    private static SPLog _log = SPLog.getLogp("[SP]");
    public PLog() {
    }
    /**
     * The message is run through java.util.Formatter in English locale only when args is
     * non-empty; otherwise fmt is logged exactly as given.
     */
    public static void v(String fmt, Object ...args) {
        _log.v(fmt, args);
    }
    /**
     * Throwable-only overloads pass an empty message, so the logged line holds only the level
     * header followed by the stack trace.
     */
    public static void v(Throwable tr) {
        _log.v("", tr);
    }
    public static void v(String msg, Throwable tr) {
        _log.v(msg, tr);
    }
    public static void d(String fmt, Object ...args) {
        _log.d(fmt, args);
    }
    public static void d(Throwable tr) {
        _log.d("", tr);
    }
    public static void d(String msg, Throwable tr) {
        _log.d(msg, tr);
    }
    public static void i(String fmt, Object ...args) {
        _log.i(fmt, args);
    }
    public static void i(Throwable tr) {
        _log.i("", tr);
    }
    public static void i(String msg, Throwable tr) {
        _log.i(msg, tr);
    }
    public static void w(String fmt, Object ...args) {
        _log.w(fmt, args);
    }
    public static void w(Throwable tr) {
        _log.w("", tr);
    }
    public static void w(String msg, Throwable tr) {
        _log.w(msg, tr);
    }
    public static void e(String fmt, Object ...args) {
        _log.e(fmt, args);
    }
    public static void e(Throwable tr) {
        _log.e("", tr);
    }
    public static void e(String msg, Throwable tr) {
        _log.e(msg, tr);
    }
    /**
     * A non-empty tag is joined as "tag.msg" before dispatch. Levels outside VERBOSE..ERROR fall
     * back to info.
     */
    public static void printLog(int level, String tag, String msg, Object ...args) {
        _log.printLog(level, tag, msg, args);
    }
    /**
     * Writes to the native log regardless of the level threshold. Returns the line without its
     * timestamp or stack trace.
     */
    public static String writeNativeLog(int level, String tag, String msg, Object[] args, Throwable tr) {
        return _log.writeNativeLog(level, tag, msg, args, tr);
    }
    public static String getLogLevelStr(int level) {
        return SPLog.getLogLevelStr(level);
    }
    public static String formatTagMsg(String tag, String msg) {
        return SPLog.formatTagMsg(tag, msg);
    }
}
