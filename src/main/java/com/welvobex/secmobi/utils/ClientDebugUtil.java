/*
 * Switches the native log level between a local developer debug mode and the level set by the
 * server. The debug-mode flag is stored through VpnClientUtil. When it is on, SPLog is set to
 * "all" and server control is turned off via SPLibBridge. When it is off, the server level name is
 * reapplied and server control is turned back on. init should run at startup so a saved debug mode
 * takes effect before logging begins.
 */
package com.welvobex.secmobi.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garvira.comm.SPLog;
import com.garvira.sportal.jni.SPLibBridge;

/**
 * 客户端开发者调试模式管理工具类
 * 客户端提供开发者调试模式设置，开启后日志输出等级为ALL，不再由服务器控制日志等级；
 * 关闭后恢复为服务器控制的日志等级。
 */
public class ClientDebugUtil {

    private static final String TAG = "ClientDebugUtil";

    public static void init(Context context) {
        Log.w(TAG, "init: SPLog.level is " + SPLog.level);

        // Only the enabled case acts here. With debug mode off, the current SPLog.level is left
        // unchanged.
        if (isDeveloperDebugMode(context)) {
            Log.w(TAG, "init: init as pref developer debug mode.");
            setSPLogLevelFromDebugMode(true);
        }
    }

    public static String getServerLogLevelName() {
        String levelName = SPLibBridge.getServerLogLevelName();
        // An empty name from the bridge falls back to getDefaultLogLevelName, so callers get
        // "info" rather than "".
        if (TextUtils.isEmpty(levelName)) {
            levelName = getDefaultLogLevelName();
            Log.w(TAG,"getServerLogLevelName: DefaultLogLevel=" + levelName);
        }
        return levelName;
    }

    public static void setServerLogLevelEnabled(boolean enabled) {
        Log.w(TAG, "setServerLogLevelEnabled: " + enabled);
        SPLibBridge.setServerLogLevelEnabled(enabled);
    }

    public static boolean isDeveloperDebugMode(Context context) {
        return VpnClientUtil.getDeveloperDebugModeEnabled(context);
    }

    /**
     * 设置开发者调试模式：true--设置为最高日志输出；false--服务器控制日志输出
     */
    public static void setLocalDeveloperDebugMode(Context context, boolean debugModeEnabled) {
        Log.w(TAG, "setLocalDeveloperDebugMode: debugModeEnabled=" + debugModeEnabled);
        // The flag is saved before the level changes, so the next init restores the same mode.
        VpnClientUtil.setDeveloperDebugModeEnabled(context, debugModeEnabled);
        if (debugModeEnabled) {
            applySPLogLevelFromDebugMode();
        } else {
            restoreSPLogLevelFromServer();
        }
    }

    public static void setSPLogLevelFromDebugMode(boolean developerDebugModeEnabled) {
        String levelName = developerDebugModeEnabled ? "all" : getServerLogLevelName();
        Log.w(TAG, "setSPLogLevelFromDebugMode: " + developerDebugModeEnabled + ", levelName=" + levelName);
        SPLog.setLevelByName(levelName);
        // Server control is disabled for both values of the argument. Only
        // restoreSPLogLevelFromServer turns it back on.
        setServerLogLevelEnabled(false);
    }

    /**
     * 开启日志输出打印所有等级
     */
    public static void applySPLogLevelFromDebugMode() {
        setSPLogLevelFromDebugMode(true);
    }

    /**
     * 根据服务器控制日志等级
     */
    public static void restoreSPLogLevelFromServer() {
        String levelName = getServerLogLevelName();
        Log.w(TAG, "restoreSPLogLevelFromServer: server levelName=" + levelName);
        SPLog.setLevelByName(levelName);
        setServerLogLevelEnabled(true);
    }

    public static String getDefaultLogLevelName() {
        return "info";
    }

}
