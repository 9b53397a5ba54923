package com.welvobex.sslvpn.development.tool;

import android.content.Context;

import com.garvira.comm.utils.SPNetUtil;

/**
 * 网络信息，由 SPNetUtil 提供。
 */
public class NetWorkInfo {

    private NetWorkInfo() {
    }

    public static String getMacAddress(Context context) {
        return SPNetUtil.getWifiMac(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return SPNetUtil.isNetAvailable(context);
    }
}
