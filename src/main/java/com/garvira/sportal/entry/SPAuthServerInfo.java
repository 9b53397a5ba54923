package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 认证服务器(或认证方式)。sub_* 描述该服务器的子认证方式；carry 为 1 时带入用户名，为 2 时同时带入密码。
 */
public class SPAuthServerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id = 0;
    public String name = "";
    public int sub_id = 0;
    public String sub_name = "";
    public int sub_type = 0;
    public int sub_qrcode = 0;
    public int sub_token = 0;
    public String sub_key_container = "";
    public String sub_key_app = "";
    public String sub_cert_type = "";
    public String sub_uname = "";

    public int carry = 0;
    public String carry_uname = "";
    public String carry_passw = "";

    public String vcode_target = "";

    /**
     * null 给出一个空的服务器(sub_id 为 0，表示没有下一步认证)。
     */
    public static SPAuthServerInfo fromBrokerJSON(JSONObject json) {
        SPAuthServerInfo info = new SPAuthServerInfo();
        if (json == null) {
            return info;
        }
        info.id = json.optInt("id");
        info.name = json.optString("name");
        info.sub_id = json.optInt("sub_id");
        info.sub_name = json.optString("sub_name");
        info.sub_type = json.optInt("sub_type");
        info.sub_qrcode = json.optInt("sub_qrcode");
        info.sub_token = json.optInt("sub_token");
        info.sub_key_container = json.optString("sub_key_container");
        info.sub_key_app = json.optString("sub_key_app");
        info.sub_cert_type = json.optString("sub_cert_type");
        info.sub_uname = json.optString("sub_uname");
        info.carry = json.optInt("carry");
        info.carry_uname = json.optString("carry_uname");
        info.carry_passw = json.optString("carry_passw");
        info.vcode_target = json.optString("vcode_target");
        return info;
    }

    @Override
    public String toString() {
        return "SPAuthServerInfo[id=" + id + ", name=" + name + ", sub_id=" + sub_id
                + ", sub_name=" + sub_name + ", sub_type=" + sub_type + ", carry=" + carry + "]";
    }
}
