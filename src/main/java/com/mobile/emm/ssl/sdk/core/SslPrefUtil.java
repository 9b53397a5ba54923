package com.mobile.emm.ssl.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SSL SDK's own preferences file (custom certificates, the user's "trust this certificate" choice).
 */
public class SslPrefUtil {
    private static final String PREF_FILE_NAME = "ssl_sdk_prefs";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setString(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPref(context).getString(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPref(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPref(context).getBoolean(key, defValue);
    }

    public static void removeKey(Context context, String key) {
        getPref(context).edit().remove(key).commit();
    }
}
