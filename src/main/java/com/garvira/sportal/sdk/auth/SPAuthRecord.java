package com.garvira.sportal.sdk.auth;

import android.content.Context;

import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPPrefUtil;

import org.json.JSONObject;

/**
 * The last login, kept in the VPN preferences as one JSON string for the next login page and for
 * auto-login. The password is only there when SPAuthModel.saveTracks left it (auto_login).
 */
public class SPAuthRecord {
    private static final String KEY_AUTH_RECORD = "KEY_AUTH_RECORD_JSON";

    public String vpn_host = "";
    public int vpn_port = 443;
    public String auth_server = "";
    public String username = "";
    public String password = "";
    public String second_authname = "";
    public String second_uname = "";
    public boolean auto_login;
    public int qrcode_flag;

    public void load(Context context) {
        JSONObject json = SPJSONUtil.parseObject(SPPrefUtil.getVpnPrefString(context, KEY_AUTH_RECORD, ""));
        vpn_host = json.optString("vpn_host", "");
        vpn_port = json.optInt("vpn_port", 443);
        auth_server = json.optString("auth_server", "");
        username = json.optString("username", "");
        password = json.optString("password", "");
        second_authname = json.optString("second_authname", "");
        second_uname = json.optString("second_uname", "");
        auto_login = json.optBoolean("auto_login", false);
        qrcode_flag = json.optInt("qrcode_flag", 0);
    }

    public void store(Context context) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "vpn_host", vpn_host);
        SPJSONUtil.put(json, "vpn_port", vpn_port);
        SPJSONUtil.put(json, "auth_server", auth_server);
        SPJSONUtil.put(json, "username", username);
        SPJSONUtil.put(json, "password", password);
        SPJSONUtil.put(json, "second_authname", second_authname);
        SPJSONUtil.put(json, "second_uname", second_uname);
        SPJSONUtil.put(json, "auto_login", auto_login);
        SPJSONUtil.put(json, "qrcode_flag", qrcode_flag);
        SPPrefUtil.setVpnPrefString(context, KEY_AUTH_RECORD, json.toString());
        PLog.d("SPAuthRecord.store: host=%s, server=%s, user=%s, auto_login=%b", vpn_host, auth_server, username, auto_login);
    }
}
