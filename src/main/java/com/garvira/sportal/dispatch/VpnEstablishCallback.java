package com.garvira.sportal.dispatch;

import android.content.Context;

/**
 * Registered through VpnImplManager.setEstablishCallback; without one, doVpnEstablishConfirm
 * returns false.
 */
public interface VpnEstablishCallback {


    /**
     * 判断是否需要建立Tunnel，true: 成功，无需再建立 VPN； fals: 返回false时，建立
     */
    boolean onVpnEstablishConfirm(Context context, String userSessionJson);
}
