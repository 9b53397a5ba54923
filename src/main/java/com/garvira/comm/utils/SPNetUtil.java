package com.garvira.comm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.net.NetworkInterface;
import java.util.Locale;

public class SPNetUtil {
    private static final String EMPTY_MAC = "02:00:00:00:00:00";

    /**
     * 读 wlan0 的硬件地址, 读不到时取 WifiManager 的值; context 可为 null(用应用 Context)。
     * 都取不到时返回 ""。格式如 "a4:5e:60:12:34:56"。
     */
    public static String getWifiMac(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] hw = wlan != null ? wlan.getHardwareAddress() : null;
            if (hw != null && hw.length == 6) {
                StringBuilder sb = new StringBuilder();
                for (byte b : hw) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            PLog.v("SPNetUtil.getWifiMac: wlan0 " + e);
        }

        if (context == null) {
            context = SPApplication.appContext();
        }
        if (context != null) {
            try {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
                if (info != null && info.getMacAddress() != null) {
                    return info.getMacAddress().toLowerCase(Locale.ENGLISH);
                }
            } catch (Exception e) {
                PLog.v("SPNetUtil.getWifiMac: " + e);
            }
        }
        return "";
    }

    /**
     * 空串、全 0 和系统隐藏 MAC 时返回的 02:00:00:00:00:00 都算空。
     */
    public static boolean isEmptyWifiMAC(String mac) {
        return TextUtils.isEmpty(mac) || EMPTY_MAC.equalsIgnoreCase(mac) || "00:00:00:00:00:00".equals(mac);
    }

    /**
     * 已连接或正在连接。
     */
    public static boolean isNetAvailable(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 网络操作的守卫: 在主线程调用时抛出 NetworkOnMainThreadException。
     */
    public static void networkOnMainThreadException() {
        if (SPSystemUtil.isRunInMainThread()) {
            PLog.e("SPNetUtil: network operation on main thread");
            throw new NetworkOnMainThreadException();
        }
    }

    private static NetworkInfo activeNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
