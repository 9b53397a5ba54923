/*
 * Masks password values so that settings and payloads can be printed or logged. toStarsStr turns
 * one value into a fixed run of asterisks. The Properties, JSONObject and Map variants each copy
 * their input and overwrite only the keys auth_password, password and pwd with that mask, leaving
 * the caller's object unchanged. The String-returning helpers wrap those copies and differ only in
 * how they render a null input.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class PwdUtils {
    private static final String TAG = "PwdUtils";

    public static final String AUTH_PASSWORD_KEY = "auth_password";
    public static final String PASSWORD_KEY = "password";
    public static final String USER_PWD_KEY = "pwd";

    /**
     * The mask length is fixed, so the output does not show how long a short password is.
     */
    private static final int STARS_MAX_LENGTH = 8;

    public PwdUtils() {}

    /**
     * Null and "" are returned unchanged. Any other value becomes eight asterisks, and longer
     * values also get their length appended. For example, a 12-character password gives
     * "********...[12]", while a 5-character one gives "********".
     */
    public static String toStarsStr(String password) {
        if (TextUtils.isEmpty(password)) {
            return password;
        }
        int passwordLength = password.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < STARS_MAX_LENGTH; i++) {
            sb.append("*");
        }
        if (passwordLength > STARS_MAX_LENGTH) {
            sb.append("...[").append(passwordLength).append("]");
        }
        return sb.toString();
    }

    public static Properties toPwdStarsProperties(Properties src) {
        if (src == null) {
            return null;
        }
        // Working on a clone keeps the caller's Properties untouched. The clone is shallow, but
        // the values it replaces are immutable strings.
        Properties dst = (Properties) src.clone();

        String auth_password = dst.getProperty(AUTH_PASSWORD_KEY);
        if (auth_password != null) {
            dst.put(AUTH_PASSWORD_KEY, toStarsStr(auth_password));
        }

        String password = dst.getProperty(PASSWORD_KEY);
        if (password != null) {
            dst.put(PASSWORD_KEY, toStarsStr(password));
        }

        String pwd = dst.getProperty(USER_PWD_KEY);
        if (pwd != null) {
            dst.put(USER_PWD_KEY, toStarsStr(pwd));
        }
        return dst;
    }

    public static String toPwdStarsStr(Properties src) {
        if (src == null) {
            return "null";
        }
        Properties dst = toPwdStarsProperties(src);
        return dst == null ? "null" : dst.toString();
    }

    public static JSONObject toJsonPwdStars(JSONObject src) {
        if (src == null) {
            return null;
        }
        try {
            // Converting to text and parsing it back gives a deep copy, so nested objects in src
            // are not shared with the result.
            JSONObject dst = new JSONObject(src.toString());

            String auth_password = dst.optString(AUTH_PASSWORD_KEY);
            if (auth_password != null) {
                dst.put(AUTH_PASSWORD_KEY, toStarsStr(auth_password));
            }

            String password = dst.optString(PASSWORD_KEY);
            if (password != null) {
                dst.put(PASSWORD_KEY, toStarsStr(password));
            }

            String pwd = dst.optString(USER_PWD_KEY);
            if (pwd != null) {
                dst.put(USER_PWD_KEY, toStarsStr(pwd));
            }
            return dst;
        } catch (JSONException e) {
            Log.e(TAG, "toPwdStarsJson failed: " + e, e);
        }
        return null;
    }

    public static Map<String, Object> toMapPwdStars(Map<String, Object> src) {
        if (src == null) {
            return null;
        }
        try {
            // Copies the entries into a new HashMap, so src itself is never altered.
            Map<String, Object> dst = new HashMap<String, Object>(src);

            Object auth_password = dst.get(AUTH_PASSWORD_KEY);
            // Values under a password key that are not strings, such as numbers or arrays, are
            // left as they are.
            if (auth_password != null && auth_password instanceof String) {
                dst.put(AUTH_PASSWORD_KEY, toStarsStr(auth_password.toString()));
            }

            Object password = dst.get(PASSWORD_KEY);
            if (password != null && password instanceof String) {
                dst.put(PASSWORD_KEY, toStarsStr(password.toString()));
            }

            Object pwd = dst.get(USER_PWD_KEY);
            if (pwd != null && pwd instanceof String) {
                dst.put(USER_PWD_KEY, toStarsStr(pwd.toString()));
            }
            return dst;
        } catch (Exception e) {
            Log.e(TAG, "toMapPwdStars failed: " + e, e);
        }
        return null;
    }

    public static String toMapPwdStarStr(Map<String, Object> src) {
        Map<String, Object> dst = toMapPwdStars(src);
        // "<null>" covers both a null input and a failed copy.
        return dst != null ? dst.toString() : "<null>";
    }

    public static String toPropertiesPwdStarsStr(Properties src) {
        if (src == null) {
            // Behaves like toPwdStarsStr, except that a null input renders as "(null)" instead of
            // "null".
            return "(null)";
        }
        Properties dst = toPwdStarsProperties(src);
        return dst != null ? dst.toString() : "(null)";
    }

}
