/*
 * Static logging facade whose convenience entry points (v, d, i, w, e, log, logi and the printLog
 * variants) all reach dispatchLog with one of the priority constants. dispatchLog first builds the
 * message and offers it to the optional global interceptor. If the interceptor returns true,
 * nothing else is printed; otherwise doPrintLog builds the message again and writes it through
 * android.util.Log. Messages are an optional method prefix, the format filled with
 * string-converted arguments, and the throwable's stack trace. The tag, debug flag and interceptor
 * are shared static fields with no synchronization.
 */
package com.mobile.emm.ssl.sdk.log;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HulkLogger {

    public interface Interceptor {

        /**
         * Intercept log.
         * @return true for consumed, false otherwise
         */
        boolean onInterceptLog(int priority, String tag, String msg, Throwable throwable);
    }

    /**
     * These values equal the android.util.Log priority constants, so DefLogInterceptor can pass
     * them straight to Log.println.
     */
    public static final int VERBOSE = 2;

    public static final int DEBUG = 3;

    public static final int INFO = 4;

    public static final int WARN = 5;

    public static final int ERROR = 6;

    public static final int ASSERT = 7;

    private static final String DEBUG_TAG = "HulkLogger";

    /**
     * Only log(String, Object...) uses this tag; every other entry point takes its tag from the
     * caller.
     */
    private static String TAG = DEBUG_TAG;

    /**
     * Starts true, so VERBOSE and DEBUG lines print until setDebugMode(false) is called.
     */
    private static boolean sDebugMode = true;

    public static void setTag(String tag) {
        TAG = tag;
    }


    public static void setInterceptor(Interceptor interceptor) {
        sInterceptor = interceptor;
    }

    /**
     * Null means no interception, and every message goes to doPrintLog.
     */
    static Interceptor sInterceptor;

    /**
     * Logs at DEBUG under the global tag, with no method prefix.
     */
    public static void log(String msg, Object... args) {
        log(TAG, "", msg, args);
    }

    public static void log(String tag, String msg, Object... args) {
        log(tag, "", msg, args);
    }

    public static void log(String tag, String method, String format, Object... args) {
        printLog(tag, method, format, args);
    }

    public static void logi(String tag, String method, String format, Object... args) {
        printLogI(tag, method, format, args);
    }

    public static void printLog(String tag, String method, String format, Object... args) {
        dispatchLog(DEBUG, tag, method, format, null, args);
    }

    public static void printLogI(String tag, String method, String format, Object... args) {
        dispatchLog(INFO, tag, method, format, null, args);
    }


    /**
     * The interceptor sees every priority, including VERBOSE and DEBUG while debug mode is off,
     * because the debug check happens only in doPrintLog.
     */
    public static void dispatchLog(int priority, String tag, String method, String format, Throwable throwable, Object... args) {
        boolean intercepted = doInterceptLog(priority, tag, method, format, throwable, args);
        if (intercepted) {
            return;
        }
        doPrintLog(priority, tag, method, format, throwable, args);
    }

    private static void doPrintLog(int priority, String tag, String method, String format, Throwable throwable, Object... args) {

        // DEBUG and VERBOSE print only in debug mode and do not pass the throwable, although its
        // trace is already in the built message. ASSERT and any unknown priority fall to the
        // default branch and print at INFO.
        switch (priority) {
            case ERROR:
                android.util.Log.e(tag, buildLogMag(method, format, throwable, args), throwable);
                break;
            case DEBUG:
                if (isDebugMode()) {
                    android.util.Log.d(tag, buildLogMag(method, format, throwable, args));
                }
                break;
            case WARN:
                android.util.Log.w(tag, buildLogMag(method, format, throwable, args), throwable);
                break;
            case VERBOSE:
                if (isDebugMode()) {
                    android.util.Log.v(tag, buildLogMag(method, format, throwable, args));
                }
                break;
            case INFO:
                android.util.Log.i(tag, buildLogMag(method, format, throwable, args), throwable);
                break;
            default:
                android.util.Log.i(tag, buildLogMag(method, format, throwable, args));
                break;
        }
    }

    public static void v(String tag, String format, Object... args) {
        dispatchLog(VERBOSE, tag, "", format, null, args);
    }

    public static void d(String tag, String format, Object... args) {
        dispatchLog(DEBUG, tag, "", format, null, args);
    }


    public static void i(String tag, String format, Object... args) {
        dispatchLog(INFO, tag, "", format, null, args);
    }

    public static void w(String tag, String format, Object... args) {
        printLogW(tag, "", format, null, args);
    }

    /**
     * When a Throwable is the third argument, Java picks this overload over the Object... one, so
     * the Throwable becomes the logged throwable rather than a format argument.
     */
    public static void w(String tag, String format, Throwable throwable, Object... args) {
        printLogW(tag, "", format, throwable, args);
    }

    public static void printLogW(String tag, String method, String format, Throwable throwable, Object... args) {
        dispatchLog(WARN, tag, method, format, throwable, args);
    }


    public static void e(String tag, String format, Object... args) {
        e(tag, "", format, null, args);
    }

    public static void e(String tag, String format, Throwable throwable, Object... args) {
        e(tag, "", format, throwable, args);
    }


    public static void e(String tag, String method, String format, Throwable throwable, Object... args) {
        printLogE(tag, method, format, throwable, args);
    }

    public static void printLogE(String tag, String method, String format, Throwable throwable, Object... args) {
        dispatchLog(ERROR, tag, method, format, throwable, args);
    }


    public static String buildLogMag(String method, String format,
                                     Object... args) {
        return buildLogMag(method, format, null, args);
    }

    public static String buildLogMag(String method, String format, Throwable throwable,
                                     Object... args) {
        return formatLogMsg(method, format, throwable, args);
    }


    /**
     * Example: method "connect", format "host=%s" and args {"a"} give "connect: host=a". A method
     * already ending in ":" or ": " gets no extra separator, so "connect:" gives "connect:host=a".
     * With no args the format is appended as-is, so a literal "%" is never parsed.
     */
    public static String formatLogMsg(String method, String format, Throwable throwable, Object... args) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(method)) {
            sb.append(method);
            if (!method.endsWith(":") && !method.endsWith(": ")) {
                sb.append(": ");
            }
        }

        if (args != null && args.length > 0) {
            try {
                // Non-basic arguments reach String.format as Strings. A Short passed for "%d"
                // therefore fails, and the catch writes "format=[args]" instead of throwing.
                sb.append(String.format(format, convertObjectArgsAsString(args)));
            } catch (Throwable e) {
                e.printStackTrace();
                sb.append(format);
                sb.append("=");
                sb.append(Arrays.toString(args));
            }
        } else {
            sb.append(format);
        }

        // The stack trace follows on its own line after the message.
        if (throwable != null) {
            sb.append("\n");
            sb.append(getStackTraceString(throwable));
        }
        return sb.toString();

    }

    /**
     * Wrap Log.getStackTraceString()
     */
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }


    /**
     * Affects only the VERBOSE and DEBUG branches of doPrintLog, not interception.
     */
    public static void setDebugMode(boolean isDebugMode) {
        sDebugMode = isDebugMode;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    /**
     * Only these six types are kept as they are. Short, Byte, Character and other types are
     * converted to strings by the callers.
     */
    public static boolean isBasicType(Object object) {
        return object instanceof Integer
                || object instanceof Long
                || object instanceof Float
                || object instanceof Double
                || object instanceof Boolean
                || object instanceof String;
    }

    /**
     * null becomes "<null>", and the basic types pass through so numeric specifiers still match
     * them. Throwables become their stack trace, object arrays become their element list, and
     * anything else becomes toString(). If a conversion throws, the original object is kept.
     */
    public static Object[] convertObjectArgsAsString(Object... args) {
        if (args == null) {
            return null;
        }

        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < args.length; i++) {
            Object object = args[i];

            if (object == null) {
                list.add("<null>");
                continue;
            } else if (isBasicType(object)) {
                list.add(object);
                continue;
            }

            // falls back to the original argument if conversion fails
            Object str = object;
            try {
                if (object instanceof Throwable) {
                    str = getStackTraceString((Throwable) object);
                } else if (isArray(object)) {
                    try {
                        // The cast only works for arrays of references. An int[] throws
                        // ClassCastException here, and the catch falls back to its toString()
                        // form.
                        str = Arrays.toString((Object[]) object);
                    } catch (Throwable t) {
                        str = object.toString();
                    }
                } else {
                    str = object.toString();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            list.add(str);
        }

        return list.toArray();
    }

    public static boolean isArray(Object object) {
        if (object == null) {
            return false;
        }

        return object.getClass().isArray();
    }

    /**
     * Keeps the six basic types and replaces every other element with its toString(), with no
     * separate branch for null elements.
     */
    public static Object[] convertArgsAsBasicType(Object... args) {
        if (args == null) {
            return null;
        }
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < args.length; i++) {
            Object object = args[i];
            if (!isBasicType(object)) {
                object = object.toString();
            }
            list.add(object);
        }

        return list.toArray();
    }

    /**
     * An exception thrown by the interceptor is not caught here, so it reaches the logging caller.
     */
    private static boolean doInterceptLog(int priority, String tag, String method, String format, Throwable throwable, Object... args) {
        boolean result = false;
        if (sInterceptor != null) {
            String msg = buildLogMag(method, format, throwable, args);
            result = sInterceptor.onInterceptLog(priority, tag, msg, throwable);
        }

        return result;
    }
}
