package com.welvobex.sslvpn.development.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取用户数据(资源列表)请求的参数。
 */
public class UserDataRequest {
    private byte[] ticket;
    private String stringTicket;
    private int client_os_type;
    private String ipaddr;
    private int port;
    private int mac_hwaddr_count;
    private List<String> mac_hwaddr_list;
    private int hd_hwaddr_count;
    private List<String> hd_hwaddr_list;
    private int uId_hwAddress_count;
    private List<String> uId_hwAddress_list;
    public List<String> package_installed_list = new ArrayList<String>(); // 已安装的应用包名

    public void setTicket(byte[] ticket) {
        this.ticket = ticket;
    }

    public String getStringTicket() {
        return stringTicket;
    }

    public void setStringTicket(String stringTicket) {
        this.stringTicket = stringTicket;
    }

    public void setClient_os_type(int client_os_type) {
        this.client_os_type = client_os_type;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMac_hwaddr_count(int mac_hwaddr_count) {
        this.mac_hwaddr_count = mac_hwaddr_count;
    }

    public void setMac_hwaddr_list(List<String> mac_hwaddr_list) {
        this.mac_hwaddr_list = mac_hwaddr_list;
    }

    public void setHd_hwaddr_count(int hd_hwaddr_count) {
        this.hd_hwaddr_count = hd_hwaddr_count;
    }

    public void setHd_hwaddr_list(List<String> hd_hwaddr_list) {
        this.hd_hwaddr_list = hd_hwaddr_list;
    }

    public void setuID_hwAddress_count(int uId_hwAddress_count) {
        this.uId_hwAddress_count = uId_hwAddress_count;
    }

    public void setuId_hwAddress_list(List<String> uId_hwAddress_list) {
        this.uId_hwAddress_list = uId_hwAddress_list;
    }
}
