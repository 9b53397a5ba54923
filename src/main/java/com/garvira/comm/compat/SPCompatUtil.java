/*
 * Works out at runtime whether the app carries the old support library or AndroidX by trying to
 * load marker classes by name. The answer is cached in a static field, so later queries skip the
 * class loading. Detection runs lazily on the first isCompatAndroidx or isCompatSupportV4 call, or
 * eagerly through init. setCustomCompatLibType overrides the cached value. A string lookup that
 * falls back to a given default when the resource read throws is also offered here.
 */
package com.garvira.comm.compat;

import android.content.Context;

import com.garvira.sportal.log.Log;

import java.util.Arrays;

public class SPCompatUtil {
    // -1=无效,1=support,2=androidx
    public static final int COMPAT_TYPE_SUPPORT_INVALID = -1;
    public static final int COMPAT_TYPE_SUPPORT_V4 = 1;
    public static final int COMPAT_TYPE_ANDROIDX = 2;

    private static final String TAG = "SPCompatUtil";

    public static final String DEPENDENCY_SUPPORT_V4_CLASS = "android.support.v4.app.CoreComponentFactory";
    public static final String DEPENDENCY_V4_LOCAL_BROADCAST_CLASS = "android.support.v4.content.LocalBroadcastManager";

    public static final String DEPENDENCY_ANDROIDX_COMPAT_CLASS = "androidx.core.app.CoreComponentFactory";
    public static final String DEPENDENCY_ANDROIDX_LOCAL_BROADCAST_CLASS = "androidx.localbroadcastmanager.content.LocalBroadcastManager";

    // 0=未确定, 1=support, 2=androidx
    static int sCompatLibType = 0;

    // 可以在 Application 的onCreate调用,以优化加载速度
    public static void init() {
        // Detects only if nothing is cached yet, so a value already set by an earlier query or by
        // setCustomCompatLibType is kept rather than probed again.
        sCompatLibType = getCompatLibType();
        Log.w(TAG, "init: Current sCompatLibType=" + getCompatLibDesc(sCompatLibType));
    }

    public static String getCompatLibDesc(int compatLibType) {
        return compatLibType + " (1:support.v4, 2:androidx)";
    }

    /**
     * Overwrites the cache without checking the value. Passing 0 makes the next query detect
     * again. Any value other than 1 or 2 makes both isCompat checks return false.
     */
    public static void setCustomCompatLibType(int compatLibType) {
        Log.w(TAG, "setCustomCompatLibType: " + getCompatLibDesc(compatLibType));
        sCompatLibType = compatLibType;
    }

    /**
     * Returns the class or null. Every failure, including errors caught as Throwable, is logged
     * and swallowed, so callers only need to test for null.
     */
    public static Class<?> loadClass(final String className) {
        try {
            Log.d(TAG, "loadClass: Try to Load " + className);
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "loadClass: Not Found Class " + className + ", Exception=" + e);
        } catch (Throwable e) {
            Log.w(TAG, "loadClass: Failed Class " + className + ", Exception=" + e);
        }
        return null;
    }

    /**
     * Tries the names in order and returns the first that loads, so later names act as fallbacks.
     * An empty array returns null just like a null one.
     */
    public static Class<?> loadCompatClass(String... classNames) {
        if (classNames == null) {
            Log.w(TAG, "loadCompatClass: Provided classNames is null");
            return null;
        }
        for (String className : classNames) {
            Log.d(TAG, "loadCompatClass: Try to Load class=" + className);
            Class<?> cls = loadClass(className);
            // 不为null,则找到了类
            if (cls != null) {
                Log.d(TAG, "loadCompatClass: Loaded class=" + cls);
                return cls;
            }
        }
        Log.w(TAG, "loadCompatClass: Failed to loaded class from classNames=" + Arrays.toString(classNames));
        return null;
    }

    /**
     * True when at least one of the names loads, not all of them.
     */
    public static boolean checkClassFound(String... classNames) {
        if (classNames == null) {
            Log.w(TAG, "checkClassFound: Provided classNames is null");
            return false;
        }
        Class<?> cls = loadCompatClass(classNames);
        // 不为null,则找到了类
        if (cls != null) {
            Log.i(TAG, "checkClassFound: Found classNames=" + cls);
            return true;
        } else {
            Log.w(TAG, "checkClassFound: Not Found class from classNames=" + Arrays.toString(classNames));
            return false;
        }
    }

    // 返回兼容库的类型
    // 返回 1=support, 2=androidx, -1表示无效
    public static int doGetCompatLibType() {
        // Support is probed first, so with both libraries on the classpath the result is 1. Either
        // class of a pair is enough to match.
        if (checkClassFound(DEPENDENCY_SUPPORT_V4_CLASS, DEPENDENCY_V4_LOCAL_BROADCAST_CLASS)) {
            Log.i(TAG, "doGetCompatLibType: Found android support v4");
            return COMPAT_TYPE_SUPPORT_V4;
        } else if (checkClassFound(DEPENDENCY_ANDROIDX_COMPAT_CLASS, DEPENDENCY_ANDROIDX_LOCAL_BROADCAST_CLASS)) {
            Log.i(TAG, "doGetCompatLibType: Found androidx");
            return COMPAT_TYPE_ANDROIDX;
        } else {
            Log.w(TAG, "doGetCompatLibType: ClassNotFoundException");
            return COMPAT_TYPE_SUPPORT_INVALID;
        }
    }

    // 返回兼容库的类型
    // 返回 1=support, 2=androidx, -1表示无效
    private static int getCompatLibType() {
        // Whatever detection returns is cached, including -1, so a missing library is probed at
        // most once while the cache is non-zero.
        if (0 == sCompatLibType) {
            sCompatLibType = doGetCompatLibType();
        }
        return sCompatLibType;
    }

    /**
     * Triggers detection on first use, as does isCompatSupportV4.
     */
    public static boolean isCompatAndroidx() {
        return COMPAT_TYPE_ANDROIDX == getCompatLibType();
    }

    public static boolean isCompatSupportV4() {
        return COMPAT_TYPE_SUPPORT_V4 == getCompatLibType();
    }

    /**
     * Returns the resource string, or the third argument when getString throws. A null context,
     * for example, throws a NullPointerException, so the default text comes back.
     */
    public static String getString(Context context, int resId, String clz) {
        String onPostExecuteStr = clz;
        try {
            onPostExecuteStr = context.getString(resId);
        } catch (Throwable throwable) {
            Log.w(TAG, "getString: Failed to get String for resId=" + resId);
        }
        return onPostExecuteStr;
    }
}
