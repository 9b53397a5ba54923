/*
 * Static entry point for an Android VPN client SDK that lets an app log in to a gateway, keep and
 * end the session, and start or stop the tunnel, mostly by forwarding calls to gateway,
 * native-library, tunnel-service and dispatcher classes. A login call creates an SPAuthSDKTask and
 * keeps it in the shared mAuthTask reference. A later login call with no host or port reuses that
 * task to send a verification code, so a multi-step login must run in that order. Logout aborts
 * the task, can stop the tunnel, sends a sac_logout request with the session ticket and then
 * clears the PortalSession login. Shared static state includes mAuthTask, sLoginAuthComplete,
 * noCacheLogoutFlag and the static lists and options on PortalSession, so all callers see the same
 * values.
 */
package com.garvira.sportal.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.compat.SPCompatUtil;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.PwdUtils;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPUriUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.dispatch.ILoginCallback;
import com.garvira.sportal.dispatch.VpnClientDispatcher;
import com.garvira.sportal.dispatch.VpnConnectCallback;
import com.garvira.sportal.dispatch.VpnEstablishCallback;
import com.garvira.sportal.dispatch.VpnSessionCallback;
import com.garvira.sportal.dispatch.VpnTunnelCallback;
import com.garvira.sportal.entry.SPHaLineInfo;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPPasswordPolicy;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.LibSecurePortal;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.auth.GetCustomErrorATSDK;
import com.garvira.sportal.sdk.auth.SPAuthSDKTask;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * All members are static, so every caller works on the same auth task, flags and PortalSession
 * data.
 */
public class SPVPNClient {
    private static final String TAG = "SPVPNClient";
    /**
     * Local broadcast action that registVPNTunnelStateReceiver subscribes a receiver to; the extra
     * keys and state values below share its prefix.
     */
    public final static String ACTION_NC_TUNNEL_STATE = "com.garvira.sportal.sdk.vpn.MSG_ACTION";
    public final static String EXTRA_KEY_NC_TUNNEL_STATE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE";
    public final static String EXTRA_KEY_NC_TUNNEL_ERRCODE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE";
    public final static String EXTRA_KEY_NC_TUNNEL_ERRMSG = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRMSG";
    public final static String EXTRA_KEY_NC_TUNNEL_IP = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP";
    public final static String EXTRA_KEY_NC_TUNNEL_DETAIL = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_DETAIL";
    public final static int NC_TUNNEL_STATE_STOPED = 0;
    public final static int NC_TUNNEL_STATE_CONNECTING = 1;
    public final static int NC_TUNNEL_STATE_CONNECTED = 2;
    public final static int NC_TUNNEL_STATE_ERROR = 3;
    public final static int NC_TUNNEL_STATE_SERVICE_FAILED = 4;
    /**
     * Local broadcast action that registSessionStateReceiver subscribes a receiver to.
     */
    public final static String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";
    /**
     * Values passed as msgid to OnVPNLoginCallback. This class reports MSGID_LOGIN_FAIL for an
     * unavailable network, an overlapping login, a missing login task and an empty local ticket in
     * autoLogin.
     */
    public final static int MSGID_LOGIN_FAIL = 256;
    public final static int MSGID_LOGIN_SUCC = 0;
    public final static int MSGID_LOGIN_NEED_PHONE_NUM = 17;
    public final static int MSGID_LOGIN_NEED_EMAIL_ADDR = 18;
    public final static int MSGID_LOGIN_NEED_VCCODE_SMS = 33;
    public final static int MSGID_LOGIN_NEED_VCCODE_EMAIL = 34;
    public final static int MSGID_LOGIN_NEED_VCCODE_TOKEN = 35;
    public final static int MSGID_LOGIN_NEED_SECID_TOKEN = 36;
    public static final int MSGID_LOGIN_NEED_CHANGE_PASSWORD = 37;
    public final static int MSGID_PARAMS_INVALID = 257;

    public final static String MSG_TEXT_SESSION_AUTH_INFO_INVALID = "会话认证信息无效，请先调用登录接口，连接服务器成功之后重试";
    public final static String MSG_TEXT_PARAMS_INVALID = "参数无效";

    /**
     * Appended to the app's package name to form the SharedPreferences file that saveLoginInfo
     * writes, noCacheLogout reads and doLogout opens.
     */
    private static final String PARAM_NO_CACHE_LOG = ".noCacheLoginInfo";
    /**
     * Holds the current or most recent login task. login checks isPending on it to refuse
     * overlapping logins, aborts it before replacing it, and keeps it after completion so a second
     * login call can send a verification code through the same task.
     */
    private static AtomicReference<SPAuthSDKTask> mAuthTask = new AtomicReference<SPAuthSDKTask>(null);

    /**
     * Keys of the Properties given to login. login reads vpn_host, vpn_port, oem_name,
     * auth_username, vcode_target and verify_code itself; the whole set is also passed to vpnAuth
     * and to the proxy options.
     */
    public static final String PARAM_VPN_HOST = "vpn_host",
            PARAM_VPN_PORT = "vpn_port",
            PARAM_AUTH_SERVER = "auth_server",
            PARAM_AUTH_USERNAME = "auth_username",
            PARAM_AUTH_PASSWORD = "auth_password",
            PARAM_SDCARD_PIN = "sdcard_pin",
            PARAM_MOBILE = "mobile",
            PARAM_CERT_ORIGINAL = "extra_auth_cert_original",
            PARAM_CERT_BASE64 = "extra_auth_cert_base64",
            PARAM_CERT_TYPE = "extra_auth_cert_type",
            PARAM_CERT_SIGN = "extra_auth_cert_sign",
            PARAM_TOKEN = "token",
            PARAM_EXTRA_CERT = "extra_cert",
            PARAM_EXTRA_PLAIN = "extra_plain",
            PARAM_EXTRA_RANDOM = "extra_random",
            PARAM_EXTRA_SIGN = "extra_sign",
            PARAM_VCODE_TARGET = "vcode_target",
            PARAM_VERIFY_CODE = "verify_code",
            PARAM_PROXY_AUTHEN_ENABLE = "proxy_authen_enable",
            PARAM_PROXY_AUTHEN_USER = "proxy_authen_user",
            PARAM_PROXY_AUTHEN_PASS = "proxy_authen_pass",
            PARAM_PROXY_NO_BYPASS = "proxy_no_bypass",
            PARAM_PROXY_NO_HTTP = "proxy_no_http",
            PARAM_PROXY_NO_SOCKS4 = "proxy_no_socks4",
            PARAM_PROXY_NO_SOCKS5 = "proxy_no_socks5",
            PARAM_FORCE_LOGIN = "force_login",
            PARAM_OEM_NAME = "oem_name",
            NULL_TICKET = "0000000000000000000000000000000000000000000000000000000000000000";

    /**
     * msgid is 0 on success; other values may be one of the MSGID_ constants or a code taken from
     * a gateway reply.
     */
    public interface OnVPNLoginCallback {
        //mesgid: 0:login success, >0:error message
        void onVPNLoginMessage(int msgid, String message);
    }

    /**
     * Passes the JSON parameter string straight to the native loader.
     */
    public static void loadNativeLibrary(String jsonparam) {
        LibSecurePortal.systemLoadLibrary(jsonparam);
    }

    /**
     * Hands the context to SPApplication; many methods below read SPApplication.appContext() and
     * do nothing, or return null, while it is unset.
     */
    public static void init(Context context) {
        SPApplication.init(context);
    }

    /**
     * When true, saveLoginInfo stores host, port and ticket in the package-named preferences file,
     * and noCacheLogout later reads them back.
     */
    public static boolean noCacheLogoutFlag = false;
    public static boolean loadBalanceStatue = false;

    /**
     * Starts a login or continues one. With a usable host and port it begins a new auth task,
     * logging out first when a finished login exists. Without them it sends a verification code
     * through the existing task. Results always arrive through callback, and on the logout-first
     * path they arrive only after the gateway answers the logout.
     */
    public static void login(final Context context, final Properties param, final OnVPNLoginCallback callback) {
        PLog.i("SPVPNClient.login"
                + " current login time = " + SPVPNClient.getCurDeviceDate()
                + "   jar version = " + SPVPNClient.getJarVersion());
        // The network check runs only when check_network is exactly "true"; any other value or a
        // missing key skips it.
        boolean needCheckNetwork = needCheckNetwork(param);
        if (needCheckNetwork && !SPNetUtil.isNetAvailable(context)) {
            PLog.w("SPVPNClient.login: Net is not available");
            // Error id whose text comes from GatewayErrorText and is formatted with its code
            // before it reaches the callback.
            int errId = 536870911;
            String errMsg = GatewayErrorText.getErrMsg(errId);
            errMsg = GatewayErrorText.formatErrMsg(errId, errMsg, true);
            if (callback != null) {
                callback.onVPNLoginMessage(MSGID_LOGIN_FAIL, errMsg);
            }
            return;
        }

        // For one particular host package, the app's own package is added to the allowed-package
        // list before login.
        if ("com.mobile.boe".equals(context.getPackageName())) {
             addAllowedPackageName(context.getPackageName());
        }

        // Overlapping logins are refused with MSGID_LOGIN_FAIL, and the running task is left
        // alone; a callback of null gets no message.
        if (mAuthTask.get() != null && mAuthTask.get().isPending()) {
            if (callback != null) {
                PLog.i("SPVPNClient.login() repeated");
                callback.onVPNLoginMessage(MSGID_LOGIN_FAIL, "[0F000009]另一个登录流程正在进行中");
            }
            PLog.w("SPVPNClient.login: return for repeated request.");
            flushLog();
            return;
        }

        // The lifecycle hook is installed only when none is set, so a hook placed earlier by other
        // code is kept; this one flushes the log.
        SPApplication.ensureInit(context);
        if (SPAppLifecycleHandler.activedHook == null) {
            SPAppLifecycleHandler.activedHook = new Runnable(){
                @Override
                public void run() {
                    SPVPNTool.setLogFlush();
                }
            };
        }

        // vpn_port defaults to 443. A URL in vpn_host gives its bare host name, and its port is
        // used only when vpn_port is absent or below 1. Example: a vpn_host with a scheme and port
        // 8443 and no vpn_port key yields that host and port 8443; with vpn_port set to 443 the
        // port stays 443.
        String vpn_host = param.getProperty(PARAM_VPN_HOST, "");
        int vpn_port = SPStringUtil.propOptInt(param, PARAM_VPN_PORT, 443);
        //vpn_host may has protocol prefix and port
        URL url = SPUriUtil.parseURL(vpn_host);
        if (url != null) {
            if (!TextUtils.isEmpty(url.getHost())) {
                vpn_host = url.getHost();
            }
            if ((vpn_port < 1 || param.getProperty(PARAM_VPN_PORT) == null) && url.getPort() > 0) {
                vpn_port = url.getPort();
            }
        }
        final int finalVpn_port = vpn_port;
        final String finalVpn_host = SPStringUtil.opt(vpn_host);

        // When custom_error is "true", a GetCustomErrorATSDK task is started for the same host and
        // port; login does not wait for it, and its callback only logs.
        if (param != null && "true".equals(param.getProperty("custom_error"))) {
            PLog.w("SPVPNClient.login: param field custom_error is true, ti execute GetCustomErrorATSDK.");
            GetCustomErrorATSDK getCustomErrorATSDK = new GetCustomErrorATSDK(new GetCustomErrorATSDK.IGetCustomErrorAT() {
                @Override
                public void callback() {
                    PLog.w("SPVPNClient.login.GetCustomErrorATSDK.callback: Complete.");
                }
            }, context.getApplicationContext());
            getCustomErrorATSDK.execute(finalVpn_host, String.valueOf(finalVpn_port));
        }
        // An explicit oem_name wins; otherwise two checks on the host's domain can choose a
        // built-in OEM name, and if neither matches the current OEM name is left unchanged.
        String oem_name = SPStringUtil.opt(param.getProperty(PARAM_OEM_NAME, ""));
        if (oem_name.length() > 0) {
            SPApplication.setOEMName(oem_name);
        } else if (finalVpn_host.endsWith(".bankcomm.com")) {
            SPApplication.setOEMName("bankcomm");
        } else if (finalVpn_host.indexOf(".sinopec.com") != -1) {
            SPApplication.setOEMName("sinopec");
        }
        PortalSession.disablePersist = true;

        // Host and port present means a first-step login; otherwise this call is the
        // verification-code step of a login already in progress.
        if (finalVpn_host.length() > 0 && finalVpn_port > 0) {
            // hook_disable accepts "true" or "yes" in any case. It only ever sets the flag, so a
            // later login without the key does not clear it.
            if ("true".equalsIgnoreCase(param.getProperty("hook_disable", ""))
                    || "yes".equalsIgnoreCase(param.getProperty("hook_disable", ""))) {
                PortalSession.hookDisabled.set(true);
            }
            // Proxy options are initialized and then filled from param, in that order, before the
            // auth task reads them.
            PortalSession.proxyServerOption.initialize();
            PortalSession.proxyServerOption.fromProperties(param);
            // A logout first happens only when a previous login finished and either no
            // extra_access_token is given or the OEM check matches.
            boolean logoutFirst = TextUtils.isEmpty(param.getProperty("extra_access_token", "")) || SPOEM.isOEM_lx_taizhou();
            boolean isAuthComple = isLoginAuthComplete();
            PLog.i("SPVPNClient.login: isAuthComplete=" + isAuthComple + ", logoutFirst=" + logoutFirst);
            if (isAuthComple && logoutFirst) {
                PLog.i("SPVPNClient.logoutin start3 pid is:" + android.os.Process.myPid());
                PLog.i("SPVPNClient.login: To logout and then login.");
                // The new task is created inside the logout reply, so the old session's sac_logout
                // goes out before the new auth starts; the login flag is cleared first so a repeat
                // call does not log out again.
                logout(new GatewayBroker.BrokerCallback() {
                    @Override
                    public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
                        int pid = android.os.Process.myPid();
                        PLog.i("SPVPNClient.logout success rsp() msgrsp:" + msgrsp.toString() + "; pid:" + pid);
                        SPVPNTool.setLogFlush();
                        if(mAuthTask.get() != null){
                            mAuthTask.get().abort();
                        }
                        setLoginAuthComplete(false);
                        PLog.i("SPVPNClient.logoutin() param:" + SPVPNClient.toPwdStarsStr(param) + "; pid:" + pid);
                        SPVPNTool.setLogFlush();
                        mAuthTask.set(new SPAuthSDKTask(context, callback));
                        mAuthTask.get().vpnAuth(finalVpn_host, finalVpn_port, param);
                        flushLog();
                    }
                });
                PLog.i("SPVPNClient.login: return, please waiting logout result and then login");
                flushLog();
                return;
            }
            // Any previous task is aborted, even one that has finished, before it is replaced.
            if (mAuthTask.get() != null) {
                PLog.w("SPVPNClient.login: abort current mAuthTask=" + mAuthTask.get());
                mAuthTask.get().abort();
            }
            PLog.i("SPVPNClient.login() param:" + SPVPNClient.toPwdStarsStr(param));
            mAuthTask.set(new SPAuthSDKTask(context, callback));
            mAuthTask.get().vpnAuth(finalVpn_host, finalVpn_port, param);
        } else {
            // Second step: the existing task gets the new callback and the code from
            // auth_username, vcode_target and verify_code. With no task, the fixed invalid-session
            // message is returned.
            if (mAuthTask.get() == null) {
                PLog.i("SPVPNClient.login: callback login failed 02000404 for mAuthTask is null");
                callback.onVPNLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL,
                        "[02000404]无效的登录会话");
            } else {
                PLog.i("SPVPNClient.login: secondary auth param=" + toPwdStarsStr(param));
                mAuthTask.get().setCallback(callback);
                mAuthTask.get().vpnVerifyCode(param.getProperty(PARAM_AUTH_USERNAME),
                        param.getProperty(PARAM_VCODE_TARGET),
                        param.getProperty(PARAM_VERIFY_CODE));
            }
        }
        PLog.w("SPVPNClient.login: Final Finished!");
        flushLog();
    }

    /**
     * Default logout reply handler: clears the login-complete flag whatever the reply says.
     */
    static GatewayBroker.BrokerCallback sDefaultLogoutCB = new GatewayBroker.BrokerCallback() {
        @Override
        public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
            PLog.i("sDefaultLogoutCB.onGatewayBrokerRsp: msgrsp=" + msgrsp);
            setLoginAuthComplete(false);
        }
    };

    /**
     * closeNC chooses whether the tunnel is stopped too; the default handler clears the login
     * flag.
     */
    public static void logout(boolean closeNC) {
        PLog.i("SPVPNClient.logout: stopNC=" + closeNC);
        doLogout(closeNC, sDefaultLogoutCB);
    }

    /**
     * Always stops the tunnel; the given handler receives the gateway's logout reply.
     */
    public static void logout(GatewayBroker.BrokerCallback logoutCB) {
        PLog.i("SPVPNClient.logout: logoutCB=" + logoutCB);
        doLogout(true, logoutCB);
    }

    /**
     * Order matters: the ticket info is cleared and the auth task aborted first, then the tunnel
     * can be stopped. The sac_logout request reads the session ticket before setLogin(null, null)
     * clears the session. When the session is not logged in, logoutCB is called at once with an
     * empty reply. Without an application context, no request is sent and logoutCB is not called.
     */
    public static void doLogout(boolean closeNC, GatewayBroker.BrokerCallback logoutCB) {
        PLog.i("SPVPNClient.doLogout: stopNC=" + closeNC);
        PLog.i("SPVPNClient.logout(null):" + logoutCB);
        SPUserInfo.updateTicketInfo("");
        if (mAuthTask.get() != null) {
            PLog.i("logout(null) mAuthTask abort");
            mAuthTask.get().abort();
        }
        if (closeNC) {
            PLog.i("logout: to stop NC");
            SPNCServiceManagement.stopNC(null);
        }
        if (SPApplication.appContext() != null) {
            PLog.i("SPVPNClient.logout: logoutCB=" + logoutCB);
            PortalSession session = PortalSession.instance(SPApplication.appContext());
            if (session.isLogin()) {
                PLog.i("logout(null) send logout message");
                PLog.i("logout(null) send logout message pid:" + android.os.Process.myPid() + ";logoutCB:" + logoutCB);
                GatewayReq sacmsg = new GatewayReq("sac_logout");
                sacmsg.ticket_str = SPStringUtil.opt(session.me().ticketstr);
                GatewayBroker.request(sacmsg, PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), logoutCB);
            } else {
                PLog.i("SPVPNClient.logout: Not Login");
                if (logoutCB != null) {
                    logoutCB.onGatewayBrokerRsp(new GatewayRsp("", 0L));
                }
            }
            PLog.i("SPVPNClient.logout: clear login user data and extras.");
            session.setLogin(null, null);

            if(getNoCacheLogoutFlag()){
                SharedPreferences preferences = SPApplication.appContext().getSharedPreferences(SPApplication.appContext().getPackageName()
                        + PARAM_NO_CACHE_LOG, Context.MODE_PRIVATE);
                preferences.edit().apply();
            }
        }
        PLog.i("SPVPNClient.logout: Finished");
        flushLog();
    }

    public static void logout() {
        PLog.i("SPVPNClient.logout()");
        doLogout(true, sDefaultLogoutCB);
    }

    /**
     * Needs a logged-in session; the ticket, user name and auth server sub_id come from that
     * session. Otherwise the callback gets a fixed code and message, and no request is made.
     */
    public static void changePassword(String old, String passw1, final OnVPNLoginCallback callback) {
        PortalSession session = PortalSession.instance(SPApplication.appContext());
        if (!session.isLogin()) {
            if (callback != null) {
                callback.onVPNLoginMessage(33555460, "[02000404]请在登录成功后再修改密码");
            }
            return;
        }
        String ticketstr = SPStringUtil.opt(session.me().ticketstr);
        String username = SPStringUtil.opt(session.me().username);
        int sub_id = session.authsvr.sub_id;
        GatewayBrokerSAC.doChangePassword(PortalSession.vpnHost(), PortalSession.vpnPort(), ticketstr, username, old, passw1, sub_id, "", new SPMessageCallback() {
            @Override
            public void onMessageCallback(int msgid, String txt) {
                if (callback != null) {
                    callback.onVPNLoginMessage(msgid, txt);
                }
            }
        });
    }

    /**
     * The overloads below forward to GatewayBrokerSAC unchanged and do not check the session here.
     */
    public static void changeInitialPassword(Context context, String oldPwd, String newPwd,
                                             SPMessageCallback callback) {
        GatewayBrokerSAC.changeInitialPassword(context, oldPwd, newPwd, callback);
    }

    public static void changePassword(String username, String password, SPMessageCallback callback) {
        GatewayBrokerSAC.changePassword(username, password, callback);
    }

    public static void changePassword(String username, String password, String secid_token, SPMessageCallback callback) {
        GatewayBrokerSAC.changePassword(username, password, secid_token, callback);
    }

    public static void changePassword(String username, int sub_id, String oldPassword, String newPassword,
                                      String vcode_target, int vcode_target_type, String vcode, SPMessageCallback callback) {
        GatewayBrokerSAC.changePassword(username, sub_id, oldPassword, newPassword, vcode_target,
                vcode_target_type, vcode, callback);

    }

    /**
     * Returns null when init has not supplied an application context.
     */
    public static PortalSession getCurrentPortalSession() {
        Context context = SPApplication.appContext();
        if (context != null) {
            return PortalSession.instance(context);
        }
        PLog.w("SPVPNClient.getCurrentPortalSession: appContext is null");
        return null;
    }

    /**
     * Synchronous renew request with an empty host and port 0, so GatewayBroker decides where it
     * goes; the reply is returned as is.
     */
    public static GatewayRsp sessionRenew() {
        return GatewayBroker.request(new GatewayReq("sp_vpn_session_renew"), "", 0);
    }

    /**
     * Returns null when no application context is set.
     */
    public static SPOnlineInfo getOnlineInfo() {
        if (SPApplication.appContext() != null) {
            return PortalSession.instance(SPApplication.appContext()).onlineInfo();
        }
        return null;
    }

    /**
     * Sends sac_heartbeat with the session ticket and passes the reply's errcode and errmsg to
     * callback. When not logged in, it reports a fixed code without contacting the gateway.
     */
    public static void heartbeat(final OnVPNLoginCallback callback) {
        PortalSession session = PortalSession.instance(null);
        if (session.isLogin()) {
            GatewayReq req = new GatewayReq("sac_heartbeat");
            req.ticket_str = SPStringUtil.opt(session.me().ticketstr);
            GatewayBroker.request(req, PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), new GatewayBroker.BrokerCallback() {
                @Override
                public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
                    callback.onVPNLoginMessage(msgrsp.errcode, msgrsp.errmsg);
                }
            });
        } else {
            callback.onVPNLoginMessage(33555460, "无效会话");
        }
    }

    /**
     * True when a non-empty ticket is stored locally; the gateway is not contacted.
     */
    public static boolean isAuthOK(Context context) {
        SPApplication.ensureInit(context);
        return !TextUtils.isEmpty(SPUserInfo.getSpTicketStrInfo(context));
    }

    /**
     * Needs a stored ticket. It replaces mAuthTask with a new task whose callback logs and then
     * forwards, and starts a silent login using the digest and subId.
     */
    public static void autoLogin(Context context, final String identityCodeDigest, final int subId, final OnVPNLoginCallback callback) {
        if (!isAuthOK(context)) {
            PLog.w("SPVPNClient.autoLogin()===isAuthOK: false, just return");
            if (callback != null) {
                callback.onVPNLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL, "Auth is not OK, local ticket is empty");
            }
            return;
        }
        PLog.i("SPVPNClient.autoLogin()");
        mAuthTask.set(new SPAuthSDKTask(context, new OnVPNLoginCallback() {
            @Override
            public void onVPNLoginMessage(int msgid, String message) {
                PLog.i("autoLogin.onVPNLoginMessage: msgid=" + msgid + ", msg=" + message);
                if (callback != null) {
                    callback.onVPNLoginMessage(msgid, message);
                }
            }
        }));
        mAuthTask.get().vpnSilentLogin(identityCodeDigest, subId);
    }

    /**
     * True only when logged in and the user data lists at least one tunnel service.
     */
    public static boolean needsVPNTunnel() {
        PortalSession session = PortalSession.instance(null);
        return session.isLogin() && session.userdata().ncSvcList.size() > 0;
    }

    /**
     * Always passes true for autoLogin; the four-argument overload lets the caller choose.
     */
    public static void startVPNTunnel(final Context context, boolean useProxyChain, int errorTimes) {
        PLog.i("SPVPNClient.startVPNTunnel"
                + " current time = " + SPVPNClient.getCurDeviceDate()
                + "   jar version = " + SPVPNClient.getJarVersion());
        SPNCServiceManagement.startOrStopNC(context, true, useProxyChain, true, errorTimes);
    }

    public static void startVPNTunnel(Context context, boolean useProxyChain, boolean autoLogin, int errorTimes) {
        PLog.i("SPVPNClient.startVPNTunnel: time= " + SPVPNClient.getCurDeviceDate() + ", jar version= " + SPVPNClient.getJarVersion());
        SPNCServiceManagement.startOrStopNC(context, true, useProxyChain, autoLogin, errorTimes);
    }

    /**
     * Reuses startOrStopNC with start set to false; waitForStopped and timeOut go in the slots
     * that carry useProxyChain and errorTimes when starting.
     */
    public static void stopVPNTunnel(Context context, boolean waitForStopped, int timeOut) {
        SPNCServiceManagement.startOrStopNC(context, false, waitForStopped, true, timeOut);
    }

    /**
     * Stops without waiting; the timeout is 0.
     */
    public static void stopVPNTunnel(Context context) {
        stopVPNTunnel(context, false, 0);
    }

    /**
     * Receivers are registered through local broadcasts, so only broadcasts sent inside this app
     * reach them.
     */
    public static void registVPNTunnelStateReceiver(Context context, BroadcastReceiver receiver) {
        SPIntentUtil.registLocalReceiver(context, ACTION_NC_TUNNEL_STATE, receiver);
    }

    public static void registSessionStateReceiver(Context context, BroadcastReceiver receiver) {
        SPIntentUtil.registLocalReceiver(context, ACTION_SESSION_NOTIFY, receiver);
    }

    public static void unregistBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        SPIntentUtil.unregistLocalReceiver(context, receiver);

    }

    public static boolean isNetHooking() {
        return SPLibBridge.isNetHooking();
    }

    /**
     * HTTP proxy on the loopback address at the port the native library reports; sconnect and
     * setWebViewProxy use the same port.
     */
    public static Proxy getHttpProxy() {
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
        return proxy;
    }

    public static int getProxyPort() {
        return SPLibBridge.getProxyPort();
    }

    /**
     * Values go in as JSON strings; for example 10 and 30 give {"vpn_timeout_connect":"10",
     * "vpn_timeout_io":"30"}. Locale.ENGLISH keeps the digits ASCII.
     */
    public static void setSSLTimeout(int connect_timeout, int io_timeout) {
        SPLibBridge.exeCmd("sys_set_ssl_timeout",
                String.format(Locale.ENGLISH, "{\"vpn_timeout_connect\":\"%d\", \"vpn_timeout_io\":\"%d\"}",
                connect_timeout,
                io_timeout), null);
    }

    /**
     * Same JSON-string form as setSSLTimeout; the native result code is only logged.
     */
    public static void setVpnSocketKeepAliveParam(int keepAlive_Idle,int keepAlive_Intvl) {
        String param = String.format(Locale.ENGLISH,  "{\"socket_keepalive_idle\":\"%d\", \"socket_keepalive_intvl\":\"%d\"}",
                keepAlive_Idle,
                keepAlive_Intvl);
        PLog.i("setVpnSocketKeepAliveParam: param=%s", param);
        int ret = SPLibBridge.exeCmd("net_set_socket_keepalive_param", param, null);
        PLog.i("setVpnSocketKeepAliveParam: res=%d", ret);
    }

    /**
     * The JSON text is passed to the native side unchanged, and the result code is logged.
     */
    public static void setVpncoreErrorMessages(String error_codes) {
        PLog.i("setVpncoreErrorMessages: msgJson=%s", error_codes);
        int ret = SPLibBridge.exeCmd("sys_put_error_messages", error_codes, null);
        PLog.i("setVpncoreErrorMessages: res=%d", ret);
    }

    /**
     * An empty or null name clears the allowed list. Unlike addBypassPackageName, a name that is
     * already there is added again.
     */
    public static void addAllowedPackageName(String pkg_name) {
        PLog.i("addAllowedPackageName: pkgName=%s", pkg_name);
        if (TextUtils.isEmpty(pkg_name)) {
            PortalSession.allowedPkgNames.clear();
        } else {
            PortalSession.allowedPkgNames.add(pkg_name);
        }
    }

    /**
     * An empty or null name clears the bypass list; otherwise the name is added only if it is not
     * there yet.
     */
    public static void addBypassPackageName(String pkg_name) {
        PLog.i("addBypassPackageName: pkgName=%s", pkg_name);
        if (TextUtils.isEmpty(pkg_name)) {
            PortalSession.bypassPkgNames.clear();
        } else {
            if (!PortalSession.bypassPkgNames.contains(pkg_name)) {
                PortalSession.bypassPkgNames.add(pkg_name);
            }
        }
    }

    /**
     * An empty or null destip clears every bypass address. Otherwise the host is resolved, which
     * may do a DNS lookup, and the ports are ordered, so (9000, 8000) becomes 8000 to 9000. A
     * range whose low port is 1 or less, or whose high port is 65536 or more, is dropped. If an
     * entry with the same IP accepts the range through mergePort, nothing is added; otherwise a
     * new entry is appended. Lookup errors are swallowed, so nothing is added.
     */
    public static void addBypassAddress(final String destip, int port1, int port2) {
        PLog.i("addBypassPackageName: host=%s, fromPort=%d, toPort=%d", destip, port1, port2);
        if (TextUtils.isEmpty(destip)) {
            PortalSession.bypassAddresses.clear();
        } else {
            try {
                SPInetAddress newaddr = new SPInetAddress();
                InetAddress inetaddr = InetAddress.getByName(destip);
                newaddr.ip = inetaddr.getHostAddress();
                newaddr.port1 = Math.min(port1, port2);
                newaddr.port2 = Math.max(port1, port2);
                if (newaddr.port1 <= 1 || newaddr.port2 >= 65536) {
                    return;
                }
                for (int i = 0; i < PortalSession.bypassAddresses.size(); i++) {
                    SPInetAddress oldaddr = PortalSession.bypassAddresses.get(i);
                    if (oldaddr.ip.equals(newaddr.ip)) {
                        if (oldaddr.mergePort(newaddr.port1, newaddr.port2)) {
                            return;
                        }
                    }
                }
                PortalSession.bypassAddresses.add(newaddr);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns off password saving in the WebView before pointing it at the local proxy port.
     */
    public static void setWebViewProxy(WebView webView) {
        webView.getSettings().setSavePassword(false);
        SPWebViewUtil.setProxy(webView, "127.0.0.1", getProxyPort());
    }

    /**
     * Proxy services come first, then tunnel services. The list is empty when no context is set.
     */
    public static List<SPServiceInfo> getServiceList() {
        Context context = SPApplication.appContext();
        List<SPServiceInfo> retList = new ArrayList<SPServiceInfo>();
        if (context == null) {
            Log.w(TAG, "getServiceList: context is null, please login at first.");
            return retList;
        } else {
            retList.addAll(PortalSession.instance(context).userdata().proxySvcList);
            retList.addAll(PortalSession.instance(context).userdata().ncSvcList);
            return retList;
        }
    }

    /**
     * Returns a new list built from the session's HA line info.
     */
    public static List<SPHaLineInfo> getHaAddressList() {
        ArrayList<SPHaLineInfo> ret = new ArrayList<SPHaLineInfo>(PortalSession.instance(SPApplication.appContext()).userdata().getHaLineInfo());
        return ret;
    }

    /**
     * Uses a connect timeout of 6000 ms and no read timeout.
     */
    public static Socket sconnect(String host, int port, String username, String password) throws IOException {
        return sconnect(host, port, 6000, username, password);
    }

    public static Socket sconnect(String host, int port, int connect_timeout, String username, String password) throws IOException{
        return sconnect(host, port, connect_timeout, 0, username, password);
    }

    /**
     * Passes null credentials to the full overload.
     */
    public static Socket sconnect(String host, int port, int connect_timeout) throws IOException {
        return sconnect(host, port, connect_timeout, 0, null, null);
    }

    /**
     * Opens a tunnel through the local HTTP proxy. It connects to the proxy, sends CONNECT with
     * Basic credentials, and reads the reply one byte at a time until a blank line or 128 bytes.
     * It returns the socket only for a status line starting "HTTP/1.1 200 "; otherwise it closes
     * the socket and throws IOException.
     */
    public static Socket sconnect(String host, int port, int connect_timeout, int read_timeout, String auth_user, String auth_pass) throws IOException {
        Socket s = new Socket();
        s.connect(getHttpProxy().address(), connect_timeout);

        // A read_timeout of 0 or less leaves the socket's default blocking reads.
        if (read_timeout > 0) {
            s.setSoTimeout(read_timeout);
        }

        String authbase64 = android.util.Base64.encodeToString((auth_user + ":" + auth_pass).getBytes(), android.util.Base64.NO_WRAP);
        s.getOutputStream().write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\n" +
                "Proxy-Authorization: Basic " + authbase64 + "\r\n" +
                "\r\n").getBytes());

        // read the proxy response header up to the blank line, at most 128 bytes
        byte[] buf = new byte[128];
        InputStream instr = s.getInputStream();
        int n;
        // The last four bytes read are checked for CRLF CRLF. For example, "HTTP/1.1 200
        // Connection established" followed by CRLF CRLF stops the loop at n = 39.
        for (n = 0; n < 128; ) {
            buf[n++] = (byte) instr.read();
            if (n <= 4 || buf[n - 4] != 0x0D || buf[n - 3] != 0x0A || buf[n - 2] != 0x0D || buf[n - 1] != 0x0A) {
                continue;
            } else {
                break;
            }
        }
        String rsp = new String(buf, 0, Math.min(n, buf.length), "UTF-8");
        if (rsp.startsWith("HTTP/1.1 200 ")) {
            return s;
        }
        try {
            s.close();
        } catch (Exception e) {
        }
        throw new IOException("Connect failed");
    }

    /**
     * Asks the native side to map destip:port to a loopback port and returns that local port as
     * the native call gives it.
     */
    public static int mapToLoopback(String destip, int port) {
        int localport = SPLibBridge.openProxyMapping(0, destip, port);
        return localport;
    }


    /**
     * null is ignored; otherwise the properties are sent to the native session as a JSON object.
     */
    public static void updateAuthExtras(Properties properties) {
        if (properties != null) {
            SPLibBridge.exeCmdEx("session_set_auth_extra",
                    SPJSONUtil.propertiesToObject(properties));
        }
    }

    public static SPTunStatus getTunnelStatus() {
        return SPNCService.tunnelStatus.clone();
    }

    /**
     * Pops up an info box unless silent is set, and always returns an empty string.
     */
    public static String diagnose(Context context, boolean silent) {
        if (!silent) {
            SPPopupMsgBox.popup(context, "SDK 信息", "");
        }
        return "";
    }

    /**
     * Reads access_token from the current user's extra JSON and returns an empty string when there
     * is no user, no extra or no key.
     */
    public static String getAccessToken(Context context) {
        PortalSession session = PortalSession.instance(context.getApplicationContext());
        SPUserInfo mySpUserInfo = session.me();
        String accessToken = "";

        if (mySpUserInfo != null) {
            JSONObject extraInfo = session.me().extra;
            if (extraInfo != null) {
                accessToken = extraInfo.optString("access_token", "");
            }
        }
        return accessToken;
    }

    @Deprecated
    private static void enableDnsGateway(){
        PLog.i(" enableDnsGateway start");
        SPNCService.DNS_GATEWAY = true;
    }

    /**
     * Re-initializes the native library with the new log directory, then flushes the log.
     */
    public static void setVpncoreDir(Context context, String vpncoreDir) {
        PLog.d("set vpncore.log Dir to " + vpncoreDir);
        SPLibBridge.reInitLibrary(context.getApplicationContext(), vpncoreDir);
        SPVPNTool.setLogFlush();
    }

    public interface OnEngineInitCallback {
        public void onEngineInitCallback(boolean result);
    }

    /**
     * On a background thread it queries TF certificate info with empty arguments and waits one
     * second. It then reports true on the activity's UI thread, and this code never reports false.
     */
    public static void initEngine(final Activity activity, final OnEngineInitCallback onEngineInitCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SPVPNTool.getTFCertInfo("", "", "");

                try{
                    Thread.sleep(1000L);  // 1s
                } catch (InterruptedException e) {
                    PLog.d("error: " + e.toString());
                    Thread.currentThread().interrupt();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onEngineInitCallback != null) {
                            onEngineInitCallback.onEngineInitCallback(true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * An empty JSONObject when not logged in; otherwise the policy from the portal info in JSON
     * form.
     */
    public static JSONObject getPassPolicy() {
        PortalSession session = PortalSession.instance(SPApplication.appContext());
        if (!session.isLogin()) {
            return new JSONObject();
        }
        return session.portalInfo.passwPolicy.toJSON();
    }

    /**
     * Returns null when there is no session or no portal info; unlike getPassPolicy, it does not
     * check whether the user is logged in.
     */
    public static SPPasswordPolicy getPasswordPolicy() {
        PortalSession session = getCurrentPortalSession();
        if (session == null) {
            PLog.w("getPasswordPolicy: session is null.");
            return null;
        }
        if (session.portalInfo == null) {
            PLog.w("getPasswordPolicy: session portalInfo is null");
            return null;
        }
        return session.portalInfo.passwPolicy;
    }

    public static boolean getNoCacheLogoutFlag() {
        return noCacheLogoutFlag;
    }

    public static void setNoCacheLogoutFlag(boolean noCacheLogoutFlag) {
        SPVPNClient.noCacheLogoutFlag = noCacheLogoutFlag;
    }

    /**
     * Writes only when noCacheLogoutFlag is set and a login exists. It stores Base64 of a JSON
     * object with host, port as a string and ticketStr, under the key noCacheInfo. The session
     * comes from the application context, while the preferences file comes from the given context.
     */
    public static void saveLoginInfo(Context context){
        PortalSession session = PortalSession.instance(SPApplication.appContext());
        if(getNoCacheLogoutFlag() && session.isLogin()){
            JSONObject curjsonInfo = new JSONObject();
            SPJSONUtil.put(curjsonInfo, "host", PortalSession.vpnHost());
            SPJSONUtil.put(curjsonInfo, "port", String.valueOf(PortalSession.vpnPort()));
            SPJSONUtil.put(curjsonInfo, "ticketStr", SPStringUtil.opt(session.me().ticketstr));
            String cacheInfo = android.util.Base64.encodeToString(curjsonInfo.toString().getBytes(), android.util.Base64.NO_WRAP);
            PLog.v("saveLoginInfo cur user jsonInfo saved, length: " + cacheInfo.length());
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                    + PARAM_NO_CACHE_LOG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editInfo = preferences.edit();
            editInfo.putString("noCacheInfo", cacheInfo);
            editInfo.apply();
        }
    }

    /**
     * Stops the tunnel, then sends sac_logout using the host, port and ticket saved by
     * saveLoginInfo instead of the live session. Port defaults to "443", and no reply handler is
     * given.
     */
    public static void noCacheLogout(Context context){
        PLog.i("SPVPNClient.logout()");
        SPNCServiceManagement.stopNC(null);
        PLog.i("send logout message");
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                + PARAM_NO_CACHE_LOG, Context.MODE_PRIVATE);
        String jsonInfo = preferences.getString("noCacheInfo", "");
        PLog.v("noCacheLogout cur user jsonInfo length: " + jsonInfo.length());
        JSONObject jsonObject = SPJSONUtil.parseObject(new String(android.util.Base64.decode(jsonInfo, android.util.Base64.NO_WRAP)));
        GatewayReq sacmsg = new GatewayReq("sac_logout");
        sacmsg.ticket_str = jsonObject.optString("ticketStr", "");
        GatewayBroker.request(sacmsg, jsonObject.optString("host", ""), Integer.parseInt(jsonObject.optString("port", "443")), PortalSession.vpnSNI(), null);
    }

    /**
     * Written by the worker thread in getSignRandom and read back by the caller, so concurrent
     * calls share one value.
     */
    private static String signRandom = "";
    /**
     * Fetches the portal info on a new thread but blocks the caller in future.get until it
     * finishes. It returns sign_random when errcode is 0, and an empty string on a gateway error
     * or a thrown exception.
     */
    public static String getSignRandom(final String vpnhost, final int vpnport) {
        signRandom = "";
        PLog.v(" getSignRandom host:" + vpnhost + " , port = "+ vpnport);

        FutureTask<String> future = new FutureTask<String>(new Callable<String>() {//使用Callable接口作为构造参数
            public String call() throws Exception {
                GatewayRsp gatewayRsp = GatewayAgentAuth.getPortal(vpnhost, vpnport, "");
                if(gatewayRsp.errcode == 0){
                    signRandom = gatewayRsp.json.optString("sign_random");
                } else{
                    signRandom = "";
                }
                return signRandom;
            }});
        try {
            new Thread(future).start();
            return future.get();
        } catch (ExecutionException e) {
            PLog.i("network error: %s", e.toString());
        } catch (InterruptedException e) {
            PLog.i("network error: %s", e.toString());
            Thread.currentThread().interrupt();
        }
        return signRandom;
    }

    /**
     * The four methods below forward to GatewayAgentAuth without changes.
     */
    public static String getAuthRandom(String host, int port) {
        return GatewayAgentAuth.getAuthRandom(host, port);
    }

    public static String getAuthRandom(String host, int port, String clientEntity) {
        return GatewayAgentAuth.getAuthRandom(host, port, clientEntity);
    }

    public static void getAuthRandomAsync(String host, int port, String clientEntity, SPRequestCallback callback) {
        GatewayAgentAuth.getAuthRandomAsync(host, port, clientEntity, callback);
    }

    public static void getAuthRandomAsync(String host, int port, SPRequestCallback callback) {
        GatewayAgentAuth.getAuthRandomAsync(host, port, callback);
    }
    /**
     * Time of the last accepted multiAddressLogin, in whole seconds.
     */
    private static long preLoginTime = 0;
    /**
     * A call is accepted only when more than one whole second has passed since the last accepted
     * one, for example last at 100 and now 102; a call at 101 is dropped without calling callback.
     * An even second tries paramA first and an odd one paramB. Any non-zero msgid, including
     * MSGID_LOGIN_NEED_ prompts, aborts the task and retries with the other set, whose result goes
     * to callback as is.
     */
    public static void multiAddressLogin(final Context context, final Properties paramA, final Properties paramB, final OnVPNLoginCallback callback){
        long curLogin = System.currentTimeMillis()/1000;
        PLog.i("SPVPNClient.multiAddressLogin()" + " curLogin = " + curLogin);
        if(curLogin - preLoginTime > 1){
            preLoginTime = curLogin;
            final boolean firstAddress = curLogin % 2 == 0;
            login(context, firstAddress ? paramA : paramB, new OnVPNLoginCallback(){
                @Override
                public void onVPNLoginMessage(int msgid, String message) {
                    if(Integer.parseInt(String.valueOf(msgid)) == 0){
                        callback.onVPNLoginMessage(msgid, message);
                    } else{
                        if (mAuthTask.get() != null) {
                            PLog.i("mAuthTask abort");
                            mAuthTask.get().abort();
                        }
                        login(context, firstAddress ? paramB : paramA, new OnVPNLoginCallback() {
                            @Override
                            public void onVPNLoginMessage(int msgid, String message) {
                                callback.onVPNLoginMessage(msgid, message);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same string as getJarVersion.
     */
    public static String getSDKVersion(){
        return getJarVersion();
    }


    /**
     * Local time with milliseconds after a colon, for example 12:30:05:042, used in login and
     * tunnel-start logs.
     */
    public static String getCurDeviceDate(){
        //获取手机日期时间
        //格式化显示
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        return sdformat.format(System.currentTimeMillis());
    }

    /**
     * The setters below forward a single flag or value to the tunnel service, tunnel management,
     * dispatcher or compat utility and keep no state here.
     */
    public static void setDebugMode(boolean enable) {
        SPNCService.setDebugMode(enable);
    }

    public static void setNCDataLogMode(boolean enable) {
        SPNCService.setNCDataLogEnabled(enable);
    }

    public static void setConstantBypassApplicationEnabled(boolean enable) {
        SPNCServiceManagement.setConstantBypassApplicationEnabled(enable);
    }

    public static void setStopNcHandshakeForNetworkErrorEnabled(boolean enable) {
        SPNCServiceManagement.setStopNcHandshakeForNetworkErrorEnabled(enable);
    }

    /**
     * Registers the SDK's lifecycle handler on the application; login separately installs the hook
     * that handler runs.
     */
    public static void registerAppLifecycle(Application application) {
        SPAppLifecycleHandler.registerToApplication(application);
    }

    /**
     * Connection checks, connect, stop and callback registration from here on are handled by
     * VpnClientDispatcher.
     */
    public static boolean checkVpnConnected(Context context) {
        return VpnClientDispatcher.checkVpnConnected(context);
    }

    public static boolean checkSessionOnline(Context context) {
        return VpnClientDispatcher.checkSessionOnline(context);
    }

    public static void setVpnClientNCMode(boolean enabled) {
        VpnClientDispatcher.setNCMode(enabled);
    }

    public static void attemptConnect(Context context, Properties properties, VpnConnectCallback callback) {
        VpnClientDispatcher.attemptConnect(context, properties, callback);
    }

    public static void attemptConnect(Context context, Properties properties) {
        VpnClientDispatcher.attemptConnect(context, properties, null);
    }

    public static void attemptConnect(Context context) {
        VpnClientDispatcher.attemptConnect(context);
    }

    public static void connect(Context context, Properties properties, VpnConnectCallback callback) {
        VpnClientDispatcher.connect(context, properties, callback);
    }

    public static void stopNC(Context context) {
        VpnClientDispatcher.stopNC(context);
    }

    public static void attemptStopNC(Context context) {
        VpnClientDispatcher.attemptStopNC(context);
    }

    public static void attemptStopVpn(Context context) {
        VpnClientDispatcher.attemptStopVpn(context);
    }

    public static void registerSessionCallback(VpnSessionCallback clientCallback) {
        VpnClientDispatcher.registerSessionCallback(clientCallback);
    }

    public static void unregisterSessionCallback(VpnSessionCallback clientCallback) {
        VpnClientDispatcher.unregisterSessionCallback(clientCallback);
    }

    public static void registerTunnelCallback(VpnTunnelCallback clientCallback) {
        VpnClientDispatcher.registerTunnelCallback(clientCallback);
    }

    public static void unregisterTunnelCallback(VpnTunnelCallback clientCallback) {
        VpnClientDispatcher.unregisterTunnelCallback(clientCallback);
    }

    public static void setEstablishCallback(VpnEstablishCallback callback) {
        VpnClientDispatcher.setEstablishCallback(callback);
    }

    public static void setSilentLoginCallback(ILoginCallback callback) {
        VpnClientDispatcher.setSilentLoginCallback(callback);
    }

    public static void setExecuteCallbackAsyncMode(boolean asyncMode) {
        VpnClientDispatcher.setExecuteCallbackAsyncMode(asyncMode);
    }

    public static void setReceiverCallbackEnabled(boolean enabled) {
        VpnClientDispatcher.setReceiverCallbackEnabled(enabled);
    }

    public static void setCustomCompatLibType(int libType) {
        SPCompatUtil.setCustomCompatLibType(libType);
    }

    /**
     * login reads this to decide whether to log out before a new auth. Both logout reply paths
     * here set it to false.
     */
    public static boolean isLoginAuthComplete() {
        return sLoginAuthComplete;
    }

    public static boolean sLoginAuthComplete = false;

    public static void setLoginAuthComplete(boolean complete) {
        PLog.i("setLoginAuthComplete: " + complete);
        sLoginAuthComplete = complete;
    }

    public static void setNCToastMsg(boolean isenable) {
        VpnClientDispatcher.setNCToastMsg(isenable);
    }

    public static void setNCAutoLogin(boolean isenable) {
        VpnClientDispatcher.setNCAutoLogin(isenable);
    }

    public static void setNCErrorTimes(int errorTimes) {
        VpnClientDispatcher.setNCErrorTimes(errorTimes);
    }
    /**
     * Used when logging login parameters so that password values are not written as they are.
     */
    public static String toPwdStarsStr(Properties param){
        return PwdUtils.toPwdStarsStr(param);
    }

    /**
     * Flushes the log through VpnClientDispatcher; login and doLogout call it before returning.
     */
    public static void flushLog() {
        VpnClientDispatcher.flushLog();
    }

    public static void setErrorTextWithCode(boolean ifShow) {
        GatewayErrorText.setWithErrorCode(ifShow);
    }

    /**
     * Sets the text GatewayErrorText gives for errorCode, which login uses when the network is
     * unavailable.
     */
    public static void setOEMGatewayErrMsg(int errorCode, String errMsg) {
        GatewayErrorText.putErrMsg(errorCode, errMsg);
    }

    /**
     * A null param or any value other than exactly "true" means no network check.
     */
    private static boolean needCheckNetwork(Properties param) {
        if (param != null) {
            String needCheck = param.getProperty("check_network", "false");
            return "true".equals(needCheck);
        } else {
            return false;
        }
    }

    public static String getSecureStringValue(String item_name) {
        return SPLibBridge.getSecureStringValue(item_name);
    }

    /**
     * Fixed version string used in login and tunnel-start logs and returned by getSDKVersion.
     */
    public static String getJarVersion() {
        return "V1.8.05_10805";
    }

    /**
     * Fixed build-time string; it is not read from the running build.
     */
    public static String getSdkBuildTime(){
        return "2025-01-16 11:10:59";
    }
}
