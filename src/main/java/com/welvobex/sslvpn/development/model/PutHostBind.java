package com.welvobex.sslvpn.development.model;

import java.util.List;

/**
 * 终端硬件特征码绑定(上传设备标识)请求与结果。
 */
public class PutHostBind {
    private String stringTicket;
    private int hostcheck; // 主机检查结果
    private int mac_hwaddr_count;
    private List<String> mac_hwaddr_list;
    private int hd_hwaddr_count;
    private List<String> hd_hwaddr_list;
    private int uId_hwAddress_count;
    private List<String> uId_hwAddress_list;
    private int deviceRemarkCount;
    private String deviceRemarkList; // 设备名称
    private int result;

    public String getStringTicket() {
        return stringTicket;
    }

    public void setStringTicket(String stringTicket) {
        this.stringTicket = stringTicket;
    }

    public int getHostcheck() {
        return hostcheck;
    }

    public void setHostcheck(int hostcheck) {
        this.hostcheck = hostcheck;
    }

    public int getMac_hwaddr_count() {
        return mac_hwaddr_count;
    }

    public void setMac_hwaddr_count(int mac_hwaddr_count) {
        this.mac_hwaddr_count = mac_hwaddr_count;
    }

    public List<String> getMac_hwaddr_list() {
        return mac_hwaddr_list;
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

    public int getuId_hwAddress_count() {
        return uId_hwAddress_count;
    }

    public void setuId_hwAddress_count(int uId_hwAddress_count) {
        this.uId_hwAddress_count = uId_hwAddress_count;
    }

    public List<String> getuId_hwAddress_list() {
        return uId_hwAddress_list;
    }

    public void setuId_hwAddress_list(List<String> uId_hwAddress_list) {
        this.uId_hwAddress_list = uId_hwAddress_list;
    }

    public void setDeviceRemarkCount(int deviceRemarkCount) {
        this.deviceRemarkCount = deviceRemarkCount;
    }

    public String getDeviceRemarkList() {
        return deviceRemarkList;
    }

    public void setDeviceRemarkList(String deviceRemarkList) {
        this.deviceRemarkList = deviceRemarkList;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
