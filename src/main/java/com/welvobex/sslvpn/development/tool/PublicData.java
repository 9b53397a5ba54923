package com.welvobex.sslvpn.development.tool;

import com.welvobex.secmobi.model.AppLauncher;
import com.welvobex.secmobi.model.LocalAppItem;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.UserDataResponse;

import java.util.List;
import java.util.Map;

/**
 * 一次登录会话内各界面共用的数据。
 */
public class PublicData {
    public static UserData userData;
    public static UserDataResponse userDataRsp;
    public static GetPortal portal;
    public static LoginInfo trustLoginInfo;

    // 需要重新获取用户数据(资源列表)
    public static boolean isNeedRefresh = true;
    public static boolean needReloadLocalApp;

    // 应用商店安装、卸载、快捷启动、更新的包名缓存
    public static List<String> installCacheList;
    public static List<String> unInstallCacheList;
    public static List<String> quickLanuchCacheList;
    public static List<String> updateCacheList;

    public static List<LocalAppItem> appItemList;
    public static List<AppLauncher> appLauncherList;
    public static Map<String, String> appSourceDirMap;

    public static String ssoInjectScript;
    // 密码过期天数与提前提示天数
    public static int pass_expire_day;
    public static int pass_expire_warning;

    private PublicData() {
    }

    /**
     * 注销时清除本次会话的数据。
     */
    public static void clearDatas() {
        userData = null;
        userDataRsp = null;
        portal = null;
        trustLoginInfo = null;
        isNeedRefresh = true;
        needReloadLocalApp = false;
        installCacheList = null;
        unInstallCacheList = null;
        quickLanuchCacheList = null;
        updateCacheList = null;
        appItemList = null;
        appLauncherList = null;
        appSourceDirMap = null;
        ssoInjectScript = null;
        pass_expire_day = 0;
        pass_expire_warning = 0;
    }
}
