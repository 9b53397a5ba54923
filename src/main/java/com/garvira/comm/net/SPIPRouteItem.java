package com.garvira.comm.net;

/**
 * 路由项, 均为点分十进制, 如 network=10.0.0.0, mask=255.0.0.0。
 */
public class SPIPRouteItem {
    public String network;
    public String mask;
}
