package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网关门户描述(sac_get_portal 的 data)：认证服务器列表、国密(SMX)参数、扩展端口和密码策略。
 */
public class SPPortalInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<SPAuthServerInfo> authList = new ArrayList<>();

    public int carrierTypes = 0;
    public int showAuthen = 0;
    public int certPolicy = 0;
    public boolean antivirus = false;

    public int smxAlgID = 0;
    public String smxAlgCipher = "";
    public String smxContainer = "";
    public String smxApp = "";
    public boolean smxCertEnable = false;

    public int vpnPortEx = 0;
    public boolean vpnIPFixed = false;
    public String vpnIPAddr = "";

    public SPPasswordPolicy passwPolicy = new SPPasswordPolicy();

    public static SPPortalInfo fromBrokerJSON(JSONObject json) {
        SPPortalInfo info = new SPPortalInfo();
        JSONArray arr = json.optJSONArray("auth_list");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) {
                info.authList.add(SPAuthServerInfo.fromBrokerJSON(obj));
            }
        }
        info.carrierTypes = json.optInt("carrier_types");
        info.showAuthen = json.optInt("show_authen");
        info.certPolicy = json.optInt("cert_policy");
        info.antivirus = json.optInt("antivirus") > 0;

        info.smxAlgID = json.optInt("sslsmx_alg_id");
        info.smxAlgCipher = json.optString("sslsmx_alg_cipher");
        info.smxContainer = json.optString("sslsmx_container");
        info.smxApp = json.optString("sslsmx_app");
        info.smxCertEnable = json.optInt("sslsmx_cert") > 0;

        info.vpnPortEx = json.optInt("vpn_port_ex");
        info.vpnIPFixed = json.optInt("vpn_ip_fixed") > 0;
        info.vpnIPAddr = json.optString("vpn_ip_addr");
        info.passwPolicy = SPPasswordPolicy.fromBrokerJSON(json.optJSONObject("passw_policy"));
        return info;
    }

    /**
     * 按名称查找，找不到时返回 null。
     */
    public SPAuthServerInfo getAuthServerByName(String name) {
        for (SPAuthServerInfo server : authList) {
            if (SPStringUtil.opt(server.name).equals(name)) {
                return server;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "SPPortalInfo[authList=" + authList + ", carrierTypes=" + carrierTypes
                + ", showAuthen=" + showAuthen + ", certPolicy=" + certPolicy + ", antivirus=" + antivirus
                + ", smxAlgID=" + smxAlgID + ", smxAlgCipher=" + smxAlgCipher
                + ", smxContainer=" + smxContainer + ", smxApp=" + smxApp + ", smxCertEnable=" + smxCertEnable
                + ", vpnPortEx=" + vpnPortEx + ", vpnIPFixed=" + vpnIPFixed + ", vpnIPAddr=" + vpnIPAddr
                + ", passwPolicy=" + passwPolicy + "]";
    }
}
