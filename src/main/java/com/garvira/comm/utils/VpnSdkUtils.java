/*
 * Static helpers that check VPN login parameters, name tunnel status codes and mask password
 * values so parameter sets can be logged. A login set is valid when it has a non-empty host and,
 * if it carries a username, a non-empty auth_password as well. Status codes 0 to 3 map to names,
 * and the connecting and connected checks compare SPTunStatus.status with 1 and 2. Masking works
 * on a copy, a cloned Properties or a JSONObject reparsed from its text, and replaces each of the
 * three password keys with asterisks of the same length.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.log.Log;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnSdkUtils {

    private static final String TAG = "VpnSdkUtils";

    /**
     * 服务器地址
     */
    public static final String VPN_HOST_KEY = "vpn_host";
    /**
     * 用户名密码型认证用户名
     */
    public static final String AUTH_USERNAME_KEY = "auth_username";
    /**
     * 用户名密码型认证口令
     */
    public static final String AUTH_PASSWORD_KEY = "auth_password";
    /**
     * Plain password key; login validation never reads it, only the masking helpers rewrite it.
     */
    public static final String PASSWORD_KEY = "password";
    /**
     * 用户名密码型认证口令
     */
    public static final String USER_PWD_KEY = "userpwd";

    /**
     * The raw code is appended in brackets so unlisted values stay traceable, e.g. 2 gives
     * NC_TUNNEL_STATE_CONNECTED[2] and 7 gives UNKNOWN[7].
     */
    public static String decodeTunnelStatusText(int status) {
        String state;
        if (status == 0) {
            state = "NC_TUNNEL_STATE_STOPED";
        } else if (status == 1) {
            state = "NC_TUNNEL_STATE_CONNECTING";
        } else if (status == 2) {
            state = "NC_TUNNEL_STATE_CONNECTED";
        } else if (status == 3) {
            state = "NC_TUNNEL_STATE_ERROR";
        } else {
            state = "UNKNOWN";
        }
        return state + "[" + status + "]";
    }

    /**
     * Checks run in order and the first failure logs a warning and returns false; {vpn_host=h}
     * passes alone, while {vpn_host=h, auth_username=u} fails until auth_password is non-empty.
     */
    public static boolean isLoginParamValid(Properties param) {
        if (param == null) {
            Log.w(TAG, "isLoginParamValid: param == null");
            return false;
        }

        // The empty default makes a missing host and an empty host fail the same way.
        String host = param.getProperty(VpnSdkUtils.VPN_HOST_KEY, "");
        if (TextUtils.isEmpty(host)) {
            Log.w(TAG, "isLoginParamValid: host is empty");
            return false;
        }

        if (VpnSdkUtils.isUsernamePwdAuth(param)) {
            if (!VpnSdkUtils.containsPwdField(param)) {
                Log.w(TAG, "isLoginParamValid: Username Pwd Auth, but not contains pwd field");
                return false;
            }
        }
        return true;
    }

    /**
     * Username and password auth is inferred only from a non-empty auth_username value; a null set
     * counts as not using it.
     */
    public static boolean isUsernamePwdAuth(Properties param) {
        if (param == null)
            return false;

        String username = param.getProperty(VpnSdkUtils.AUTH_USERNAME_KEY, "");
        return !TextUtils.isEmpty(username);
    }

    public static boolean containsPwdField(Properties param) {
        if (param == null)
            return false;

        // No default is given here, but TextUtils.isEmpty treats an absent key (null) like an
        // empty value.
        String pwd = param.getProperty(VpnSdkUtils.AUTH_PASSWORD_KEY);
        return !TextUtils.isEmpty(pwd);
    }

    /**
     * Connecting is code 1 and connected is code 2, the same numbering decodeTunnelStatusText
     * uses; a null status is neither.
     */
    public static boolean isSpTunnelConnectedOrConnecting(SPTunStatus tunStatus) {
        return isSpTunnelConnecting(tunStatus) || isSpTunnelConnected(tunStatus);
    }

    public static boolean isSpTunnelConnecting(SPTunStatus tunStatus) {
        if (tunStatus == null)
            return false;

        return tunStatus.status == 1;
    }

    public static boolean isSpTunnelConnected(SPTunStatus tunStatus) {
        if (tunStatus == null)
            return false;

        return tunStatus.status == 2;
    }

    /**
     * Null or empty input is returned unchanged, so null stays null; otherwise each character
     * becomes one asterisk, e.g. "abc" gives "***", which keeps the length visible.
     */
    public static String toStarsStr(String content) {
        if (TextUtils.isEmpty(content)) {
            return content;
        }

        int len = content.length();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < len; i++) {
            builder.append("*");
        }
        return builder.toString();
    }

    public static Properties toPwdStarsProperties(Properties param) {
        if (param == null) {
            return null;
        }

        // Clone so the caller's set keeps its real values; only the three password keys are
        // rewritten, and only when getProperty finds them.
        Properties result = (Properties) param.clone();

        String authPwd = result.getProperty(AUTH_PASSWORD_KEY);
        if (authPwd != null) {
            result.put(AUTH_PASSWORD_KEY, toStarsStr(authPwd));
        }

        String pwd =  result.getProperty(PASSWORD_KEY);
        if (pwd != null) {
            result.put(PASSWORD_KEY, toStarsStr(pwd));
        }

        String userPwd =  result.getProperty(USER_PWD_KEY);
        if (userPwd != null) {
            result.put(USER_PWD_KEY, toStarsStr(userPwd));
        }

        return result;
    }

    public static JSONObject toJsonPwdStars(JSONObject paramJson) {
        if (paramJson == null) {
            return null;
        }
        try {
            // Reparsing the text form gives an independent copy, so paramJson itself is left
            // untouched.
            JSONObject result = new JSONObject(paramJson.toString());
            // optString gives an empty string for an absent key, so each of the three keys ends up
            // in the result, absent ones as empty strings.
            String authPwd = result.optString(AUTH_PASSWORD_KEY);
            if (authPwd != null) {
                result.put(AUTH_PASSWORD_KEY, toStarsStr(authPwd));
            }

            String pwd =  result.optString(PASSWORD_KEY);
            if (pwd != null) {
                result.put(PASSWORD_KEY, toStarsStr(pwd));
            }

            String userPwd =  result.optString(USER_PWD_KEY);
            if (userPwd != null) {
                result.put(USER_PWD_KEY, toStarsStr(userPwd));
            }

            return result;
        } catch (JSONException e) {
            android.util.Log.e(TAG, "toPwdStarsJson failed: " + e, e);
            return null;
        }
    }

    /**
     * Text form of the masked copy, with "(null)" for a missing set; toPwdStarsStr below differs
     * only in printing "null".
     */
    public static String toPropertiesPwdStarsStr(Properties param) {
        if (param == null) {
            return "(null)";
        }

        Properties result = VpnSdkUtils.toPwdStarsProperties(param);

        if (result == null) {
            return "(null)";
        }

        return result.toString();
    }

    public static String toPwdStarsStr(Properties param) {
        if (param == null) {
            return "null";
        }

        Properties result = VpnSdkUtils.toPwdStarsProperties(param);

        if (result == null) {
            return "null";
        }

        return result.toString();
    }
}
