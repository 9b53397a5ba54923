package com.garvira.sportal.entry;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * 网关下发的隧道接口配置(PTUN 握手应答的 data)。路由为 "a.b.c.d/n" 形式。
 */
public class SPNCIFConfigInfo {
    public String vpnHost = "";
    public int vpnPort = 443;
    public boolean inetBlocking = false;

    public String ipv4 = "";
    public String ipv6 = "";
    public String[] wins = new String[0];
    public List<String> dns4 = new ArrayList<>();
    public List<String> dns6 = new ArrayList<>();
    public String dnsSuffix = "";

    public int routeOpt = 0;
    public boolean routeAuto = true;
    public List<String> routeAssign4 = new ArrayList<>();
    public List<String> routeAssign6 = new ArrayList<>();
    public List<String> routeInclude4 = new ArrayList<>();
    public List<String> routeInclude6 = new ArrayList<>();

    /**
     * 非空的字符串项按原样收集；null 数组给出空列表。
     */
    public static List<String> routesForJSONArray(JSONArray arr) {
        List<String> routes = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            String route = arr.optString(i).trim();
            if (!TextUtils.isEmpty(route)) {
                routes.add(route);
            }
        }
        return routes;
    }

    /**
     * 隧道地址：优先 IPv4，没有时取 IPv6，都没有时为 ""。
     */
    public String ipAddress() {
        if (!TextUtils.isEmpty(ipv4)) {
            return ipv4;
        }
        return ipv6;
    }

    @Override
    public String toString() {
        return "SPNCIFConfigInfo[vpn=" + vpnHost + ":" + vpnPort
                + ", ipv4=" + ipv4 + ", ipv6=" + ipv6
                + ", dns4=" + dns4 + ", dns6=" + dns6 + ", wins=" + Arrays.toString(wins)
                + ", dnsSuffix=" + dnsSuffix + ", inetBlocking=" + inetBlocking
                + ", routeOpt=" + routeOpt + ", routeAuto=" + routeAuto
                + ", routeAssign4=" + routeAssign4 + ", routeAssign6=" + routeAssign6
                + ", routeInclude4=" + routeInclude4 + ", routeInclude6=" + routeInclude6 + "]";
    }
}
