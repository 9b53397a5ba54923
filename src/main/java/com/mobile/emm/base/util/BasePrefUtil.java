/*
 * Stores and reads typed key-value settings in one SharedPreferences file that is chosen through
 * static state. init records a Context and optionally a file name, and every getter and setter
 * goes through getPref, which opens that file with MODE_MULTI_PROCESS. init must run before any
 * other call, otherwise getPref throws IllegalStateException. Each write commits synchronously and
 * returns the boolean from commit, except remove, which drops it. The Map and varargs variants
 * gather all their entries in one editor and write them with a single commit.
 */
package com.mobile.emm.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class BasePrefUtil {
    /**
     * Default file name, used until setPrefFileName or the two-argument init supplies a non-empty
     * name.
     */
    private static final String FILE_MANAGER_PREFS = "byod_base_prefs";
    /** File name for preferences. */
    private static String sPrefFileName = FILE_MANAGER_PREFS;

    private static final String TAG = "BasePrefUtil";

    private static final String ERR_CONTEXT_NULL = "The context is null, please call init it in attachBaseContext() of application.";

    /**
     * Set only by init and null until then; getPref checks it on every access.
     */
    static Context sContext;

    public static void init(Context context) {
        BasePrefUtil.sContext = context;
    }

    public static void init(Context context, String prefFileName) {
        BasePrefUtil.sContext = context;

        // A null or empty name keeps the current file name, so init(ctx, "") after
        // setPrefFileName("a") still uses "a".
        if (!TextUtils.isEmpty(prefFileName)) {
            setPrefFileName(prefFileName);
        }
    }

    /**
     * Later calls open the new file; values written earlier stay in the previous file and are no
     * longer read.
     */
    public static void setPrefFileName(String fileName) {
        Log.i(TAG, "setPrefFileName: " + fileName);
        sPrefFileName = fileName;
    }

    // Only return MODE_MULTI_PROCESS.
    public static SharedPreferences getPref() {
        if (sContext == null) {
            Log.e(TAG, "getPref: " + ERR_CONTEXT_NULL);
            throw new IllegalStateException(ERR_CONTEXT_NULL);
        } else {
            // The file is looked up on each call rather than held in a field, so a file name
            // change takes effect at the next read or write.
            return sContext.getSharedPreferences(sPrefFileName, android.content.Context.MODE_MULTI_PROCESS);
        }
    }

    /**
     * Despite its name, defValue is the value that gets stored under key.
     */
    public static boolean setString(String key, String defValue) {
        SharedPreferences.Editor editor = getPref().edit();
        // commit writes on the calling thread and returns false if the write to storage fails.
        return editor.putString(key, defValue).commit();
    }

    public static String getString(String key, String defValue) {
        SharedPreferences prefs = getPref();
        return prefs.getString(key, defValue);
    }

    public static boolean setInt(String key, int defValue) {
        SharedPreferences.Editor editor = getPref().edit();

        return editor.putInt(key, defValue).commit();
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences prefs = getPref();
        return prefs.getInt(key, defValue);
    }

    public static boolean putLong(String key, long value) {
        SharedPreferences.Editor editor = getPref().edit();
        return editor.putLong(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences prefs = getPref();
        return prefs.getLong(key, defValue);
    }

    public static boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPref().edit();
        return editor.putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences prefs = getPref();
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Same effect as putBoolean; both names write the same entry.
     */
    public static boolean setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPref().edit();
        return editor.putBoolean(key, value).commit();
    }

    public static boolean setFloat(String key, float value) {
        SharedPreferences.Editor editor = getPref().edit();
        return editor.putFloat(key, value).commit();
    }

    public static float getFloat(String key, float defValue) {
        SharedPreferences prefs = getPref();
        return prefs.getFloat(key, defValue);
    }

    public static void remove(String key) {
        SharedPreferences.Editor cfg = getPref().edit();

        // The commit result is discarded, so the caller cannot tell whether the removal reached
        // storage.
        cfg.remove(key).commit();
    }

    /**
     * All entries are staged in one editor and written by one commit, which returns a single
     * result for the whole batch; an empty map commits no changes.
     */
    public static boolean putStrings(Map<String, String> source) {
        SharedPreferences.Editor editor = getPref().edit();
        for (Map.Entry<String, String> entry: source.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        return editor.commit();
    }

    public static boolean putInts(Map<String, Integer> source) {
        SharedPreferences.Editor editor = getPref().edit();
        for (Map.Entry<String, Integer> entry: source.entrySet()) {
            // A null Integer value fails to unbox and throws NullPointerException before commit,
            // so none of the batch is written.
            editor.putInt(entry.getKey(), entry.getValue());
        }
        return editor.commit();
    }

    public static boolean setLongs(Map<String, Long> source) {
        SharedPreferences.Editor editor = getPref().edit();
        for (Map.Entry<String, Long> entry: source.entrySet()) {
            editor.putLong(entry.getKey(), entry.getValue());

        }
        return editor.commit();
    }

    public static boolean setBooleans(Map<String, Boolean> source) {
        SharedPreferences.Editor editor = getPref().edit();

        for (Map.Entry<String, Boolean> entry: source.entrySet()) {
            editor.putBoolean(entry.getKey(), entry.getValue());
        }

        return editor.commit();
    }

    public static boolean setFloats(Map<String, Float> source) {
        SharedPreferences.Editor editor = getPref().edit();

        for (Map.Entry<String, Float> entry: source.entrySet()) {
            editor.putFloat(entry.getKey(), entry.getValue());
        }

        return editor.commit();
    }

    /**
     * With no keys, commit runs with nothing removed; a key that is absent is simply ignored.
     */
    public static boolean clear(String... keys) {
        SharedPreferences.Editor e = getPref().edit();
        for (String key: keys) {
            e.remove(key);
        }
        return e.commit();
    }

    public static boolean contains(String key) {
        return getPref().contains(key);
    }

}
