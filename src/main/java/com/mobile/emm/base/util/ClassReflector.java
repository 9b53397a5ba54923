/*
 * Creates an object from a fully qualified class name through reflection, using either the public
 * no-argument constructor or the public constructor whose parameter types match exactly. Each step
 * is logged at info level. Only an empty name is turned into IllegalArgumentException; every
 * reflection exception passes straight to the caller. The result is an unchecked cast to T, so a
 * wrong T shows up as ClassCastException where the caller assigns it.
 */
package com.mobile.emm.base.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Class Reflection Utilities class for
 */
public class ClassReflector {
    private static final String TAG = "ClassReflector";

    /**
     * @param className
     * 类的全路径名
     *
     * @return instance
     *
     */

    public static <T> T instantiateClassObject(String className)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // A null type array sends the call to the no-argument branch below.
        return instantiateClassObject(className, null);
    }

    /**
     *
     * @param className
     *            类的全路径名
     * @param parameterTypes
     *            构造器的参数类型列表
     * @param initargs
     *            构造器的参数详细
     */
    public static <T> T instantiateClassObject(String className, Class<?>[] parameterTypes, Object... initargs)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Catches both null and "" before Class.forName sees them.
        if (TextUtils.isEmpty(className)) {
            String errStr = "Invalid className: " + className;
            logw("E/instantiateClassObject", errStr);
            throw new IllegalArgumentException(errStr);
        }

        log("instantiateClassObject Try newInstance class name", className);
        Object obj = null;

        Class<?> instantiateClass = Class.forName(className);
        // An empty type array also takes the no-argument branch, and any initargs are then
        // ignored.
        if (parameterTypes != null && parameterTypes.length > 0) {
            log("instantiateClassObject parameterTypes", Arrays.toString(parameterTypes));
            // Only public constructors are found, and types must match exactly: int.class and
            // Integer.class select different constructors.
            Constructor<?> constructor = instantiateClass.getConstructor(parameterTypes);
            log("constructor", constructor);
            log("instantiateClassObject newInstance with parameters", initargs);
            // initargs must match the constructor's parameter count and types, otherwise
            // newInstance throws IllegalArgumentException.
            obj = constructor.newInstance(initargs);
        } else {
            log("instantiateClassObject: No parameterTypes");

            // Needs an accessible no-argument constructor; otherwise InstantiationException or
            // IllegalAccessException is thrown.
            obj = instantiateClass.newInstance();
        }

        log("instantiateClassObject: Success", obj);
        // Unchecked: T is not verified here.
        return (T) obj;
    }

    private static void log(String key, Object... params) {
        Log.i(TAG, buildLogMsg(key, params));
    }

    private static void logw(String key, Object... params) {
        Log.w(TAG, buildLogMsg(key, params));
    }

    /**
     * For log("constructor", c) this builds "constructor, params=[c]". A call with no varargs
     * passes an empty array, not null, so it yields "key, params=[]".
     */
    private static String buildLogMsg(String key, Object... params) {
        StringBuilder sb = new StringBuilder(key);

        if (params != null) {
            sb.append(", params=");
            sb.append(Arrays.toString(params));
        }

        return sb.toString();
    }
}
