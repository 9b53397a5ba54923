package com.garvira.sportal.entry;

import android.content.Context;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;

import org.json.JSONObject;

/**
 * 打包进应用(repacked app)的配置，读自 assets/sportal.conf(JSON，键与字段同名)。
 * app_policy 可以是对象或 JSON 字符串，这里都保存为字符串。
 */
public class SPortalConf {
    private static final String ASSET_NAME = "sportal.conf";

    public String vpn_host = "";
    public int vpn_port = 443;
    public boolean auth_autologin = false;
    public String auth_username = "";
    public String auth_password = "";
    public String auth_server = "";
    public String app_policy = "";
    public String app_identify = "";
    public String oem_name = "";

    /**
     * 没有该文件或内容无效时返回默认配置。
     */
    public static SPortalConf load(Context ctx) {
        SPortalConf conf = new SPortalConf();
        JSONObject json = SPJSONUtil.parseObject(SPFileUtil.readAssetsText(ctx, ASSET_NAME));
        conf.vpn_host = json.optString("vpn_host", conf.vpn_host);
        conf.vpn_port = json.optInt("vpn_port", conf.vpn_port);
        conf.auth_autologin = json.optBoolean("auth_autologin", json.optInt("auth_autologin") > 0);
        conf.auth_username = json.optString("auth_username");
        conf.auth_password = json.optString("auth_password");
        conf.auth_server = json.optString("auth_server");
        conf.app_policy = json.optString("app_policy");
        conf.app_identify = json.optString("app_identify");
        conf.oem_name = json.optString("oem_name");
        return conf;
    }
}
