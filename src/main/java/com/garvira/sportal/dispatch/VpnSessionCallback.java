package com.garvira.sportal.dispatch;

/**
 * VPN 会话状态回调
 */
public interface VpnSessionCallback {

    /**
     * VPN 会话是否有效
     *
     * @param online   会话是否在线
     */
    void onVpnSessionChanged(boolean online, String contextJs);
}
