/*
 * Static helpers used around the VPN dispatch code: a shared background pool for callback
 * delivery, decoding and tests of tunnel state numbers, validation of login Properties, masking of
 * password values before logging, and reading the session state from a JSON payload. The masking
 * helpers work on copies, so the caller's Properties or JSONObject keep their real values. The
 * state tests use 1 for connecting and 2 for connected, matching decodeTunnelStatusText.
 */
package com.garvira.sportal.dispatch;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPTunStatus;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnSdkHelper {

    private static final String TAG = "VpnSdkHelper";

    /**
     * With a core size of 0 and a SynchronousQueue, no task waits in a queue. Each task goes to an
     * idle thread or a new one, up to 128 threads. Beyond that, DiscardPolicy drops the task
     * silently. Idle threads end after 60 seconds.
     */
    private static final ExecutorService THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            0, 128, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            new ThreadPoolExecutor.DiscardPolicy());

    public static final String VPN_HOST_KEY = "vpn_host";
    public static final String AUTH_USERNAME_KEY = "auth_username";

    public static final String AUTH_PASSWORD_KEY = "auth_password";
    public static final String PASSWORD_KEY = "password";
    public static final String USER_PWD_KEY = "pwd";

    /**
     * Builds a log label from the number: 2 gives "NC_TUNNEL_STATE_CONNECTED[2]", and an unlisted
     * value such as 7 gives "UNKNOWN[7]". The raw number is always appended in brackets.
     */
    public static String decodeTunnelStatusText(int i) {
        String tunStatus = "UNKNOWN";
        switch (i) {
            case 0:
                tunStatus = "NC_TUNNEL_STATE_STOPED";
                break;
            case 1:
                tunStatus = "NC_TUNNEL_STATE_CONNECTING";
                break;
            case 2:
                tunStatus = "NC_TUNNEL_STATE_CONNECTED";
                break;
            case 3:
                tunStatus = "NC_TUNNEL_STATE_ERROR";
                break;
            default:
                break;
        }

        return tunStatus + "[" + i + "]";
    }

    /**
     * Rejects null, a missing or empty vpn_host, and a non-empty auth_username without a non-empty
     * auth_password. For example, a host with auth_username "u" and no auth_password fails, while
     * a host with no auth_username passes even without any password.
     */
    public static boolean isLoginParamValid(Properties loginParam) {
        if (loginParam == null) {
            VpnLogger.w(TAG, "isLoginParamValid: param == null");
            return false;
        }

        String host = loginParam.getProperty(VPN_HOST_KEY, "");
        if (TextUtils.isEmpty(host)) {
            VpnLogger.w(TAG, "isLoginParamValid: host is empty");
            return false;
        }

        if (isUsernamePwdAuth(loginParam) && !containsPwdField(loginParam)) {
            VpnLogger.w(TAG, "isLoginParamValid: Username Pwd Auth, but not contains pwd field");
            return false;
        }

        return true;
    }

    public static boolean isUsernamePwdAuth(Properties loginParam) {
        if (loginParam == null) {
            return false;
        }

        String userName = loginParam.getProperty(AUTH_USERNAME_KEY, "");
        return !TextUtils.isEmpty(userName);
    }

    public static boolean containsPwdField(Properties loginParam) {
        if (loginParam == null) {
            return false;
        }

        // Only auth_password counts here; the password and pwd keys are not checked.
        String pwdBase64 = loginParam.getProperty(AUTH_PASSWORD_KEY);
        return !TextUtils.isEmpty(pwdBase64);
    }

    /**
     * True for states 1 and 2; null gives false.
     */
    public static boolean isSpTunnelConnectedOrConnecting(SPTunStatus status) {
        return isSpTunnelConnecting(status) || isSpTunnelConnected(status);
    }

    public static boolean isSpTunnelConnecting(SPTunStatus status) {
        if (status == null) {
            return false;
        }
        return status.status == 1;
    }

    public static boolean isSpTunnelConnected(SPTunStatus status) {
        if (status == null) {
            return false;
        }
        return status.status == 2;
    }

    /**
     * Replaces every character with one star, so "abc" becomes "***"; null and empty input come
     * back unchanged.
     */
    public static String toStarsStr(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        int len = str.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            builder.append("*");
        }
        return builder.toString();
    }

    /**
     * Hashtable.clone copies the table, so put on the copy leaves src unchanged. Only
     * auth_password, password and pwd are masked, and only when getProperty finds a value for
     * them.
     */
    public static Properties toPwdStarsProperties(Properties src) {
        if (src == null) {
            return null;
        }
        Properties cp = (Properties) src.clone();
        String pwdBase64 = cp.getProperty(AUTH_PASSWORD_KEY);
        if (pwdBase64 != null) {
            cp.put(AUTH_PASSWORD_KEY, toStarsStr(pwdBase64));
        }

        String password = cp.getProperty(PASSWORD_KEY);
        if (password != null) {
            cp.put(PASSWORD_KEY, toStarsStr(password));
        }

        String pwd = cp.getProperty(USER_PWD_KEY);
        if (pwd != null) {
            cp.put(USER_PWD_KEY, toStarsStr(pwd));
        }

        return cp;
    }

    /**
     * Copies by serializing and reparsing, so the copy shares no nested objects with src.
     * optString returns an empty string for an absent key, so after masking all three keys exist
     * in the copy, holding an empty string where src lacked them. A JSONException is logged and
     * yields null.
     */
    public static JSONObject toJsonPwdStars(JSONObject src) {
        if (src == null) {
            return null;
        }
        JSONObject copy;
        try {
            copy = new JSONObject(src.toString());
            String pwdBase64 = copy.optString(AUTH_PASSWORD_KEY);
            if (pwdBase64 != null) {
                copy.put(AUTH_PASSWORD_KEY, toStarsStr(pwdBase64));
            }

            String password = copy.optString(PASSWORD_KEY);
            if (password != null) {
                copy.put(PASSWORD_KEY, toStarsStr(password));
            }

            String pwd = copy.optString(USER_PWD_KEY);
            if (pwd != null) {
                copy.put(USER_PWD_KEY, toStarsStr(pwd));
            }

            return copy;
        } catch (JSONException e) {
            VpnLogger.e(TAG, "toPwdStarsJson failed: " + e, e);
            return null;
        }
    }

    /**
     * Differs from toPwdStarsStr only in its null text, "(null)" instead of "null"; otherwise both
     * return the Hashtable toString form of the masked copy.
     */
    public static String toPropertiesPwdStarsStr(Properties src) {
        if (src == null) {
            return "(null)";
        }
        Properties dst = toPwdStarsProperties(src);
        if (dst == null) {
            return "(null)";
        }
        return dst.toString();
    }

    public static String toPwdStarsStr(Properties src) {
        if (src == null) {
            return "null";
        }
        Properties dst = toPwdStarsProperties(src);
        if (dst == null) {
            return "null";
        }
        return dst.toString();
    }

    /**
     * Shared by VpnImplManager for every asynchronous delivery; a submission made while 128
     * threads are busy is dropped without an error.
     */
    public static void execute(Runnable command) {
        THREAD_POOL_EXECUTOR.execute(command);
    }

    /**
     * 解析会话是否 Online 状态
     *
     * @param userSession 会话JSON
     */
    public static boolean parseSessionOnline(String userSession) {
        // True only when the parsed object's session_state equals "online"; any other or missing
        // value gives false. Unlike VpnSessionManager.parseSessionOnline, this method checks no
        // topic.
        JSONObject jsonObject = SPJSONUtil.parseObject(userSession);
        String state = jsonObject.optString(VpnSessionManager.KEY_SESSION_STATE);
        return VpnSessionManager.SESSION_STATE_ONLINE.equals(state);
    }
}
