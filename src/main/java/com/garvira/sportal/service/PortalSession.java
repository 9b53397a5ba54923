package com.garvira.sportal.service;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPPrefUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 进程内唯一的 VPN 会话：网关地址、登录用户、用户数据和门户信息。
 * 网关地址是静态的；除非 disablePersist，它还保存在 VPN 偏好里，进程重启后第一次取实例时恢复。
 */
public class PortalSession {
    private static final String PREF_VPN_HOST = "portal_session_vpn_host";
    private static final String PREF_VPN_PORT = "portal_session_vpn_port";
    private static final String PREF_VPN_SNI = "portal_session_vpn_sni";

    private static PortalSession sInstance;

    private static String sVpnHost = "";
    private static int sVpnPort = 443;
    private static String sVpnSNI = "";
    private static String sHaFloatHost = "";
    private static int sHaFloatPort = 0;

    /** 为 true 时不保存网关地址(SDK 登录时设置) */
    public static boolean disablePersist = false;
    public static final AtomicBoolean hookDisabled = new AtomicBoolean(false);
    public static final SPProxyServerOption proxyServerOption = new SPProxyServerOption().initialize();
    public static final List<String> allowedPkgNames = new ArrayList<>();
    public static final List<String> bypassPkgNames = new ArrayList<>();
    public static final List<SPInetAddress> bypassAddresses = new ArrayList<>();

    public String username = "";
    public String password = "";
    public SPAuthServerInfo authsvr = new SPAuthServerInfo();
    public SPPortalInfo portalInfo = null;
    public GatewayReq loginBrokerReq = null;

    private SPUserInfo mUser = new SPUserInfo();
    private SPUserDataInfo mUserdata = new SPUserDataInfo();
    private boolean mLogin = false;
    private long mLoginTime = 0;

    private PortalSession() {
    }

    /**
     * ctx 可以为 null。
     */
    public static synchronized PortalSession instance(Context ctx) {
        if (sInstance == null) {
            sInstance = new PortalSession();
            restoreVpnAddress(ctx != null ? ctx.getApplicationContext() : SPApplication.appContext());
        }
        return sInstance;
    }

    public static String vpnHost() {
        return sVpnHost;
    }

    public static int vpnPort() {
        return sVpnPort;
    }

    public static String vpnSNI() {
        return sVpnSNI;
    }

    public static String vpnHAFloatHost() {
        return sHaFloatHost;
    }

    public static int vpnHAFloatPort() {
        return sHaFloatPort;
    }

    public static void setVpnAddress(String host, int port, String sni) {
        setVpnAddress(host, port, sni, false, false);
    }

    /**
     * applyToProxy 为 true 时同时把地址交给本地代理(session_set_vpn)，ipFixed 表示只解析一次域名。
     */
    public static void setVpnAddress(String host, int port, String sni, boolean applyToProxy, boolean ipFixed) {
        sVpnHost = SPStringUtil.opt(host);
        sVpnPort = port;
        sVpnSNI = SPStringUtil.opt(sni);
        PLog.d("PortalSession.setVpnAddress: %s:%d, sni=%s", sVpnHost, sVpnPort, sVpnSNI);
        if (applyToProxy) {
            SPLibBridge.setVpnAddress(sVpnHost, sVpnPort, sVpnSNI, ipFixed);
        }
        persistVpnAddress();
    }

    /**
     * 切换到高可用线路：地址和端口改变，SNI 不变。
     */
    public static void setHaVpnAddress(String host, int port) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        sVpnHost = host;
        sVpnPort = port;
        persistVpnAddress();
    }

    /**
     * 记下切换到负载最低线路之前的(浮动)地址。
     */
    public static void setHaFloatPort(String host, int port) {
        sHaFloatHost = SPStringUtil.opt(host);
        sHaFloatPort = port;
    }

    private static void persistVpnAddress() {
        Context ctx = SPApplication.appContext();
        if (disablePersist || ctx == null) {
            return;
        }
        SPPrefUtil.setVpnPrefString(ctx, PREF_VPN_HOST, sVpnHost);
        SPPrefUtil.setVpnPrefString(ctx, PREF_VPN_PORT, String.valueOf(sVpnPort));
        SPPrefUtil.setVpnPrefString(ctx, PREF_VPN_SNI, sVpnSNI);
    }

    private static void restoreVpnAddress(Context ctx) {
        if (disablePersist || ctx == null || !TextUtils.isEmpty(sVpnHost)) {
            return;
        }
        String host = SPPrefUtil.getVpnPrefString(ctx, PREF_VPN_HOST, "");
        if (!TextUtils.isEmpty(host)) {
            sVpnHost = host;
            sVpnPort = SPStringUtil.parseInt(SPPrefUtil.getVpnPrefString(ctx, PREF_VPN_PORT, "443"));
            sVpnSNI = SPPrefUtil.getVpnPrefString(ctx, PREF_VPN_SNI, host);
        }
    }

    /**
     * 当前用户，未登录时是一个空用户(从不为 null)。
     */
    public SPUserInfo me() {
        return mUser;
    }

    public boolean isLogin() {
        return mLogin;
    }

    /**
     * 用户数据，未登录时为空数据(从不为 null)。
     */
    public SPUserDataInfo userdata() {
        return mUserdata;
    }

    /**
     * 未登录时返回 null。
     */
    public SPOnlineInfo onlineInfo() {
        if (!mLogin) {
            return null;
        }
        SPOnlineInfo info = new SPOnlineInfo();
        info.username = mUser.username;
        info.vpnHost = sVpnHost;
        info.vpnPort = sVpnPort;
        info.loginTime = mLoginTime;
        return info;
    }

    /**
     * user 为 null 时注销：清空用户和用户数据。extras 是登录附加参数，会话不保留它。
     */
    public synchronized void setLogin(SPUserInfo user, SPLiteBundle extras) {
        if (user == null) {
            mUser = new SPUserInfo();
            mUserdata = new SPUserDataInfo();
            mLogin = false;
            mLoginTime = 0;
        } else {
            mUser = user;
            mLogin = true;
            mLoginTime = System.currentTimeMillis();
        }
        PLog.i("PortalSession.setLogin: login=%b, username=%s", mLogin, mUser.username);
    }

    public void setUserdata(SPUserDataInfo d) {
        mUserdata = (d != null) ? d : new SPUserDataInfo();
    }
}
