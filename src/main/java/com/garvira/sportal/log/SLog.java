/*
 * Same logging facade as Log, but forwarding to a replaceable SPLog instance held in _log.
 * setSPLog redirects every later call. setPrefix changes only the instance current at that moment,
 * so a later setSPLog discards that prefix. getLogLevelStr and formatTagMsg use SPLog statics and
 * ignore _log.
 */
package com.garvira.sportal.log;

import com.garvira.comm.SPLog;

public class SLog {
    /**
     * Used only by the android.util.Log lines in the setters. The logging methods' TAG parameters
     * shadow it.
     */
    private static final String TAG = "SLog";

    public static void v(String TAG, String msg, Object... args) {
        _log.v(formatTagMsg(TAG, msg), args);
    }

    public static void d(String TAG, String msg, Object... args) {
        _log.d(formatTagMsg(TAG, msg), args);
    }

    public static void i(String TAG, String msg, Object... args) {
        _log.i(formatTagMsg(TAG, msg), args);
    }

    public static void w(String TAG, String msg) {
        _log.w(formatTagMsg(TAG, msg));
    }

    public static void w(String TAG, String msg, Object... args) {
        _log.w(formatTagMsg(TAG, msg), args);
    }

    public static void w(String TAG, String msg, Throwable e) {
        _log.w(formatTagMsg(TAG, msg), e);
    }

    public static void e(String TAG, String msg) {
        e(TAG, msg, null);
    }

    public static void e(String TAG, String msg, Throwable e) {
        _log.e(formatTagMsg(TAG, msg), e);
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

    /**
     * Default target, tagged "[SLog]", used until setSPLog is called.
     */
    private static SPLog _log = SPLog.getLogp("[SLog]");

    public static void setSPLog(SPLog log) {
        android.util.Log.i(TAG, "setSPLog: "+log);
        _log = log;
    }

    public static void setPrefix(String prefix) {
        android.util.Log.i(TAG, "setPrefix: "+prefix);
        _log.setPrefix(prefix);
    }

    /**
     * Passes tag and fmt unjoined, unlike the level methods.
     */
    public static void printLog(int level, String tag, String fmt, Object... args) {
        _log.printLog(level, tag, fmt, args);
    }

    public static String writeNativeLog(int level, String tag, String fmt, Object[] args, Throwable e) {
        return _log.writeNativeLog(level, tag, fmt, args, e);
    }

    public static String getLogLevelStr(int level) {
        return SPLog.getLogLevelStr(level);
    }

    public static String formatTagMsg(String tag, String msg) {
        return SPLog.formatTagMsg(tag, msg);
    }
}
