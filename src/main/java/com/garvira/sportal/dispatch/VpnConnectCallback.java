package com.garvira.sportal.dispatch;

/**
 * VPN连接回调接口
 */
public interface VpnConnectCallback {

    /**
     * Tunnel连接结果
     *
     * @param tunnelResult VPN连接
     */
    void onVpnTunnelResult(VpnTunnelResult tunnelResult);

    /**
     * VPN登录结果
     *
     * @param code                VPN登录结果码
     * @param msg                 VPN登录消息
     * @return 是否处理过
     */
    boolean onVpnLoginResult(int code, String msg, String exception);
}
