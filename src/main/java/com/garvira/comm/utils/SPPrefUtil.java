package com.garvira.comm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * VPN 相关配置的 SharedPreferences 存取; 子类(如 VpnClientUtil)直接调用这些静态方法。
 */
public class SPPrefUtil {
    private static final String PREF_FILE_NAME = "sportal_vpn_prefs";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getVpnPrefString(Context context, String key, String defValue) {
        return getPref(context).getString(key, defValue);
    }

    public static void setVpnPrefString(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).commit();
    }

    public static boolean getVpnPrefBoolean(Context context, String key, boolean defValue) {
        return getPref(context).getBoolean(key, defValue);
    }

    public static void setVpnPrefBoolean(Context context, String key, boolean value) {
        getPref(context).edit().putBoolean(key, value).commit();
    }
}
