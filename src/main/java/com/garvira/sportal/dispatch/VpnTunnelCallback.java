package com.garvira.sportal.dispatch;

/**
 * VPN连接结果回调
 */
public interface VpnTunnelCallback {

    /**
     * Tunnel 状态
     *
     * @param result VPN状态信息
     */
    void onVpnTunnelChanged(VpnTunnelResult result);
}
