/*
 * Stores VPN client settings and login state. Most values are context-scoped preferences read and
 * written through the getVpnPref and setVpnPref helpers inherited from SPPrefUtil. The
 * sub-authentication type is stored in AppPrefUtil instead, so AppPrefUtil.init must have run
 * before those methods are called. Per-user login state uses one boolean key per user name. Two
 * static flags track the current login attempt in memory only and start false in each new process.
 * Session content is parsed as JSON to read its session_state field.
 */
package com.welvobex.secmobi.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;

import com.pribevel.common.base.log;
import com.garvira.PLog;
import com.garvira.comm.utils.SPPrefUtil;

import org.json.JSONObject;

public class VpnClientUtil extends SPPrefUtil {

    private static final String TAG = "VpnClientUtil";

    public static final String VPN_SESSION_ONLINE = "online";
    public static final String VPN_SESSION_OFFLINE = "offline";

    /**
     * Used when no auto-select preference has been saved.
     */
    private static final boolean DEFAULT_VPN_LOGIN_AUTO_SELECTED = false;
    public static boolean getPresetVpnConfigSavedFlag(Context context) {
        return getVpnPrefBoolean(context, PRESET_VPN_CONFIG_SAVED_FLAG, false);
    }
    public static void setPresetVpnConfigSavedFlag(Context context, boolean saved) {
        setVpnPrefBoolean(context, PRESET_VPN_CONFIG_SAVED_FLAG, saved);
    }
    private static final String PRESET_VPN_CONFIG_SAVED_FLAG = "preset_vpn_config_saved_flag";
    public static boolean getVpnLoginAutoSelectedFlag(Context context, boolean defaultValue) {
        return getVpnPrefBoolean(context, VPN_LOGIN_AUTO_SELECTED_FLAG, defaultValue);
    }
    public static boolean getVpnLoginAutoSelectedFlag(Context context) {
        return getVpnLoginAutoSelectedFlag(context, DEFAULT_VPN_LOGIN_AUTO_SELECTED);
    }
    public static void setVpnLoginAutoSelectedFlag(Context context, boolean autoSelected) {
        PLog.w("VpnClientUtil.setVpnLoginAutoSelectedFlag: " + autoSelected);
        setVpnPrefBoolean(context, VPN_LOGIN_AUTO_SELECTED_FLAG, autoSelected);
    }
    private static final String VPN_LOGIN_AUTO_SELECTED_FLAG = "vpn_login_auto_selected_flag";

    private static String buildVpnUserLoginStateKey(String userName) {
        // Concatenates the prefix and the name, so user "user1" maps to
        // "vpn_user_login_state_user1".
        return VPN_USER_LOGIN_STATE_PREFIX_KEY + userName;
    }
    public static boolean getVpnUserLoginState(Context context, String userName, boolean defaultValue) {
        // An empty user name returns defaultValue without reading preferences.
        if (TextUtils.isEmpty(userName)) {
            PLog.w("VpnClientUtil.getVpnUserLoginState: username is empty.");
            return defaultValue;
        }
        return getVpnPrefBoolean(context, buildVpnUserLoginStateKey(userName), defaultValue);
    }
    public static void setVpnUserLoginState(Context context, String userName, boolean success) {
        PLog.w("VpnClientUtil.setVpnUserLoginState: username=" + userName + ", loginState=" + success);
        setVpnPrefBoolean(context, buildVpnUserLoginStateKey(userName), success);
    }
    public static boolean isUserLoginStateSuccess(Context context, String userName) {
        return getVpnUserLoginState(context, userName, false);
    }
    public static void resetUserLoginState(Context context, String userName) {
        PLog.w("VpnClientUtil.resetUserLoginState: username=" + userName);
        // Resetting writes false rather than removing the key, so afterwards getVpnUserLoginState
        // returns false whatever default is passed.
        setVpnUserLoginState(context, userName, false);
    }
    private static final String VPN_USER_LOGIN_STATE_PREFIX_KEY = "vpn_user_login_state_";

    /**
     * Held in process memory only and never persisted, so a restarted process sees false for both
     * flags until they are set again.
     */
    private static boolean sVpnLoginProcessing = false;
    private static boolean sVpnLoginSuccessful = false;
    public static boolean isVpnLoginProcessing() {
        return sVpnLoginProcessing;
    }
    public static void setVpnLoginProcessing(boolean processing) {
        PLog.w("VpnClientUtil.setVpnLoginProcessing: " + processing);
        sVpnLoginProcessing = processing;
    }
    public static boolean isVpnLoginSuccessful() {
        return sVpnLoginSuccessful;
    }
    public static void setVpnLoginSuccessful(boolean successful) {
        PLog.w("VpnClientUtil.setVpnLoginSuccessful: " + successful);
        sVpnLoginSuccessful = successful;
    }

    public static boolean getDeveloperDebugModeEnabled(Context context) {
        return getVpnPrefBoolean(context, DEVELOPER_DEBUG_MODE_ENABLED_KEY, false);
    }
    public static void setDeveloperDebugModeEnabled(Context context, boolean enabled) {
        PLog.w("VpnClientUtil.setDeveloperDebugModeEnabled: " + enabled);
        setVpnPrefBoolean(context, DEVELOPER_DEBUG_MODE_ENABLED_KEY, enabled);
    }
    private static final String DEVELOPER_DEBUG_MODE_ENABLED_KEY = "developer_debug_mode_enabled";

    public static String parseSessionContentState(String sessionContent) {
        try {
            JSONObject jsonObject = new JSONObject(sessionContent);
            // getString throws when session_state is missing. Missing fields and malformed JSON
            // both land in the catch and return "".
            return jsonObject.getString("session_state");
        } catch (Exception ex) {
            PLog.e("VpnClientUtil.parseSessionContentState error: "+ ex + ", from jsonStr: " + sessionContent, ex);
            return "";
        }
    }

    public static boolean isSessionStateOffline(String sessionState) {
        // An exact, case-sensitive match. The "" returned by a parse failure counts as not
        // offline.
        return VPN_SESSION_OFFLINE.equals(sessionState);
    }

    public static boolean isSessionContentOffline(String sessionContent) {
        String sessionState = parseSessionContentState(sessionContent);
        return isSessionStateOffline(sessionState);
    }

    public static int getPrefSubAuthType() {
        // -1 marks an unset value. When the current key is unset, a value under the older
        // "subType" key is copied into the current key so later reads find it directly. If neither
        // key exists, -1 is returned.
        int subAuthType = AppPrefUtil.getInt(PREF_SUB_AUTH_TYPE_KEY, -1);
        if (subAuthType == -1) {
            subAuthType = AppPrefUtil.getInt("subType", -1);
            if (subAuthType != -1) {
                PLog.w("VpnClientUtil.getPrefSubAuthType: save last subAuthType=" + subAuthType);
                setPrefSubAuthType(subAuthType);
            }
        }
        return subAuthType;
    }

    public static void setPrefSubAuthType(int subAuthType) {
        PLog.w("VpnClientUtil.setPrefSubAuthType: " + subAuthType);
        AppPrefUtil.setInt(PREF_SUB_AUTH_TYPE_KEY, subAuthType);
    }

    private static final String PREF_SUB_AUTH_TYPE_KEY = "pref_sub_auth_type";

    public static boolean isZshSubAuthZshOtp() {
        int subAuthType = getPrefSubAuthType();
        return subAuthType == 20;
    }

    public static boolean isZshSubAuthOtp() {
        int subAuthType = getPrefSubAuthType();
        return subAuthType == 12;
    }

    public static boolean isSubAuthSms() {
        int subAuthType = getPrefSubAuthType();
        return subAuthType == 9;
    }

    public static boolean isPrefSubAuthTypeAvailable() {
        int subAuthType = getPrefSubAuthType();
        // True only for the three values tested by the methods above; -1 (unset) and every other
        // value give false.
        boolean available = subAuthType == 9 || subAuthType == 20
                || subAuthType == 12;
        log.d("isPrefSubAuthType: " + available + ", subAuthType=" + subAuthType);
        return available;
    }

    public static String getPrefVpnServerHost(Context context) {
        // Returns "" when no host has been saved. The port is stored separately, also as a string.
        return getVpnPrefString(context, PREF_VPN_SERVER_HOST, "");
    }

    public static void setPrefVpnServerHost(Context context, String vpnServerHostPreset) {
        setVpnPrefString(context, PREF_VPN_SERVER_HOST, vpnServerHostPreset);
    }

    private static final String PREF_VPN_SERVER_HOST = "vpn_pref_server_host";

    public static String getPrefVpnServerPort(Context context) {
        return getVpnPrefString(context, PREF_VPN_SERVER_PORT, "");
    }

    public static void setPrefVpnServerPort(Context context, String vpnServerPortPreset) {
        setVpnPrefString(context, PREF_VPN_SERVER_PORT, vpnServerPortPreset);
    }

    public static void setVpnPrefServerAddress(Context context, String host, String port) {
        // Performs two separate writes, host first and then port.
        setPrefVpnServerHost(context, host);
        setPrefVpnServerPort(context, port);
    }

    private static final String PREF_VPN_SERVER_PORT = "vpn_pref_server_port";

    public static void setWindowSecureFlag(Activity requestActivity) {
        if (requestActivity != null && !requestActivity.isFinishing()) {
            // FLAG_SECURE blocks screenshots and screen capture of the window. A null or finishing
            // activity is skipped.
            requestActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
