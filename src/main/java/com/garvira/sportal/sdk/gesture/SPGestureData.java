package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gesture-lock data. The password (already hashed by the caller) lives in the "password"
 * preferences, which the app's settings page reads to label "设置手势"/"重置手势". The last time
 * the app went to the background is kept in memory only: a new process starts unlocked.
 */
public class SPGestureData {
    private static final String PREF_NAME = "password";
    private static final String KEY_PASSWORD = "password";

    private static volatile long sLastTime = 0L;

    public static void setLastTime(long time) {
        sLastTime = time;
    }

    public static long getLastTime() {
        return sLastTime;
    }

    /**
     * A null or empty password erases the stored one.
     */
    public static void setPassword(Context context, String password) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        if (password == null || password.isEmpty()) {
            editor.remove(KEY_PASSWORD);
        } else {
            editor.putString(KEY_PASSWORD, password);
        }
        editor.commit();
    }

    public static String getPassword(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PASSWORD, "");
    }
}
