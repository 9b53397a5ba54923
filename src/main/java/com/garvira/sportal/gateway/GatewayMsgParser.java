package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPServiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析网关原始用户数据(servicelist)中的服务项。
 * serverip 为 "ip|ip|..."，typeport 为 "协议:端口|协议:起始-结束|..."。
 */
public class GatewayMsgParser {

    public static SPServiceInfo parseService(JSONObject obj, boolean rdpOptimize) {
        SPServiceInfo info = new SPServiceInfo();
        info.id = obj.optInt("id");
        info.name = obj.optString("name");
        info.type = obj.optInt("servicetype", SPServiceInfo.TYPE_HTTP);
        info.access = obj.optInt("accesstype");
        info.access_agent = obj.optInt("agent_type");
        // 远程桌面优化只作用于远程桌面服务
        info.flag = (rdpOptimize && info.access == SPServiceInfo.ACCESS_RDP) ? 1 : 0;
        int hide = obj.optInt("client_hide");
        info.hidden = (hide == 2 || hide == 3);
        info.path = obj.optString("path");

        info.orig_servername = obj.optString("servername");
        info.orig_serverip = obj.optString("serverip");
        info.orig_typeport = obj.optString("typeport");
        IPHost host = parseServiceIP(info.access, info.orig_servername, info.orig_serverip);
        info.hostname = host.hostname;
        info.ipaddr = host.ip;
        List<int[]> ports = parseServicePort(info.orig_typeport);
        info.port = ports.isEmpty() ? 0 : ports.get(0)[0];

        info.groupid = obj.optInt("groupid");
        JSONArray groupids = obj.optJSONArray("groupids");
        for (int i = 0; groupids != null && i < groupids.length(); i++) {
            int gid = groupids.optInt(i);
            if (gid > 0) info.groupids.add(gid);
        }
        return info;
    }

    /**
     * ip 取地址列表的第一项，host 为服务器名。hostname 是访问用的名字：有服务器名时就是它；
     * 没有时，代理和远程桌面服务用第一个地址，NC 服务(按地址段访问)保持为空。
     */
    public static IPHost parseServiceIP(int accessType, String serverName, String ipList) {
        String ip = SPStringUtil.opt(ipList).split("\\|")[0].trim();
        IPHost host = new IPHost(ip, SPStringUtil.opt(serverName).trim());
        if (!TextUtils.isEmpty(host.host)) {
            host.hostname = host.host;
        } else if (accessType != SPServiceInfo.ACCESS_NC) {
            host.hostname = ip;
        }
        return host;
    }

    /**
     * 每项得到 {起始端口, 结束端口}，单个端口时两者相同；无法解析的项被跳过。
     */
    public static List<int[]> parseServicePort(String portList) {
        List<int[]> ports = new ArrayList<>();
        for (String item : SPStringUtil.opt(portList).split("\\|")) {
            String range = item.substring(item.indexOf(':') + 1).trim();
            String[] bounds = range.split("-");
            try {
                int start = Integer.parseInt(bounds[0].trim());
                int end = (bounds.length > 1) ? Integer.parseInt(bounds[1].trim()) : start;
                ports.add(new int[]{start, end});
            } catch (NumberFormatException e) {
            }
        }
        return ports;
    }

    /**
     * 如 "80,8000-8080"。
     */
    public static String portListToString(List<int[]> ports) {
        StringBuilder sb = new StringBuilder();
        for (int[] range : ports) {
            if (sb.length() > 0) sb.append(',');
            sb.append(range[0]);
            if (range[1] != range[0]) sb.append('-').append(range[1]);
        }
        return sb.toString();
    }
}
