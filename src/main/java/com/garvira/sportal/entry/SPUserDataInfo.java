/*
 * Gathers the per-user session data the broker returns: identity, gateway and protocol versions,
 * tunnel options, policy, load-balance lines, host-to-IP mappings and published services.
 * fromBrokerJSON parses one broker object. It passes the policy, the HA lines and each service to
 * their own fromBrokerJSON methods, then splits the services by access mode into ncSvcList and
 * proxySvcList. addIPHost keeps iphosts free of empty addresses and repeated host names.
 * fromBrokerJSON never sets vpn_ip, userpass, machineid, deviceTime, userExpires, pkg_appinfo or
 * loads, so they keep their defaults.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPUserDataInfo implements Serializable {
    private static final long serialVersionUID = 5947365848437806608L;
    private static final String TAG = "SPUserDataInfo";

    public String vpn_ip = "";
    public String gateway_version = "";
    public String userpass = "";
    public int needsBind = 0;
    public String machineid = "";

    public int compress = 0;
    public long deviceTime = 0;
    public int eid = 0;
    public int uid = 0;
    public String username = "";
    public String userDomain = "";
    public int userExpires = 0;
    public int rdpOptimize = 0;
    public boolean noBlockHeaderEnabled = true;
    public String smxAlgCipher = "";

    public SPUserPolicy policy = new SPUserPolicy();
    public SPAppInfo pkg_appinfo = null;
    public List<IPHost> iphosts = new ArrayList<>();
    public List<SPLoadItem> loads = new ArrayList<>();
    public List<SPServiceInfo> proxySvcList = new ArrayList<>();

    public List<SPServiceInfo> ncSvcList = new ArrayList<>();

    public String proto_version = "";

    private List<SPHaLineInfo> haLineInfo = new ArrayList<>();

    /**
     * Returns the held list itself, so changes a caller makes show up in this object.
     */
    public List<SPHaLineInfo> getHaLineInfo() {
        return haLineInfo;
    }

    public void addIPHost(String host, String ip) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ip) || ip.equals("0.0.0.0"))
            return;

        for (IPHost he : iphosts) {
            if (he.host.equalsIgnoreCase(host))
                return;
        }
        iphosts.add(new IPHost(ip, host));
    }

    public static SPUserDataInfo fromBrokerJSON(JSONObject json) {
        Log.v(TAG, "fromBrokerJSON: json=%s", SPJSONUtil.toString(json));
        SPUserDataInfo info = new SPUserDataInfo();
        info.needsBind = json.optInt("hostbind_needs");

        info.eid = json.optInt("eid");
        info.uid = json.optInt("uid");
        info.userDomain = json.optString("domain");
        info.username = json.optString("username");
        info.gateway_version = json.optString("gateway_version", "");
        info.proto_version = json.optString("proto_version", "");
        info.compress = json.optInt("compress");

        info.rdpOptimize = json.optInt("rdp_optimize");
        // Any value other than 1, including a missing key read as 0, leaves noBlockHeaderEnabled
        // true.
        info.noBlockHeaderEnabled = 1 != json.optInt("tunnel_block_tlv");
        info.smxAlgCipher = json.optString("sslsmx_alg_cipher");

        info.policy = SPUserPolicy.fromBrokerJSON(json);
        info.haLineInfo = SPHaLineInfo.fromBrokerJSON(json.optJSONArray("load_banances"));
        JSONArray ja = json.optJSONArray("iphosts");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            try {
                String[] ips = ja.optString(i).split(" ");
                info.addIPHost(ips[1], ips[0]);
            } catch (Exception e) {
                Log.e(TAG, "fromBrokerJSON: Failed to parse iphosts=" + ja, e);
            }
        }

        ja = json.optJSONArray("services");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            SPServiceInfo sinfo = SPServiceInfo.fromBrokerJSON(ja.optJSONObject(i));
            // ACCESS_NC services go to ncSvcList and every other access value, unknown ones
            // included, goes to proxySvcList; broker order is kept within each list.
            if (sinfo.access == SPServiceInfo.ACCESS_NC)
                info.ncSvcList.add(sinfo);
            else
                info.proxySvcList.add(sinfo);
        }

        Log.v(TAG, "fromBrokerJSON: Parsed userdata=%s", info.toString());
        return info;
    }

    @Override
    public String toString() {
        return "SPUserDataInfo{" +
                "vpn_ip='" + vpn_ip + '\'' +
                ", gateway_version='" + gateway_version + '\'' +
                ", userpass='" + userpass + '\'' +
                ", needsBind=" + needsBind +
                ", machineid='" + machineid + '\'' +
                ", compress=" + compress +
                ", deviceTime=" + deviceTime +
                ", eid=" + eid +
                ", uid=" + uid +
                ", username='" + username + '\'' +
                ", userDomain='" + userDomain + '\'' +
                ", userExpires=" + userExpires +
                ", rdpOptimize=" + rdpOptimize +
                ", noBlockHeaderEnabled=" + noBlockHeaderEnabled +
                ", smxAlgCipher='" + smxAlgCipher + '\'' +
                ", policy=" + policy +
                ", pkg_appinfo=" + pkg_appinfo +
                ", iphosts=" + iphosts +
                ", loads=" + loads +
                ", proxySvcList=" + proxySvcList +
                ", ncSvcList=" + ncSvcList +
                ", proto_version='" + proto_version + '\'' +
                ", haLineInfo=" + haLineInfo +
                '}';
    }
}
