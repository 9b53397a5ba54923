package com.welvobex.sslvpn.development.model;

/**
 * 远程桌面(RDP)服务分组。
 */
public class RdpGList {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
