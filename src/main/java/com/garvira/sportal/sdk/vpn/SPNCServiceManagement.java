/*
 * Starts and stops the tunnel service and reports its failures. startOrStopNC builds an
 * SPNCDataInfo from the current portal session and caller options, and startNC validates it, keeps
 * it in mNCData and starts SPNCService with a "startnc" intent. stopNC marks the service stopped
 * and stops it. Failures go through notifyNCState, which calls the dispatcher and sends a local
 * broadcast. mContext, mNCData and the static flags are shared by every method, so the add helpers
 * only work after data has been stored.
 */
package com.garvira.sportal.sdk.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.process.SPProcessUtils;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.dispatch.VpnClientDispatcher;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.service.PortalSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SPNCServiceManagement {

    /**
     * Action of the local broadcast sent by notifyNCState; the MSG_EXTRA_* keys below name its
     * extras.
     */
    public static final String ACTION_NC_STATE = "com.garvira.sportal.sdk.vpn.MSG_ACTION";

    public static final String MSG_EXTRA_STATE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE";
    public static final String MSG_EXTRA_TUN_IP = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP";
    public static final String MSG_EXTRA_ERRCODE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE";
    public static final String MSG_EXTRA_ERRMSG = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRMSG";
    public static final String MSG_EXTRA_DETAIL = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_DETAIL";

    /**
     * Values carried in MSG_EXTRA_STATE and returned by getNCState.
     */
    public static final int STATE_STOPED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_SERVICE_FAILED = 4;

    //常量设置标志,用于添加常驻后台到绕行应用列表
    private static final boolean CONSTANT_BYPASS_APPLICATION_ENABLED = true;
    /**
     * Copied into each SPNCDataInfo when startOrStopNC builds it, so a change takes effect on the
     * next start only.
     */
    public static boolean sStopNcHandshakeForNetworkErrorEnabled = false;

    public static final int REQUEST_CODE = 36010;
    public static final int ERR_NC_CONNECT = 251789313;
    public static final int ERR_NC_HANDSHAKE = 251789314;
    public static final int ERR_NC_TUN = 251789315;
    public static final int ERR_NC_START_INTENT = 251789316;
    public static final int ERR_NC_CONFIG_INVALID = 251789317;

    private static SPLog mLog = SPLog.getLogp("[NC]");
    /**
     * Last tunnel data passed to startNC or setNCData; the bypass and allowed helpers add to this
     * object and return false while it is null.
     */
    public static SPNCDataInfo mNCData = null;
    /**
     * Application context saved by startNC; stopNC and notifyNCState fall back to
     * SPApplication.appContext() when it is null.
     */
    private static Context mContext = null;

    /**
     * Starts enabled; setConstantBypassApplicationEnabled can turn the fixed bypass entries off
     * for later starts.
     */
    private static boolean sConstantBypassApplicationEnabled = CONSTANT_BYPASS_APPLICATION_ENABLED;

    private static final String TAG = "SPNCServiceManagement";

    /**
     * NC VPN 通道当前状态
     *
     * @return STATE_STOPED, STATE_CONNECTING, STATE_CONNECTED, STATE_ERROR,
     * STATE_SERVICE_FAILED
     */
    public static int getNCState() {
        return SPNCService.getTunState();
    }

    /**
     * 启动NC服务: 不提示通道建立消息，自动登录
     */
    public static void startNC(Context context) {
        // Starts the tunnel with toasts off, auto-login on, an error count of 0 and no extra
        // allowed packages.
        startOrStopNC(context, true, false, true);
    }

    public static void startOrStopNC(Context context, boolean isStart, boolean toastMsg, boolean autoLogin) {
        startOrStopNC(context, isStart, toastMsg, autoLogin, 0, null);
    }

    public static void startOrStopNC(Context context, boolean isStart, boolean toastMsg, boolean autoLogin, int errorTimes) {
        startOrStopNC(context, isStart, toastMsg, autoLogin, errorTimes, null);
    }

    public static void startOrStopNC(Context context, boolean isStart, boolean toastMsg, boolean autoLogin, int errorTimes, List<String> allowedPkgNames) {
        mLog.i("startOrStopNC: start=" + isStart + ", Time=" + SPVPNClient.getCurDeviceDate());
        if (isStart) {
            mLog.i("startOrStopNC: start NC toastMsg=" + toastMsg + ", autoLogin=" + autoLogin + ", errorTimes=" + errorTimes + ", allowedPkgNames=" + allowedPkgNames);
            // The dispatcher gets the same options that are stored in ncdata below.
            VpnClientDispatcher.setNCErrorTimes(errorTimes);
            VpnClientDispatcher.setNCToastMsg(toastMsg);
            VpnClientDispatcher.setNCAutoLogin(autoLogin);

            // Credentials, server, cipher, service list and blocking policy all come from the
            // current portal session.
            PortalSession mSession = PortalSession.instance(context);

            SPNCDataInfo ncdata = new SPNCDataInfo();
            ncdata.toastMsg = toastMsg;
            ncdata.autoLogin = autoLogin;
            ncdata.errorTimes = errorTimes;
            ncdata.ticket = mSession.me().ticket;
            ncdata.username = mSession.me().username;

            ncdata.vpn_host = PortalSession.vpnHost();
            ncdata.vpn_port = PortalSession.vpnPort();
            ncdata.smxEncryptAlgorithm = mSession.userdata().smxAlgCipher;
            ncdata.svcList.addAll(mSession.userdata().ncSvcList);

            ncdata.inetBlockingEnable = mSession.userdata().policy.inetBlockingEnable;
            ncdata.inetBlockingBlackList.addAll(mSession.userdata().policy.inetBlockingBlackList);
            ncdata.bypassPkgNames.addAll(PortalSession.bypassPkgNames);

            // The session's allowed packages come first and the caller's are appended after them;
            // duplicates are not removed.
            ncdata.allowedPkgNames.clear();
            ncdata.allowedPkgNames.addAll(PortalSession.allowedPkgNames);
            ncdata.stopNcHandshakeForNetworkErrorEnabled = sStopNcHandshakeForNetworkErrorEnabled;
            //增加调用方传递的允许应用名单
            if (allowedPkgNames != null && allowedPkgNames.size() > 0) {
                ncdata.allowedPkgNames.addAll(allowedPkgNames);
            }

            // Only the ip of each bypass address is kept.
            if (PortalSession.bypassAddresses != null) {
                for (SPInetAddress spInetAddress : PortalSession.bypassAddresses) {
                    ncdata.bypassIPs.add(spInetAddress.ip);
                }
            }
            startNC(context, ncdata);
        } else {
            mLog.i("NCServiceManagement.startOrStopNC: stop NC");
            stopNC(context);
        }
    }

    /**
     * 返回以前调用NC startNC方法时保存的Context
     *
     * @return mContext
     */
    public static Context getInstanceContext() {
        return mContext;
    }

    /**
     * 启动NC服务
     *
     */
    public static void startNC(Context context, SPNCDataInfo ncData) {
        // The context is saved before validation so that a failure can still be broadcast through
        // notifyNCState.
        if (context != null)
            mContext = context.getApplicationContext();
        String logMsg = getAdditionalLogInfo();
        mLog.i("NCServiceManagement.startNC: Ready to start NC for %s", logMsg);

        // Missing data, an empty service list or a null context is reported as
        // STATE_SERVICE_FAILED with ERR_NC_CONFIG_INVALID, and nothing is started.
        if (ncData == null || ncData.svcList.size() <= 0 || context == null) {
            String msg = "Invalid ncdata=" + ncData + ", context=" + context;
            mLog.w("NCServiceManagement.startNC: " + msg);
            notifyNCServiceFailed(ERR_NC_CONFIG_INVALID, msg);
            return;
        }
        if (mNCData != ncData && ncData != null)
            mNCData = ncData;

        // For this package prefix or OEM build the stored data is forced to zero errors with
        // toasts on, overriding what the caller passed.
        if (mContext.getPackageName().startsWith("com.welvobex.") || SPOEM.isOEM_MPolicyZJ()) {
            mNCData.errorTimes = 0;
            mNCData.toastMsg = true;
        }
        mLog.v("NCServiceManagement.startNC: ncdata=%s", ncData.toString());

        // DNS gateway mode is switched on by the data flag, a host suffix, an OEM build or a
        // package prefix; this method only ever sets it to true, never back to false.
        if (ncData.dnsGateway
                || mNCData.vpn_host.endsWith(".bankcomm.com")
                || SPOEM.isOEM_Bankcomm()
                || mContext.getPackageName().startsWith("com.bankcomm.")) {
            mLog.i("NCServiceManagement.startNC: set SPNCService.DNS_GATEWAY true");
            SPNCService.DNS_GATEWAY = true;
        }

        Intent vpnIntent = new Intent(mContext, SPNCService.class);
        // On this OEM build the intent carries no ncdata extra.
        if (!SPOEM.isOEM_Sinopec())
            vpnIntent.putExtra("ncdata", mNCData);
        vpnIntent.setAction("startnc");
        //为vpn绕行列表添加后台应用
        addConstantBypassPkgNames();
        try {
            mLog.d("startNC: start SPNCService intent=%s", vpnIntent.toUri(0));
            // The service is started with the caller's context, not with the saved application
            // context.
            context.startService(vpnIntent);
        } catch (IllegalStateException e) {
            mLog.e("NCServiceManagement.startNC: IllegalStateException intent=%s", vpnIntent.toUri(0), e);
            notifyNCServiceFailedForIntent("intent=" + vpnIntent.toUri(0) + ", IllegalStateException=" + e.toString());
        } catch (Throwable e) {
            mLog.e("NCServiceManagement.startNC: error intent=%s", vpnIntent.toUri(0), e);
            notifyNCServiceFailedForIntent("intent=" + vpnIntent.toUri(0) + ", error=" + e.toString());
        }
    }

    /**
     * 手动停止NC服务
     *
     */
    public static void stopNC(Context context) {
        // Falls back to the saved context, then the application context, and returns without
        // notice if neither exists.
        if (context == null)
            context = mContext;
        if (context == null)
            context = SPApplication.appContext();
        if (context == null)
            return;

        String logMsg = getAdditionalLogInfo();
        mLog.w("NCServiceManagement.stopNC: stop SPNCService for %s", logMsg);
        // Marks the service as not running and records a manual-stop status with code 0 before
        // asking the system to stop it.
        SPNCService.setRunning(false);
        SPNCService.setError(0, "Stopped manually", "SPNCService is stopped by outside");
        context.stopService(new Intent(context, SPNCService.class));
    }


    /**
     * 添加常驻禁止的后台应用到绕行应用名单
     */
    public static void addConstantBypassPkgNames() {
        // Returns early when disabled; otherwise each name is added to both the client bypass list
        // and mNCData.
        if (!isConstantBypassApplicationEnabled()) {
            PLog.i("addConstantBypassPkgNames: return for disabled.");
            return;
        }
        List<String> mPackageNames = getConstantBypassPkgNames();
        if (mPackageNames == null || mPackageNames.isEmpty())
            return;

        PLog.i("addConstantBypassPkgNames: " + Arrays.toString(mPackageNames.toArray()));

        for (String packageName : mPackageNames) {
            SPVPNClient.addBypassPackageName(packageName);
            SPNCServiceManagement.addNCDataBypassPkgName(packageName);
        }
    }

    /**
     * 添加绕行应用包名单列表
     */
    public static boolean addNCDataBypassPkgName(String pkgName) {
        if (mNCData == null)
            return false;

        if (mNCData.bypassPkgNames == null) {
            mNCData.bypassPkgNames = new ArrayList<>();
        }

        // A null list is first replaced with an empty one; ArrayList.add accepts duplicates and
        // returns true, so a repeated name is appended again.
        return mNCData.bypassPkgNames.add(pkgName);
    }

    /**
     * 添加允许应用包名单列表
     */
    public static boolean addNCDataAllowedPkgName(String pkgName) {
        if (mNCData == null)
            return false;

        if (mNCData.allowedPkgNames == null) {
            mNCData.allowedPkgNames = new ArrayList<>();
        }

        // Same rules as addNCDataBypassPkgName, applied to the allowed list.
        return mNCData.allowedPkgNames.add(pkgName);
    }

    /**
     * 获取常驻禁止的后台应用
     */
    private static List<String> getConstantBypassPkgNames() {
        // Builds a new list on each call holding the same two fixed system messaging packages.
        List<String> mPackageNames = new ArrayList<>();
        mPackageNames.add("com.android.sms");
        mPackageNames.add("com.android.mms");
        PLog.i("getConstantBypassPkgNames: " + Arrays.toString(mPackageNames.toArray()));
        return mPackageNames;
    }

    public static boolean isConstantBypassApplicationEnabled() {
        return sConstantBypassApplicationEnabled;
    }

    public static void setConstantBypassApplicationEnabled(boolean enabled) {
        PLog.i("setConstantBypassApplicationEnabled: " + enabled);
        sConstantBypassApplicationEnabled = enabled;
    }

    /**
     * 更新sStopNcHandshakeForNetworkErrorEnabled
     */
    public static void setStopNcHandshakeForNetworkErrorEnabled(boolean stopHandshake) {
        PLog.i("setStopNcHandshakeForNetworkErrorEnabled: " + stopHandshake);
        sStopNcHandshakeForNetworkErrorEnabled = stopHandshake;
    }

    /**
     * 更新或还原NC VPN 隧道连接数据
     *
     * @param data Null to reset
     */
    public static void setNCData(SPNCDataInfo data) {
        // Passing null clears the data, after which the add helpers return false until startNC or
        // setNCData stores new data.
        PLog.d("setNCData: ncData=%s", (data != null ? data.toString() : "null"));
        mNCData = data;
    }

    public static SPNCDataInfo getNCData() {
        return mNCData;
    }


    /**
     * 进程线程信息及当前设备时间，用于日志
     */
    public static String getAdditionalLogInfo() {
        String curTime = SPVPNClient.getCurDeviceDate();
        // Yields the process and thread text followed by ", currentTime=" and the device date
        // string.
        String additionalLogInfo = SPProcessUtils.getProcessThreadInfo() +
                ", currentTime=" + curTime;
        return additionalLogInfo;
    }

    public static void notifyNCServiceFailedForIntent(String detail) {
        notifyNCServiceFailed(ERR_NC_START_INTENT, detail);
    }

    public static void notifyNCServiceFailed(int errcode, String detail) {
        // The message text is looked up from the error code, so callers only supply the detail.
        String errmsg = GatewayErrorText.getErrMsg(errcode);
        notifyNCServiceFailed(errcode, errmsg, detail);
    }

    public static void notifyNCServiceFailed(int errcode, String errmsg, String detail) {
        notifyNCState(STATE_SERVICE_FAILED, errcode, errmsg, detail);
    }

    public static void notifyNCState(int state, int errcode, String errmsg, String detail) {
        // If no context was ever saved, the application context is tried; if there is none,
        // neither the dispatcher nor the broadcast is notified.
        if (mContext == null)
            mContext = SPApplication.appContext();
        if (mContext == null) {
            Log.w(TAG, "notifyNCState: mContext == null");
            return;
        }
        mLog.i("notifyNCState: state=" + state + ", errcode=" + errcode + ", errmsg=" + errmsg);

        // Dispatcher listeners are called first, then the same state goes out as a local
        // broadcast; MSG_EXTRA_TUN_IP is not set here.
        VpnClientDispatcher.notifyVpnTunnelChanged(state, errcode, errmsg, detail);

        Bundle bundle = new Bundle();
        bundle.putInt(MSG_EXTRA_STATE, state);
        bundle.putInt(MSG_EXTRA_ERRCODE, errcode);
        bundle.putString(MSG_EXTRA_ERRMSG, errmsg);
        bundle.putString(MSG_EXTRA_DETAIL, detail);
        SPIntentUtil.sendLocalBroadcast(mContext, ACTION_NC_STATE, bundle);
    }

}
