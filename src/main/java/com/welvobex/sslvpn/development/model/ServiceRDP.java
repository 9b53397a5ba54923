package com.welvobex.sslvpn.development.model;

import java.io.Serializable;

/**
 * 用户可访问的一个服务(资源)的基本信息：打开 Web 资源或远程桌面时使用。
 */
public class ServiceRDP implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int type;           // 服务类型：2 https, 3 ftp, 其他 http
    private String server_name;
    private String ip_list;     // "ip1|ip2"
    private String port_list;   // "proto:port|..."
    private String urlPath;     // 首页路径

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public String getIp_list() {
        return ip_list;
    }

    public void setIp_list(String ip_list) {
        this.ip_list = ip_list;
    }

    public String getPort_list() {
        return port_list;
    }

    public void setPort_list(String port_list) {
        this.port_list = port_list;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }
}
