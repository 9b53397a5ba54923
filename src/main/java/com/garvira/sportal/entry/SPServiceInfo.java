/*
 * Describes one published service from the broker: its address, port, path, access mode and group
 * membership. fromBrokerJSON builds an instance from a broker JSON object, and missing keys fall
 * back to opt defaults. toJSON writes only some of the fields, under different address keys, so
 * its output is not what fromBrokerJSON reads. SPUserDataInfo reads the access value to decide
 * which of its two service lists an instance joins.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPServiceInfo implements Serializable {
    private static final long serialVersionUID = 283393694616026951L;
    /**
     * Values for access. SPUserDataInfo.fromBrokerJSON puts ACCESS_NC services into ncSvcList and
     * services with any other value into proxySvcList.
     */
    public final static int ACCESS_PROXY = 0;
    public final static int ACCESS_NC = 1;
    public final static int ACCESS_RDP = 4;

    public final static int TYPE_HTTP = 1;
    public final static int TYPE_HTTPS = 2;
    public final static int TYPE_FTP = 3;

    public int id = 0;
    public int groupid = 0;
    public List<Integer> groupids = new ArrayList<>();
    public String name = "";
    public int type = TYPE_HTTP;
    public int access = ACCESS_PROXY;
    public int access_agent = 0;

    public int flag = 0;
    public boolean hidden = false;

    public String hostname = "";
    public String ipaddr = "";
    public int port = 0;
    public String path = "";

    public String orig_servername = "";
    public String orig_serverip = "";
    public String orig_typeport = "";

    @Override
    public String toString() {
        return "ServiceInfo[id=" + id + ",name=" + name + ",type=" + type + ",access=" + access + ",access_agent=" + access_agent +
                ",hostname=" + hostname + ",ipaddr=" + ipaddr + ",orig_servername=" + orig_servername + ",orig_serverip=" + orig_serverip
                + ",path=" + path + ",port=" + port + "]";
    }

    /**
     * id, type, access and access_agent are written as decimal strings, while port is passed as an
     * int. flag is always written as "0" whatever the field holds, and name, path, groupids and
     * hidden are not written.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "id", String.valueOf(this.id));
        SPJSONUtil.put(json, "type", String.valueOf(this.type));
        SPJSONUtil.put(json, "access", String.valueOf(this.access));
        SPJSONUtil.put(json, "access_agent", String.valueOf(this.access_agent));
        SPJSONUtil.put(json, "flag", "0");
        SPJSONUtil.put(json, "hostname", this.hostname);
        SPJSONUtil.put(json, "ipaddr", this.ipaddr);
        SPJSONUtil.put(json, "port", this.port);
        SPJSONUtil.put(json, "orig_servername", this.orig_servername);
        SPJSONUtil.put(json, "orig_serverip", this.orig_serverip);
        SPJSONUtil.put(json, "orig_typeport", this.orig_typeport);
        return json;
    }

    public static SPServiceInfo fromBrokerJSON(JSONObject json) {
        SPServiceInfo sinfo = new SPServiceInfo();

        sinfo.id = json.optInt("id");
        sinfo.groupid = json.optInt("groupid");
        // groupids is a comma list, and only entries that SPStringUtil.parseInt turns into a value
        // above zero are kept. The first kept entry then replaces the plain groupid key, so "12,7"
        // parsed as 12 and 7 gives groupids [12, 7] and groupid 12.
        String groupids = json.optString("groupids");
        if (groupids != null && groupids.length() > 0) {
            String[] ids = groupids.split(",");
            for (String id : ids) {
                int vid = SPStringUtil.parseInt(id);
                if (vid > 0)
                    sinfo.groupids.add(vid);
            }

            if (sinfo.groupids.size() > 0) {
                sinfo.groupid = sinfo.groupids.get(0);
            }
        }

        sinfo.name = json.optString("name");
        sinfo.access = json.optInt("access");
        // A missing type defaults to TYPE_HTTP, whereas a missing access reads as 0, which is
        // ACCESS_PROXY.
        sinfo.type = json.optInt("type", TYPE_HTTP);
        sinfo.flag = 0;
        sinfo.hostname = json.optString("hostname");
        sinfo.path = json.optString("path");

        sinfo.access_agent = json.optInt("access_agent");
        // Only a value above zero marks the service hidden; zero, negative or missing leave it
        // visible.
        sinfo.hidden = json.optInt("hidden") > 0;

        sinfo.orig_servername = json.optString("orig_servername");
        sinfo.orig_serverip = json.optString("orig_serverip");
        sinfo.orig_typeport = json.optString("orig_typeport");

        sinfo.hostname = json.optString("hostname");
        // fall back to the IPv6 start address when no IPv4 one is given
        sinfo.ipaddr = json.optString("ipv4_start");
        if (TextUtils.isEmpty(sinfo.ipaddr)) {
            sinfo.ipaddr = SPStringUtil.opt(json.optString("ipv6_start"));
        }
        // Only port_start is read, giving 0 when the key is missing.
        sinfo.port = json.optInt("port_start");
        return sinfo;
    }

}
