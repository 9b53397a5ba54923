package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.util.Properties;

import org.json.JSONObject;

/**
 * 本地代理服务的选项，来自登录参数 proxy_*，以 "proxy_option" 交给 native 层。
 */
public class SPProxyServerOption {
    public boolean authenEnable;
    public String authenUser;
    public String authenPass;
    public boolean noBypass;
    public boolean noHttp;
    public boolean noSocks4;
    public boolean noSocks5;

    public SPProxyServerOption initialize() {
        authenEnable = false;
        authenUser = "";
        authenPass = "";
        noBypass = false;
        noHttp = false;
        noSocks4 = false;
        noSocks5 = false;
        return this;
    }

    /**
     * 开关取值 "true"、"yes" 或 "1"(不分大小写)为开；缺少的键保持原值。
     */
    public void fromProperties(Properties p) {
        authenEnable = flag(p, "proxy_authen_enable", authenEnable);
        authenUser = p.getProperty("proxy_authen_user", authenUser);
        authenPass = p.getProperty("proxy_authen_pass", authenPass);
        noBypass = flag(p, "proxy_no_bypass", noBypass);
        noHttp = flag(p, "proxy_no_http", noHttp);
        noSocks4 = flag(p, "proxy_no_socks4", noSocks4);
        noSocks5 = flag(p, "proxy_no_socks5", noSocks5);
    }

    private static boolean flag(Properties p, String key, boolean def) {
        String value = p.getProperty(key);
        if (value == null) {
            return def;
        }
        value = value.trim();
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 开关写成 "1"/"0"。
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "authen_enable", authenEnable ? "1" : "0");
        SPJSONUtil.put(json, "authen_user", authenUser);
        SPJSONUtil.put(json, "authen_pass", authenPass);
        SPJSONUtil.put(json, "no_bypass", noBypass ? "1" : "0");
        SPJSONUtil.put(json, "no_http", noHttp ? "1" : "0");
        SPJSONUtil.put(json, "no_socks4", noSocks4 ? "1" : "0");
        SPJSONUtil.put(json, "no_socks5", noSocks5 ? "1" : "0");
        return json;
    }
}
