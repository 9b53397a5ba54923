package com.garvira.sportal.entry;

/**
 * 当前在线会话的概要，由 PortalSession.onlineInfo() 在已登录时给出。
 */
public class SPOnlineInfo {
    public String username = "";
    public String vpnHost = "";
    public int vpnPort = 0;
    public long loginTime = 0;

    @Override
    public String toString() {
        return "SPOnlineInfo[username=" + username + ", vpn=" + vpnHost + ":" + vpnPort
                + ", loginTime=" + loginTime + "]";
    }
}
