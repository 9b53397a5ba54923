package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * 主机名到真实地址的映射。hostname 是服务列表解析后用于显示和访问的名字。
 */
public class IPHost implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ip = "";
    public String host = "";
    public String hostname = "";

    public IPHost() {
    }

    public IPHost(String ip, String host) {
        this.ip = ip;
        this.host = host;
    }

    @Override
    public String toString() {
        return ip + " " + host;
    }
}
