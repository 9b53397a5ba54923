/*
 * Lets the host report VPN login status messages and supply VPN login parameters as Properties.
 */
package com.garvira.sportal.dispatch;

import java.util.Properties;

public interface ILoginCallback {


    /**
     * VPN登录状态
     */
    void onVPNLoginMessage(int id, String msg);

    /**
     * 获取VPN登录参数
     */
    Properties onGetLoginParam();
}
