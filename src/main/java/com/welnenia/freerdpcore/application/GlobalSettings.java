package com.welnenia.freerdpcore.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * RDP settings kept in the default preferences ("com.welvobex.sslvpn_preferences").
 */
public class GlobalSettings {

    private static final String PREF_DISCONNECT_TIMEOUT = "misc.disconnect_timeout";
    // 分钟, 0表示不自动断开
    private static final int DEFAULT_DISCONNECT_TIMEOUT = 5;

    private static SharedPreferences settings;

    public static void init(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 切到后台(灭屏)后自动断开RDP会话的时间, 单位分钟
     */
    public static int getDisconnectTimeout() {
        return settings.getInt(PREF_DISCONNECT_TIMEOUT, DEFAULT_DISCONNECT_TIMEOUT);
    }
}
