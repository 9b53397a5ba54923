/*
 * Holds one process-wide SharedPreferences handle and offers typed get and set helpers over it.
 * init must run once before any accessor. Every accessor first calls ensurePrefs, which throws
 * IllegalStateException while the handle is still null. Each setter writes with commit, so it
 * blocks until the write finishes, and it ignores the returned success flag.
 */
package com.welvobex.secmobi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribevel.common.base.log;

public class AppPrefUtil {
    private static final String TAG = "AppPrefUtil";
    /**
     * init assigns this once and nothing resets it, so the first Context passed wins and later
     * init calls are ignored.
     */
    private static SharedPreferences sPrefs = null;
    private static final String PREF_FILE_NAME = "com.welvobex.sslvpn.sp.sslvpn";

    public static void init(Context appContext) {
        if (sPrefs == null) {
            // MODE_MULTI_PROCESS lets other processes of the app open the same preference file by
            // name.
            sPrefs = appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
        }
    }

    private static void ensurePrefs() {
        if (sPrefs == null) {
            log.e("AppPrefUtil.ensurePrefs: sPrefs is null");
            throw new IllegalStateException("sPrefs is null, please call init in application.attachBaseContext() at first.");
        }
    }

    public static int getInt(String key, int defValue) {
        ensurePrefs();
        // Returns defValue when the key is absent. SharedPreferences throws ClassCastException if
        // the key holds a value of another type.
        return sPrefs.getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        ensurePrefs();
        return sPrefs.getString(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        ensurePrefs();
        return sPrefs.getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        ensurePrefs();
        return sPrefs.getBoolean(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        ensurePrefs();
        return sPrefs.getFloat(key, defValue);
    }

    public static void setInt(String key, int value) {
        ensurePrefs();
        // commit writes synchronously on the calling thread. Its boolean result is dropped, so
        // callers never learn that a write failed.
        sPrefs.edit().putInt(key, value).commit();
    }

    public static void setString(String key, String value) {
        ensurePrefs();
        sPrefs.edit().putString(key, value).commit();
    }

    public static void setLong(String key, long value) {
        ensurePrefs();
        sPrefs.edit().putLong(key, value).commit();
    }

    public static void setBoolean(String key, boolean value) {
        ensurePrefs();
        sPrefs.edit().putBoolean(key, value).commit();
    }

    public static void setFloat(String key, float value) {
        ensurePrefs();
        sPrefs.edit().putFloat(key, value).commit();
    }
}
