package com.garvira.sportal.dispatch;

import android.content.Context;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.utils.PwdUtils;
import com.garvira.libsportal.R;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.sdk.app.SPNCTunnelActivity;
import com.garvira.sportal.sdk.auth.GetCustomErrorATSDK;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

import java.util.Date;
import java.util.Properties;

/**
 * A static-only entry point for login, tunnel start and stop, and callback delivery. Separate
 * login and tunnel requesting flags reject duplicate requests and are reset automatically after
 * the requesting timeout, 40 000 ms by default.
 */
public class VpnClientDispatcher implements VpnCompatConstants {
    /**
     * The constant TAG.
     */
    private static final String TAG = "VpnClientDispatcher";
    /**
     * The default vpn connect requesting timeout.
     */
    static final int VPN_CONNECT_REQUESTING_TIMEOUT = 40 * 1000; // 40 seconds
    /**
     * The constant sH.
     */
    static Handler sH = new Handler(Looper.getMainLooper());
    /**
     * The constant sVpnConnectRequestingTimeout.
     */
    static int sVpnConnectRequestingTimeout = VPN_CONNECT_REQUESTING_TIMEOUT;
    /**
     * Whether NC logs in automatically.
     */
    static boolean sNCAutoLogin = true;
    /**
     * The constant sNCErrorTimes.
     */
    static int sNCErrorTimes = 0;
    /**
     * The constant sNCToastMsg.
     */
    static boolean sNCToastMsg = false;
    /**
     * The receiver to change SPSession online state of user.
     */
    static VpnSessionReceiver sVpnSessionReceiver;
    /**
     * The receiver to change SPTunStatus tunnel status .
     */
    static VpnNcTunnelReceiver sVpnNcTunnelReceiver;
    /**
     * The Params to be used to login vpn sdk.
     */
    static Properties sLastLoginParam;
    /**
     * The constant sVpnConnectCallback.
     */
    static VpnConnectCallback sVpnConnectCallback;
    /**
     * The constant sVpnTunnelRequestingTask.
     */
    static Runnable sVpnTunnelRequestingTask;
    /**
     * The constant sVpnLoginRequestingTask.
     */
    static Runnable sVpnLoginRequestingTask;
    /**
     * The constant sSilentLoginParamRequired.
     */
    @SuppressWarnings("WeakerAccess")
    static boolean sSilentLoginParamRequired = false;
    /**
     * Whether NC mode.
     */
    private static boolean sNCMode = true;
    /**
     * whether or not receiver been registered.
     */
    private static boolean sVpnReceiverRegistered = false;
    /**
     * Whether or not use receiver to callback.
     */
    private static boolean sReceiverCallbackEnabled = false;
    /**
     * whether or not Vpn(NC tunnel) Login Requesting.
     */
    private static boolean sVpnLoginRequesting;
    /**
     * Whether or not has been init.
     */
    private static boolean sInitialized;
    /**
     * Whether the login result is handled asynchronously.
     */
    private static boolean sHandleLoginResultAsyncMode = false;
    /**
     * the Silent Login callback to get param for login.
     *
     * @see #setSilentLoginCallback(ILoginCallback)
     */
    private static ILoginCallback sSilentLoginCallback;
    /**
     * whether or not Vpn Tunnel Connect Requesting.
     */
    static boolean sVpnTunnelConnectRequesting;

    /**
     * Init.
     *
     * @param context the context
     */
    @SuppressWarnings("unused")
    public static void init(Context context) {
        // Calling init again is harmless for the receivers, which are registered only once.
        VpnLogger.i(TAG, "init: Time=" + VpnClientDispatcher.getTimeStr());
        VpnClientDispatcher.registerVpnReceiversIfNeed(context);
        sInitialized = true;
    }

    /**
     * Ensure init.
     *
     * @param context the context
     */
    private static void ensureInit(Context context) {
        if (!sInitialized) {
            VpnClientDispatcher.init(context);
        }
    }

    /**
     * Is login param changed boolean.
     *
     * @param param the param
     * @return the boolean
     */
    static boolean isLoginParamChanged(Properties param) {
        final boolean changed;
        // A missing stored or new parameter set always counts as a change. Otherwise
        // Properties.equals compares the key/value mappings.
        if (sLastLoginParam == null) {
            VpnLogger.w(TAG, "isLoginParamChanged: sLastLoginParam == null");
            changed = true;
        } else if (param == null) {
            VpnLogger.w(TAG, "isLoginParamChanged: param == null");
            changed = true;
        } else {
            changed = !sLastLoginParam.equals(param);
            VpnLogger.i(TAG, "isLoginParamChanged: isChanged=" + changed);
        }
        return changed;
    }

    /**
     * Login if need and connect Vpn Tunnel.
     *
     * @param context  the context
     * @param param    the param
     * @param callback the callback
     */
    public static void attemptConnect(Context context, Properties param, VpnConnectCallback callback) {
        VpnLogger.i(TAG, "attemptConnect: Time=" + VpnClientDispatcher.getTimeStr());
        boolean paramChanged = isLoginParamChanged(param);
        VpnLogger.i(TAG, "attemptConnect: paramChanged=" + paramChanged);
        // A repeated request is rejected only while a login or tunnel request is in flight and the
        // parameters are unchanged. Changed parameters go ahead even during a request and replace
        // the stored parameters and callback. Two calls with a null param always count as changed.
        if (VpnClientDispatcher.isVpnConnectRequesting() && !paramChanged) {
            String msg = "VPN Connect is requesting, please try again later";
            Log.w(TAG, "attemptConnect: " + msg);
            if (callback != null) {
                // This result goes straight to the caller's callback, not through
                // notifyVpnTunnelChanged. No flag changes, and the registered tunnel callbacks are
                // not told.
                VpnTunnelResult tunnelResult = new VpnTunnelResult();
                tunnelResult.state = 1;
                tunnelResult.setError(-1, msg, "VpnClientDispatcher.attemptConnect");
                callback.onVpnTunnelResult(tunnelResult);
            }
            return;
        }
        VpnLogger.i(TAG, "attemptConnect: sVpnConnectCallback=" + VpnClientDispatcher.sVpnConnectCallback
                + ", new callback=" + callback);
        // The stored callback is the one that later receives the first ended tunnel state (2, 3 or
        // 4) from notifyVpnTunnelChanged and is then cleared. Storing a new one drops any earlier
        // callback that was still waiting.
        VpnClientDispatcher.sLastLoginParam = param;
        VpnClientDispatcher.sVpnConnectCallback = callback;
        ensureInit(context);
        SPOnlineInfo spOnlineInfo = getOnlineInfo();
        // A changed login param forces a new login unless "force_login" says otherwise.
        boolean forceLogin = paramChanged;
        if (param != null) {
            String forceLoginStr = param.getProperty("force_login", null);
            // An absent or empty "force_login" keeps the paramChanged value. Any other value is
            // parsed with Boolean.parseBoolean: "TRUE" or "true" gives true, while "yes" or "1"
            // gives false and suppresses the login even when the params changed.
            if (!TextUtils.isEmpty(forceLoginStr)) {
                forceLogin = Boolean.parseBoolean(forceLoginStr);
                VpnLogger.w(TAG, "attemptConnect: force_login=" + forceLoginStr + ", forceLogin=" + forceLogin);
            }
        }
        VpnLogger.d(TAG, "attemptConnect: spOnlineInfo=" + spOnlineInfo + ", forceLogin=" + forceLogin);
        // A login also happens whenever the SDK reports no online session, whatever force_login
        // says.
        if (forceLogin || spOnlineInfo == null) {
            VpnLogger.w(TAG, "attemptConnect: user is not online or force login, to login vpn sdk.");
            VpnClientDispatcher.loginVPN(context, param, callback);
        } else {
            VpnLogger.i(TAG, "attemptConnect: vpn user is Online. attempt start vpn tunnel");
            VpnClientDispatcher.attemptStartVpnTunnel(context, "attemptConnect");
        }
        // The SDK log is written to file after every connect attempt, whichever branch was taken.
        VpnClientDispatcher.flushLog();
    }

    /**
     * Login if need and connect Vpn Tunnel.
     *
     * @param context the context
     * @param param   the param
     */
    public static void attemptConnect(Context context, Properties param) {
        VpnClientDispatcher.attemptConnect(context, param, null);
    }

    /**
     * Try login if need and connect Vpn Tunnel.
     *
     * @param context the context
     */
    public static void attemptConnect(Context context) {
        // getSilentLoginParam may throw first when a param is required. Otherwise a null or empty
        // result is rejected here.
        final Properties param = getSilentLoginParam();
        if (param == null || param.isEmpty()) {
            String msg = "Invalid login param=" + param;
            VpnLogger.e(TAG, "attemptConnect: " + msg);
            throw new IllegalStateException(msg);
        }
        VpnClientDispatcher.attemptConnect(context, param, null);
    }

    /**
     * Connect if has online.
     *
     * @param context  the context
     * @param param    the param
     * @param callback the callback
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void connect(Context context, Properties param, VpnConnectCallback callback) {
        VpnLogger.i(TAG, "connect: callback=" + callback + ", Time=" + VpnClientDispatcher.getTimeStr());
        attemptConnect(context, param, callback);
    }

    /**
     * Reconnect by login form user force.
     *
     * @param context  the context
     * @param param    the param
     * @param callback the callback
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void reconnectForce(Context context, Properties param, VpnConnectCallback callback) {
        // The login always runs regardless of the online state. The stored params and the stored
        // connect callback are not updated, so ended tunnel states go to whatever callback
        // attemptConnect stored last.
        loginForce(context, param, callback);
    }

    /**
     * Login vpn by Force.
     *
     * @param context  the context
     * @param param    the param
     * @param callback the callback
     */
    @SuppressWarnings("WeakerAccess")
    public static void loginForce(Context context, Properties param, VpnConnectCallback callback) {
        VpnLogger.i(TAG, "loginForce: Time=" + VpnClientDispatcher.getTimeStr());
        ensureInit(context);
        SPOnlineInfo spOnlineInfo = getOnlineInfo();
        SPTunStatus spTunStatus = getCurrentSPTunStatus();
        VpnLogger.d(TAG, "loginForce: spOnlineInfo=" + spOnlineInfo + ", spTunStatus=" + spTunStatus);
        // An existing session is only logged; it does not stop the new login.
        if (spOnlineInfo != null) {
            VpnLogger.w(TAG, "loginForce: Current spOnlineInfo=" + spOnlineInfo);
        }
        VpnLogger.i(TAG, "loginForce: login vpn sdk.");
        loginVPN(context, param, callback);
    }

    /**
     * Login vpn sdk.
     *
     * @param context  the context
     * @param param    The parameters required for login, including user name password and so on.
     * @param callback the callback
     */
    @SuppressWarnings("WeakerAccess")
    public static void loginVPN(final Context context, final Properties param, final VpnConnectCallback callback) {
        // Only one login may run at a time. A concurrent caller gets id -1 and the running login
        // is not affected.
        if (VpnClientDispatcher.isVpnLoginRequesting()) {
            String msg = "VPN Login is requesting, please try again later";
            Log.w(TAG, "loginVPN: " + msg);
            if (callback != null) {
                callback.onVpnLoginResult(-1, msg, "VpnClientDispatcher.loginVPN");
            }
            return;
        }
        // The timer is armed before the parameters are checked. On the invalid-param branch,
        // setVpnLoginRequesting(false) cancels it again. On the valid branch,
        // setVpnLoginRequesting(true) posts a second copy.
        setLoginRequestingResetTimer();
        if (VpnSdkHelper.isLoginParamValid(param)) {
            VpnLogger.w(TAG, "loginVPN: Starting login vpn sdk, Time=" + getTimeStr());
            VpnLogger.i(TAG, "loginVPN: login vpn sdk with param=" + toPwdStarsStr(param));
            VpnClientDispatcher.setVpnLoginRequesting(true);
            SPVPNClient.login(context, param, new SPVPNClient.OnVPNLoginCallback() {
                @Override
                public void onVPNLoginMessage(int msgid, String msgtxt) {
                    VpnLogger.w(TAG, "onVPNLoginMessage msgid:" + msgid + " msgtxt:" + msgtxt);
                    // The flag is cleared before the result is handled. A callback that starts
                    // another login from inside this handler is therefore not rejected as a
                    // duplicate.
                    VpnClientDispatcher.setVpnLoginRequesting(false);
                    if (msgid != 0) {
                        VpnLogger.w(TAG, "onVPNLoginMessage: login vpn sdk failed with param="
                                + toPwdStarsStr(param));
                    }
                    handleVPNLoginMessage(context, msgid, msgtxt, callback);
                }
            });
        } else {
            VpnLogger.w(TAG, "loginVPN: Failed for invalid param=" + toPwdStarsStr(param));
            String msgText = "Invalid param";
            // 256 is the id this class uses for parameters that fail validation before the SDK is
            // called.
            handleLoginOtherMsg(context, 256, msgText, callback);
            setVpnLoginRequesting(false);
        }
    }

    /**
     * Handle vpn login message.
     *
     * @param context  the context
     * @param msgid    the msgid
     * @param msgtxt   the message text
     * @param callback the callback
     */
    static void handleVPNLoginMessage(Context context, int msgid, String msgtxt, VpnConnectCallback callback) {
        VpnLogger.i(TAG, "handleVPNLoginMessage: async mode=" + sHandleLoginResultAsyncMode);
        // In async mode the result is handled on the executor that VpnSdkHelper.execute uses, not
        // on the thread that delivered the SDK callback.
        if (sHandleLoginResultAsyncMode) {
            handleVPNLoginResultAsync(context, msgid, msgtxt, callback);
        } else {
            VpnClientDispatcher.tryHandleVPNLoginResult(context, msgid, msgtxt, callback);
        }
    }

    /**
     * Try handle login result.
     *
     * @param context  the context
     * @param msgid    the msgid
     * @param msgtxt   the message text
     * @param callback the callback
     */
    private static void tryHandleVPNLoginResult(Context context, int msgid, String msgtxt, VpnConnectCallback callback) {
        // Any throwable from handling the result, including one from the tunnel start, is reported
        // twice: once to the callback with the stack trace as remark, and once as tunnel state 3,
        // which also ends a pending connect request.
        try {
            handleVPNLoginResult(context, msgid, msgtxt, callback);
        } catch (Throwable ex) {
            VpnLogger.e(TAG, "tryHandleVPNLoginResult: Failed ex=" + ex, ex);
            String errmsg = ex.toString();
            String remark = Log.getStackTraceString(ex);
            if (callback != null) {
                callback.onVpnLoginResult(msgid, msgtxt, remark);
            }
            notifyVpnTunnelChanged(3, 0xf020006, errmsg, remark);
        }
    }

    /**
     * Handle login result.
     *
     * @param context  the context
     * @param msgid    the msgid
     * @param msgtxt   the message text
     * @param callback the callback
     */
    private static void handleVPNLoginResult(Context context, int msgid, String msgtxt, VpnConnectCallback callback) {
        if (msgid == 0) {
            handleLoginSuccess(context, msgid, msgtxt, callback);
        } else {
            handleLoginOtherMsg(context, msgid, msgtxt, callback);
        }
    }

    /**
     * Handle msg notify success.
     *
     * @param context  the context
     * @param msgid    the msgid
     * @param msgtxt   the message text
     * @param callback the callback
     */
    private static void handleLoginSuccess(Context context, int msgid, String msgtxt, VpnConnectCallback callback) {
        boolean handled = false;
        if (callback != null) {
            VpnLogger.i(TAG, "handleLoginSuccess:Try handle by callback=" + callback);
            // A callback that returns true takes over after login, and no tunnel is started here.
            handled = callback.onVpnLoginResult(msgid, msgtxt, "Login Success");
        }
        if (handled) {
            VpnLogger.i(TAG, "handleLoginSuccess: has been handled by callback.onVpnLoginResult ");
        } else {
            VpnLogger.i(TAG, "handleLoginSuccess: go on start VPN tunnel" + ", please receive VPN tunnel result in "
                    + callback);
            VpnLogger.i(TAG, "handleLoginSuccess: isNCMode=" + isNCMode());
            if (isNCMode()) {
                // Login succeeded but there is nothing to tunnel. Listeners receive state 3 so a
                // pending connect request ends instead of waiting for the timeout.
                if (SPVPNClient.needsVPNTunnel()) {
                    VpnLogger.i(TAG, "handleLoginSuccess: needs VPN Tunnel, start Establish Vpn NC Tunnel");
                    attemptStartVpnTunnel(context, "handleLoginSuccess: start tunnel");
                } else {
                    String hint = context.getString(R.string.sportal_vpn_no_available_nc_app_service_msg);
                    String remark = "Not start NC got not needs VPN Tunnel (No available NC app config)";
                    VpnLogger.w(TAG, "handleLoginSuccess: " + remark);
                    notifyVpnTunnelChanged(3, 0xf020005, hint, remark);
                }
            } else {
                VpnLogger.w(TAG, "handleLoginSuccess: Not NC mode");
            }
        }
    }

    /**
     * Handle Login Success async.
     *
     * @param context  the context
     * @param msgid    the msgid
     * @param msgtxt   the message text
     * @param callback the callback
     */
    private static void handleVPNLoginResultAsync(final Context context, final int msgid, final String msgtxt, final VpnConnectCallback callback) {
        VpnSdkHelper.execute(new Runnable() {
            @Override
            public void run() {
                tryHandleVPNLoginResult(context, msgid, msgtxt, callback);
            }
        });
    }

    /**
     * Handle msg types error,captch,otherwise
     *
     * @param context  the context
     * @param msgid    the msgid
     * @param msgtxt   the message text
     * @param callback the callback
     */
    private static void handleLoginOtherMsg(Context context, int msgid, String msgtxt, VpnConnectCallback callback) {
        VpnLogger.w(TAG, "handleLoginOtherMsg: msgId=" + msgid + ", msgText=" + msgtxt);
        VpnLogger.i(TAG, "handleLoginOtherMsg: context=" + context + ", callback=" + callback);
        String methodRemark = "VpnClientDispatcher.handleLoginOtherMsg";
        // If the callback does not consume the failure, it is broadcast as tunnel state 3 with the
        // login id as code, so the pending connect callback still completes.
        boolean handled = handleVpnLoginResultByCallback(callback, msgid, msgtxt, methodRemark);
        if (!handled) {
            String remark = "Vpn Login Result is not handled, try notify vpn tunnel callback";
            VpnLogger.w(TAG, "handleLoginOtherMsg: " + remark);
            notifyVpnTunnelChanged(3, msgid, msgtxt, remark);
        }
        // A failed login always ends the tunnel request, even when the callback handled it.
        setVpnTunnelConnectRequesting(false);
    }

    /**
     * Attempt start vpn tunnel boolean.
     *
     * @param context the context
     * @param remark  the remark
     * @return the boolean
     */
    public static boolean attemptStartVpnTunnel(Context context, String remark) {
        VpnLogger.d(TAG, "attemptStartVpnTunnel: remark is %s", remark);
        ensureInit(context);
        // The flag is set before anything can fail. If establishVpnNCTunnel throws, the flag stays
        // set until a non-connecting state is notified or the reset timer fires.
        setVpnTunnelConnectRequesting(true);
        boolean started;
        // A non-null intent from VpnService.prepare means the user has not yet granted VPN
        // permission. The tunnel then has to go through the establish confirmation or the built-in
        // activity, which comes before starting NC.
        if (VpnService.prepare(context) != null) {
            VpnLogger.w(TAG, "attemptStartVpnTunnel: need to establish Vpn NC Tunnel for VpnService is not prepared.");
            started = establishVpnNCTunnel(context, remark);
        } else {
            VpnLogger.i(TAG, "attemptStartVpnTunnel: VpnService had been prepared, start vpn NC tunnel");
            started = attemptStartNC(context);
        }
        return started;
    }

    /**
     * Start NC service.
     *
     * @param context the context
     * @return the attempt to start trueor not
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean attemptStartNC(Context context) {
        boolean started;
        if (isNCMode()) {
            // The SDK is expected to return a non-null status here; a null one would throw on the
            // field access below.
            SPTunStatus spTunStatus = getCurrentSPTunStatus();
            String statusText = VpnSdkHelper.decodeTunnelStatusText(spTunStatus.status);
            VpnLogger.d(TAG, "attemptStartNC: spTunStatus=" + spTunStatus);
            VpnLogger.i(TAG, "attemptStartNC: current status=" + statusText);
            // For an already connected tunnel the current status is re-broadcast. A status other
            // than 1 also clears the tunnel requesting flag and completes a pending connect
            // callback.
            if (isVpnTunnelConnected(spTunStatus)) {
                started = true;
                VpnLogger.i(TAG, "attemptStartNC: Connected or Connecting NC status=%s", statusText);
                notifyVpnTunnelChanged(spTunStatus.status, 0, statusText, "Connected or Connecting");
            } else {
                // True here only means NC was asked to start. The outcome arrives later through
                // the tunnel receiver. Until then the requesting flag stays set, or until the
                // reset timer fires.
                started = true;
                VpnLogger.i(TAG, "attemptStartNC: start NC,Please waiting NC tunnel state changed in SPTunnelReceiver");
                startNC(context);
            }
        } else {
            started = false;
            VpnLogger.w(TAG, "attemptStartNC: Not NC mode");
        }
        return started;
    }

    /**
     * Establish VpnService.
     *
     * @param context           the context
     * @param callerFromMessage the caller from message
     * @return whether or not Established VpnService.
     */
    private static boolean establishVpnNCTunnel(Context context, String callerFromMessage) {
        VpnLogger.w(TAG, "establishVpnNCTunnel: VpnService is not prepared for " + callerFromMessage);
        // The establish callback is tried first. The built-in activity is used only when that
        // callback does not report success.
        boolean established = VpnClientDispatcher.doVpnEstablishConfirm(context, "Login Success, you can start your own activity");
        if (!established) {
            VpnLogger.i(TAG, "establishVpnNCTunnel: start SP NC Tunnel Activity");
            established = startSPNCTunnelActivity(context, callerFromMessage);
        }
        // When neither path starts, listeners receive state 3 first and then the exception is
        // thrown. The exception therefore reaches the caller of attemptStartVpnTunnel, which is
        // also reached from login success handling.
        if (!established) {
            callerFromMessage = "NC tunnel establish is not impl";
            String remark = callerFromMessage + ", "
                    + "Please handle Establish Vpn NC in your VpnEstablishCallback impl class.";
            notifyVpnTunnelChanged(3, -1, callerFromMessage, remark);
            VpnLogger.e(TAG, "establishVpnNCTunnel: " + remark);
            throw new IllegalArgumentException(remark);
        }
        return established;
    }

    /**
     * Gets online info.
     *
     * @return Online Info
     */
    public static SPOnlineInfo getOnlineInfo() {
        return SPVPNClient.getOnlineInfo();
    }

    /**
     * Check vpn is connected and NC is running.
     *
     * @param context the context
     * @return the boolean
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean checkVpnConnected(Context context) {
        SPApplication.ensureInit(context);
        SPOnlineInfo online = getOnlineInfo();
        boolean ok;
        // Connected means three things together: an online session, NC mode, and a tunnel status
        // the helper reports as connected. A connecting tunnel is not enough.
        if (online == null) {
            ok = false;
            VpnLogger.w(TAG, "checkVpnConnected: Not connected for spOnlineInfo is null");
        } else {
            VpnLogger.d(TAG, "checkVpnConnected: spOnlineInfo=" + online);
            if (isNCMode()) {
                SPTunStatus spTunnelStatus = getCurrentSPTunStatus();
                String statusText = VpnSdkHelper.decodeTunnelStatusText(spTunnelStatus.status);
                if (isVpnTunnelConnected(spTunnelStatus)) {
                    VpnLogger.v(TAG, "checkVpnConnected: Connected statusText=" + statusText);
                    ok = true;
                } else {
                    ok = false;
                    VpnLogger.w(TAG, "checkVpnConnected: Not connected spTunStatus=" + spTunnelStatus
                            + ", statusText=" + statusText);
                }
            } else {
                ok = false;
                VpnLogger.w(TAG, "checkVpnConnected: Not NC mode");
            }
        }
        return ok;
    }

    /**
     * Check session is online.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean checkSessionOnline(Context context) {
        SPApplication.ensureInit(context);
        SPOnlineInfo spOnlineInfo = getOnlineInfo();
        boolean isOnline = spOnlineInfo != null;
        if (!isOnline) {
            VpnLogger.w(TAG, "checkSessionOnline: Not Online, onlineInfo=" + spOnlineInfo);
        }
        return isOnline;
    }

    /**
     * Handle vpn login result by callback boolean.
     *
     * @param callback the callback
     * @param msgId    the Login msgId
     * @param msgText  the Login msgText
     * @param remark   the remark
     * @return the boolean
     */
    public static boolean handleVpnLoginResultByCallback(VpnConnectCallback callback, int msgId, String msgText, String remark) {
        boolean loginHandled = false;
        if (callback != null) {
            loginHandled = VpnImplManager.handleVpnLoginResult(callback, msgId, msgText, remark);
            VpnLogger.i(TAG, "handleVpnLoginResultByCallback: loginHandled=" + loginHandled);
        } else {
            VpnLogger.i(TAG, "handleVpnLoginResultByCallback: callback is null.");
        }
        return loginHandled;
    }

    /**
     * Deliver a tunnel result to the given connect callback.
     *
     * @param callback     the callback
     * @param tunnelResult the tunnel result
     */
    public static void notifyVpnConnectTunnelResult(VpnConnectCallback callback, VpnTunnelResult tunnelResult) {
        if (callback != null) {
            VpnImplManager.doVpnConnectTunnelResult(callback, tunnelResult);
        }
    }

    /**
     * Do VPN Tunnel Changed callback in VpnTunnelCallback with VpnTunnelResult.
     *
     * @param tunnelResult the Vpn Tunnel State result
     * @return the Callback count
     * @see #notifyVpnTunnelChanged(int, int, String, String)
     */
    public static int notifyVpnTunnelChanged(VpnTunnelResult tunnelResult) {
        int count = VpnImplManager.notifyVpnTunnelChanged(tunnelResult);
        VpnLogger.d(TAG, "notifyVpnTunnelChanged: count=" + count);
        return count;
    }

    /**
     * Do VPN Tunnel Changed callback in VpnTunnelCallback with tunnel state.
     *
     * @param stateType the Tunnel state master type .
     * @param code      the error code
     * @param errmsg    the error message
     * @param remark    the remark content
     * @see #notifyVpnTunnelChanged(VpnTunnelResult)
     */
    public static void notifyVpnTunnelChanged(int stateType, int code, String errmsg, String remark) {
        VpnTunnelResult tunnelResult = new VpnTunnelResult(stateType, code, errmsg, remark);
        VpnLogger.d(TAG, "notifyVpnTunnelChanged: tunnelResult=" + tunnelResult);
        // The order matters. First the registered tunnel callbacks are told. Then the pending
        // connect callback is told, for ended states only. The requesting flag is cleared last, so
        // a callback that calls attemptConnect during this notification still sees the old flag
        // value.
        int count = notifyVpnTunnelChanged(tunnelResult);
        VpnLogger.d(TAG, "notifyVpnTunnelChanged: count=" + count);
        tryNotifyVpnConnectCallback(tunnelResult);
        // Every state except 1 (connecting) ends the tunnel request. State 0 from attemptStopNC
        // clears the flag too.
        markVpnTunnelRequesting(stateType);
    }

    /**
     * Do VPN Tunnel Changed callback in VpnTunnelCallback from receiver.
     *
     * @param stateType the Tunnel state master type .
     * @param code      the error code
     * @param msgText   the error message
     * @param remark    the remark content
     * @return wether trigger VPN Tunnel State Changed
     */
    @SuppressWarnings("unused")
    public static boolean forwardVpnTunnelChangedFromReceiver(int stateType, int code, String msgText, String remark) {
        boolean forward;
        // When receiver callbacks are disabled, receiver events are dropped here and false is
        // returned.
        if (isReceiverCallbackEnabled()) {
            forward = true;
            VpnLogger.d(TAG, "forwardVpnTunnelChangedFromReceiver: state=" + stateType);
            VpnClientDispatcher.notifyVpnTunnelChanged(stateType, code, msgText, remark);
        } else {
            forward = false;
        }
        return forward;
    }

    /**
     * Do VPN Session Changed callback in VpnSessionCallback.
     * <p>
     * Session Changed only made by Online status changed.
     *
     * @param isOnline the is online
     * @param jsonStr  the json str
     */
    public static void notifyVpnSessionChanged(boolean isOnline, String jsonStr) {
        VpnLogger.d(TAG, "notifyVpnSessionChanged: isOnline=" + isOnline + ", contextJs=" + jsonStr);
        int count = VpnImplManager.notifyVpnSessionChanged(isOnline, jsonStr);
        VpnLogger.d(TAG, "notifyVpnSessionChanged: count=" + count);
    }

    /**
     * Forward VPN Session Changed callback in VpnSessionCallback from receiver.
     * <p>
     * Session Changed only made by Online status changed.
     *
     * @param isOnline the is online
     * @param jsonStr  the json str
     * @return wether trigger VPN Session State Changed
     */
    @SuppressWarnings("unused")
    public static boolean forwardVpnSessionChangedFromReceiver(boolean isOnline, String jsonStr) {
        boolean forward;
        // As with tunnel events, nothing is forwarded while receiver callbacks are disabled.
        if (isReceiverCallbackEnabled()) {
            forward = true;
            VpnLogger.d(TAG, "forwardVpnSessionChangedFromReceiver: isOnline=" + isOnline);
            VpnClientDispatcher.notifyVpnSessionChanged(isOnline, jsonStr);
        } else {
            forward = false;
        }
        return forward;
    }

    /**
     * Do Vpn Establish Callback.
     *
     * @param context           the context
     * @param callerFromMessage the caller from message
     * @return whether start via confirm
     */
    private static boolean doVpnEstablishConfirm(Context context, String callerFromMessage) {
        return VpnImplManager.doVpnEstablishConfirm(context, callerFromMessage);
    }

    /**
     * Start SP Network Connect Tunnel Activity.
     *
     * @param context     the context
     * @param fromMessage the from message
     * @return whether succeed to Start or not
     */
    public static boolean startSPNCTunnelActivity(Context context, String fromMessage) {
        try {
            VpnLogger.i(TAG, "startSPNCTunnelActivity: remark=" + fromMessage);
            // Any throwable from starting the activity is turned into false, so the caller can
            // fall through to its own failure handling.
            SPNCTunnelActivity.startEstablishVpnNCTunnel(context, fromMessage);
            return true;
        } catch (Throwable ex) {
            VpnLogger.e(TAG, "startSPNCTunnelActivity failed: " + ex, ex);
            return false;
        }
    }

    /**
     * Attempt Stop NC if is running, and NC will stop Vpn Proxy Service.
     *
     * @param context the context
     */
    public static void attemptStopVpn(Context context) {
        if (isNCMode()) {
            VpnLogger.w(TAG, "attemptStopVpn: attempt Stop NC.");
            attemptStopNC(context);
        } else {
            VpnLogger.w(TAG, "attemptStopVpn: Do nothing for not NC mode.");
        }
    }

    /**
     * Stop NC.
     *
     * @param context the context
     */
    public static void attemptStopNC(Context context) {
        SPTunStatus spTunStatus = getCurrentSPTunStatus();
        String statusText = VpnSdkHelper.decodeTunnelStatusText(spTunStatus.status);
        VpnLogger.d(TAG, "attemptStopNC: spTunStatus=" + spTunStatus);
        // When there is nothing to stop, state 0 is still broadcast so a pending tunnel request
        // ends. State 0 does not complete the connect callback.
        if (isVpnTunnelConnectedOrConnecting(spTunStatus)) {
            VpnLogger.w(TAG, "attemptStopNC: stop NC for for current status=" + statusText);
            stopNC(context);
        } else {
            String remark = "Not need stop NC for not connected status " + statusText;
            VpnLogger.i(TAG, "attemptStopNC: " + remark);
            notifyVpnTunnelChanged(0, 0, "Not need stop", remark);
        }
    }

    /**
     * Start NC Mobile SDK .
     *
     * @param context the context
     */
    public static void startNC(Context context) {
        VpnLogger.i(TAG, "startNC: time=" + VpnClientDispatcher.getTimeStr());
        // The toast, auto-login and error-count settings are read at call time, so setters take
        // effect only on the next start.
        VpnClientDispatcher.startNC(context, isNCToastMsg(), isNCAutoLogin(), getNCErrorTimes());
    }

    /**
     * Start NC .
     *
     * @param context the context
     */
    public static void startNC(Context context, boolean ncToastMsg, boolean ncAutoLogin, int ncErrorTime) {
        VpnLogger.i(TAG, "startNC: toastMsg=%b, autoLogin=%b, errorTimes=%d", ncToastMsg, ncAutoLogin, ncErrorTime);
        SPNCServiceManagement.startOrStopNC(context, true, ncToastMsg, ncAutoLogin, ncErrorTime);
    }

    /**
     * Stop NC.
     *
     * @param context the context
     */
    public static void stopNC(Context context) {
        VpnLogger.i(TAG, "stopNC: date=" + VpnClientDispatcher.getTimeStr());
        // Stopping goes through the same SDK entry with start=false and the flags set to false.
        SPNCServiceManagement.startOrStopNC(context, false, false, false);
    }

    /**
     * Logout.
     */
    @SuppressWarnings("unused")
    public static void logout() {
        VpnLogger.w(TAG, "logout: time=" + VpnClientDispatcher.getTimeStr());
        SPVPNClient.logout();
    }

    /**
     * Gets time str.
     *
     * @return the time str
     */
    private static String getTimeStr() {
        // The format follows the device locale and is meant for logs only.
        return new Date().toLocaleString();
    }

    /**
     * Get TunnelStatus.
     *
     * @return the current sp tun status
     */
    public static SPTunStatus getCurrentSPTunStatus() {
        return SPVPNClient.getTunnelStatus();
    }

    /**
     * Get TunnelStatus.
     *
     * @return the current tunnel status
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static int getCurrentTunnelStatus() {
        return getCurrentSPTunStatus().status;
    }

    /**
     * Check if curr status is connected (2).
     *
     * @return true ,if connected ,otherwise false
     */
    @SuppressWarnings("unused")
    public static boolean isCurrentTunnelConnected() {
        return getCurrentTunnelStatus() == 2;
    }

    /**
     * Check if curr status is connecting (1).
     *
     * @return true , if connecting ,otherwise false
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean isCurrentTunnelConnecting() {
        return getCurrentTunnelStatus() == 1;
    }

    /**
     * Check if curr status is stopped (0).
     *
     * @return true, if there is not running ,otherwise false
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean isCurrentTunnelStopped() {
        return getCurrentTunnelStatus() == 0;
    }

    /**
     * Check if curr status is service failed (4).
     *
     * @return true ,if service is failed ,otherwise false
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean isCurrentTunnelServiceFailed() {
        return getCurrentTunnelStatus() == 4;
    }

    /**
     * Check if curr status is error (3).
     *
     * @return true ,if in error[connect failed] ,otherwise false
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean isCurrentTunnelError() {
        return getCurrentTunnelStatus() == 3;
    }

    /**
     * Registers the session and tunnel state receivers with the SDK.
     *
     * @param context the context
     */
    private static void registerVpnReceivers(Context context) {
        // Each receiver is created and registered at most once per process, so a repeated call
        // does not register a second copy.
        if (sVpnSessionReceiver == null) {
            sVpnSessionReceiver = new VpnSessionReceiver();
            VpnLogger.i(TAG, "registerVpnReceivers: sVpnSessionReceiver=" + sVpnSessionReceiver);
            SPVPNClient.registSessionStateReceiver(context, sVpnSessionReceiver);
        }
        if (sVpnNcTunnelReceiver == null) {
            sVpnNcTunnelReceiver = new VpnNcTunnelReceiver();
            VpnLogger.i(TAG, "registerVpnReceivers: sVpnNcTunnelReceiver=" + sVpnNcTunnelReceiver);
            SPVPNClient.registVPNTunnelStateReceiver(context, sVpnNcTunnelReceiver);
        }
        sVpnReceiverRegistered = true;
    }

    /**
     * Ensure register vpn receiver.
     *
     * @param context the context
     */
    private static void registerVpnReceiversIfNeed(Context context) {
        // Registration happens only when receiver callbacks are enabled at init time. Enabling
        // them after init needs another init call before the receivers are registered.
        if (!isReceiverCallbackEnabled()) {
            return;
        }
        if (sVpnReceiverRegistered) {
            return;
        }
        registerVpnReceivers(context);
    }

    /**
     * Set NC Mode.
     *
     * @param force the force
     */
    public static void setNCMode(boolean force) {
        VpnLogger.w(TAG, "setNCMode: ncMode=" + force);
        VpnClientDispatcher.sNCMode = force;
    }

    /**
     * Whether NCMode.
     *
     * @return the boolean
     */
    public static boolean isNCMode() {
        return sNCMode;
    }

    /**
     * Is has initted.
     *
     * @return the boolean
     */
    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Is Vpn receiver has registed.
     *
     * @return the boolean
     */
    public static boolean isVpnReceiverRegistered() {
        return sVpnReceiverRegistered;
    }

    /**
     * Is vpn receiver has registed and callback enbaled.
     *
     * @return the boolean
     */
    public static boolean isVpnReceiverCallbackMode() {
        return isVpnReceiverRegistered() && isReceiverCallbackEnabled();
    }

    /**
     * Sets receiver callback enabled.
     *
     * @param enabled callback enabled.
     */
    @SuppressWarnings("unused")
    public static void setReceiverCallbackEnabled(boolean enabled) {
        sReceiverCallbackEnabled = enabled;
    }

    /**
     * Gets receiver callback enabled.
     *
     * @return receiver callback enabled.
     */
    public static boolean isReceiverCallbackEnabled() {
        return sReceiverCallbackEnabled;
    }

    /**
     * Sets whether the VPN login result is handled asynchronously.
     *
     * @param enabled ansyc mode enabled
     */
    @SuppressWarnings("unused")
    public static void setHandleLoginResultAsyncMode(boolean enabled) {
        sHandleLoginResultAsyncMode = enabled;
    }

    /**
     * Check the tunnel is connecting.
     *
     * @param spTunStatus the sp tun status
     * @return whether connecting or not
     */
    public static boolean isVpnTunnelConnecting(SPTunStatus spTunStatus) {
        return VpnSdkHelper.isSpTunnelConnecting(spTunStatus);
    }

    /**
     * Check the tunnel is connected.
     *
     * @param spTunStatus the sp tun status
     * @return wether connect or not
     */
    public static boolean isVpnTunnelConnected(SPTunStatus spTunStatus) {
        return VpnSdkHelper.isSpTunnelConnected(spTunStatus);
    }

    /**
     * Check the tunnel is connected or connecting.
     *
     * @param spTunStatus the sp tun status
     * @return wether connected or connecting or not
     */
    public static boolean isVpnTunnelConnectedOrConnecting(SPTunStatus spTunStatus) {
        return VpnSdkHelper.isSpTunnelConnectedOrConnecting(spTunStatus);
    }

    /**
     * Is Tunnel Connected or Connecting.
     *
     * @return Tunnel is Connected or Connecting or not.
     */
    @SuppressWarnings("unused")
    public static boolean isTunnelConnectedOrConnecting() {
        return isVpnTunnelConnectedOrConnecting(getCurrentSPTunStatus());
    }

    /**
     * Is Vpn connected,connecting,requesting.
     *
     * @return Vpn connected or connecting or requesting or not.
     */
    public static boolean isVpnConnectedOrRequesting() {
        // This covers the login flag and the live tunnel status. The tunnel requesting flag is not
        // consulted.
        return isVpnLoginRequesting() || isTunnelConnectedOrConnecting();
    }

    /**
     * To pwd stars str string.
     *
     * @param param the param
     * @return the string
     */
    public static String toPwdStarsStr(Properties param) {
        return VpnSdkHelper.toPwdStarsStr(param);
    }

    /**
     * Execute callback async .
     *
     * @param async the async
     */
    @SuppressWarnings("unused")
    public static void setExecuteCallbackAsyncMode(boolean async) {
        VpnImplManager.setExecuteCallbackAsyncMode(async);
    }

    /**
     * Sets vpn establish callback.
     *
     * @param callback the callback
     */
    public static void setEstablishCallback(VpnEstablishCallback callback) {
        VpnImplManager.setEstablishCallback(callback);
    }

    /**
     * Register vpn session callback.
     *
     * @param callback the callback
     */
    public static void registerSessionCallback(VpnSessionCallback callback) {
        VpnImplManager.registerSessionCallback(callback);
    }

    /**
     * Unregister vpn session callback.
     *
     * @param callback the callback
     */
    @SuppressWarnings("unused")
    public static void unregisterSessionCallback(VpnSessionCallback callback) {
        VpnImplManager.unregisterSessionCallback(callback);
    }

    /**
     * Register vpn tunnel callback.
     *
     * @param callback the callback
     */
    public static void registerTunnelCallback(VpnTunnelCallback callback) {
        VpnImplManager.registerTunnelCallback(callback);
    }

    /**
     * Unregister vpn tunnel callback.
     *
     * @param callback the callback
     */
    @SuppressWarnings("unused")
    public static void unregisterTunnelCallback(VpnTunnelCallback callback) {
        VpnImplManager.unregisterTunnelCallback(callback);
    }

    /**
     * Clear callback.
     */
    @SuppressWarnings("unused")
    public static void clearCallback() {
        VpnImplManager.clearCallback();
    }

    /**
     * Sets silent login callback.
     *
     * @param silentLoginCallback the DefaultParamCallback callback
     * @see #getSilentLoginParam()
     */
    public static void setSilentLoginCallback(ILoginCallback silentLoginCallback) {
        VpnClientDispatcher.sSilentLoginCallback = silentLoginCallback;
    }

    /**
     * Gets silent login callback.
     *
     * @return the DefaultParamCallback callback
     * @see #getSilentLoginParam()
     */
    @SuppressWarnings("unused")
    public static ILoginCallback getSilentLoginCallback() {
        return sSilentLoginCallback;
    }

    /**
     * Sets params login param required.
     * <p>Whether login require param or not</p>
     *
     * @param ignoreParamNull the ignore param null
     * @see #getSilentLoginParam()
     * @see #getSilentLoginParamFromCallback(boolean)
     */
    @SuppressWarnings("WeakerAccess")
    public static void setSilentLoginParamRequired(boolean ignoreParamNull) {
        VpnLogger.i(TAG, "setSilentLoginParamRequired: " + ignoreParamNull);
        // True makes getSilentLoginParam throw on a null or empty param. False lets such a param
        // through to the caller.
        sSilentLoginParamRequired = ignoreParamNull;
    }

    /**
     * Is login callback available boolean.
     *
     * @return the boolean
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess"})
    public static boolean isLoginCallbackAvailable() {
        return sSilentLoginCallback != null;
    }

    /**
     * Gets silent login param from callback.
     *
     * @param ignoreParamNull the ignore param null
     * @return the silent login param
     * @see #setSilentLoginCallback(ILoginCallback)
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static Properties getSilentLoginParamFromCallback(boolean ignoreParamNull) {
        Properties param;
        if (sSilentLoginCallback != null) {
            param = sSilentLoginCallback.onGetLoginParam();
        } else {
            param = null;
            VpnLogger.w(TAG, "getSilentLoginParam: Failed for sSilentLoginCallback is null");
        }
        boolean nullParam = param == null || param.isEmpty();

        // The exception is thrown only when the param is missing and the flag is true. Otherwise a
        // null or empty Properties is returned to the caller.
        if (nullParam && ignoreParamNull) {
            throw new IllegalStateException("getSilentLoginParam: Login param is required"
                    + ", but it null or empty"
                    + ", please set it by sSilentLoginCallback");
        }
        return param;
    }

    /**
     * Gets silent login param.
     * <p>If {@link #sSilentLoginParamRequired}, will throw IllegalStateException if null or empty</p>
     *
     * @return the silent login param
     * @see #setSilentLoginParamRequired(boolean)
     * @see #getSilentLoginParamFromCallback(boolean)
     */
    public static Properties getSilentLoginParam() {
        return getSilentLoginParamFromCallback(sSilentLoginParamRequired);
    }

    /**
     * Login silently.
     *
     * @param context the context
     */
    @SuppressWarnings("WeakerAccess")
    public static void loginSilently(final Context context) {
        loginSilently(context, null);
    }

    /**
     * Login silently.
     *
     * @param context  the context
     * @param callback the DefaultParamCallback callback
     */
    public static void loginSilently(final Context context, final ILoginCallback callback) {
        Properties param = null;
        if (callback != null) {
            Log.i(TAG, "loginSilently: Try to get param form my callback " + callback);
            param = callback.onGetLoginParam();
        }
        // Only a null param falls back to the default callback. An empty Properties from the given
        // callback is kept and ends in the 256 "Invalid param" branch.
        if (param == null) {
            Log.i(TAG, "loginSilently: param os null, try to get param form default callback " + callback);
            param = getSilentLoginParam();
        }
        if (param != null && !param.isEmpty()) {
            Log.d(TAG, "loginSilently: param=" + PwdUtils.toPwdStarsStr(param));
            // Silent login does not touch the requesting flags, the stored params or the connect
            // callback. Its result reaches only the given callback.
            SPVPNClient.login(context, param, new SPVPNClient.OnVPNLoginCallback() {
                @Override
                public void onVPNLoginMessage(int msgid, String msgtxt) {
                    Log.i(TAG, "onVPNLoginMessage: msgid=" + msgid + ", msg=" + msgtxt);
                    if (callback != null) {
                        callback.onVPNLoginMessage(msgid, msgtxt);
                    }
                }
            });
        } else {
            Log.e(TAG, "loginSilently.onConfirm:  Invalid param=" + param);
            if (callback != null) {
                callback.onVPNLoginMessage(256, "Invalid param");
            }
        }
    }

    /**
     * Has vpn connect callback.
     *
     * @return Has vpn connect callback
     */
    public static boolean hasVpnConnectCallback() {
        return sVpnConnectCallback != null;
    }

    /**
     * Execute vpn connect login callback.
     *
     * @param msgId    the msgid
     * @param msgText  the msgtxt
     * @param remark   the remark
     * @param callback the callback
     * @return whether handle or not.
     */
    public static boolean executeConnectLoginCallback(int msgId, String msgText, String remark, VpnConnectCallback callback) {
        boolean executed;
        if (callback != null) {
            executed = true;
            Log.i(TAG, "executeConnectLoginCallback: callback=" + callback);
            Log.i(TAG, "executeConnectLoginCallback: msgId=" + msgId
                    + ", msgText=" + msgText
                    + ", remark=" + remark
            );
            VpnConnectCallback connectCallback = callback;
            // The boolean returned by the callback is not used; this method reports true whenever
            // a callback exists.
            connectCallback.onVpnLoginResult(msgId, msgText, remark);
        } else {
            executed = false;
            Log.d(TAG, "executeConnectLoginCallback: callback is null");
        }
        return executed;
    }

    /**
     * Try deliver vpn tunnel result.
     *
     * @param tunnelResult the tunnel result
     */
    private static boolean tryNotifyVpnConnectCallback(VpnTunnelResult tunnelResult) {
        // Without a pending connect callback, tunnel results go only to the registered tunnel
        // callbacks.
        if (!hasVpnConnectCallback()) {
            return false;
        }
        if (tunnelResult == null) {
            Log.w(TAG, "tryNotifyVpnConnectCallback: tunnelResult is null");
            return false;
        }
        Log.d(TAG, "tryNotifyVpnConnectCallback: tunnelResult=" + tunnelResult);
        boolean notified = notifyConnectTunnelCallback(tunnelResult);
        Log.i(TAG, "tryNotifyVpnConnectCallback: notified=" + notified);
        return true;
    }

    /**
     * Reset vpn connect callback null.
     */
    protected static void resetVpnConnectCallbackNull() {
        if (sVpnConnectCallback != null) {
            Log.i(TAG, "resetVpnConnectCallbackNull: sVpnConnectCallback=" + sVpnConnectCallback);
            sVpnConnectCallback = null;
        }
    }

    /**
     * Notify callback.
     *
     * @param tunnelResult the tunnel result
     */
    private static boolean notifyConnectLoginCallback(VpnTunnelResult tunnelResult) {
        if (tunnelResult == null) {
            Log.w(TAG, "notifyConnectLoginCallback: tunnelResult is null");
            return false;
        }
        int state = tunnelResult.state;
        Log.i(TAG, "notifyConnectLoginCallback: state=" + state);
        // Only handle ended states.
        boolean executable = isVpnConnectCallbackExecutable(state);
        if (executable) {
            Log.i(TAG, "notifyConnectLoginCallback: tunnelResult=" + tunnelResult);
            boolean hasExecute = executeConnectLoginCallback(
                    state == 2 ? 0 : 256,
                    tunnelResult.errmsg,
                    tunnelResult.toString(),
                    sVpnConnectCallback
            );
            Log.i(TAG, "notifyConnectLoginCallback: VpnLoginCallback executed=" + hasExecute);
            // Clearing the callback means each connect callback receives at most one ended result.
            resetVpnConnectCallbackNull();
            return true;
        } else {
            Log.i(TAG, "notifyConnectLoginCallback: Ignored not ended tunnelResult=" + tunnelResult);
            return false;
        }
    }

    /**
     * Notify callback.
     *
     * @param tunnelResult the tunnel result
     */
    private static boolean notifyConnectTunnelCallback(VpnTunnelResult tunnelResult) {
        if (!hasVpnConnectCallback()) {
            Log.d(TAG, "notifyConnectTunnelCallback: has no Vpn Connect Callback");
            return false;
        }
        int state = tunnelResult.state;
        boolean executable = isVpnConnectCallbackExecutable(state);
        if (executable) {
            executeConnectTunnelCallback(tunnelResult, sVpnConnectCallback);
            // The stored callback is cleared after one ended-state delivery, so later state
            // changes reach only the registered tunnel callbacks.
            resetVpnConnectCallbackNull();
        }
        return false;
    }

    /**
     * Execute vpn connect callback.
     *
     * @param tunnelResult the tunnel result
     * @param callback     the callback
     * @return whether handle or not.
     */
    private static boolean executeConnectTunnelCallback(VpnTunnelResult tunnelResult, VpnConnectCallback callback) {
        boolean executed;
        if (callback != null) {
            executed = true;
            Log.i(TAG, "executeConnectTunnelCallback: " + callback
                    + ", tunnelResult=" + tunnelResult
            );
            callback.onVpnTunnelResult(tunnelResult);
        } else {
            executed = false;
            Log.w(TAG, "executeConnectTunnelCallback: callback is null");
        }
        return executed;
    }

    /**
     * Print changing log.
     *
     * @param tag         the tag
     * @param hint        the hint
     * @param oldValue    the old value
     * @param changeValue the change value
     */
    @SuppressWarnings("WeakerAccess")
    public static void printChangingLog(String tag, String hint, Object oldValue, Object changeValue) {
        VpnLogger.i(tag, hint + ": Changing from " + oldValue + " to " + changeValue);
    }

    /**
     * Print changing log VpnClientDispatcher.
     *
     * @param hint        the hint
     * @param oldValue    the old value
     * @param changeValue the change value
     */
    private static void printMyChangingLog(String hint, Object oldValue, Object changeValue) {
        printChangingLog(TAG, hint, oldValue, changeValue);
    }

    /**
     * Whether show toast message.
     *
     * @param ncToastMsg the nc toast msg
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void setNCToastMsg(boolean ncToastMsg) {
        printMyChangingLog("setNCToastMsg", sNCToastMsg, ncToastMsg);
        sNCToastMsg = ncToastMsg;
    }

    /**
     * Is nc toast msg boolean.
     *
     * @return the boolean
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean isNCToastMsg() {
        return sNCToastMsg;
    }

    /**
     * Sets nc auto login.
     *
     * @param ncAutoLogin the nc auto login
     */
    public static void setNCAutoLogin(boolean ncAutoLogin) {
        printMyChangingLog("setNCAutoLogin", sNCAutoLogin, ncAutoLogin);
        sNCAutoLogin = ncAutoLogin;
    }

    /**
     * Is nc auto login boolean.
     *
     * @return the boolean
     */
    public static boolean isNCAutoLogin() {
        return sNCAutoLogin;
    }

    /**
     * Sets nc error times.
     * <p> default 0
     *
     * @param ncErrorTimes the nc error times
     */
    @SuppressWarnings("unused")
    public static void setNCErrorTimes(int ncErrorTimes) {
        printMyChangingLog("setNCErrorTimes", sNCErrorTimes, ncErrorTimes);
        // No range check is done; the value goes unchanged to the next NC start.
        sNCErrorTimes = ncErrorTimes;
    }

    /**
     * Gets nc error times.
     *
     * @return the nc error times
     */
    public static int getNCErrorTimes() {
        return sNCErrorTimes;
    }

    /**
     * To write log file if needs.
     */
    @SuppressWarnings("WeakerAccess")
    public static void flushLog() {
        // This uses the platform log directly, so this line is written even when VpnLogger output
        // is off.
        android.util.Log.i(TAG, "flushLog: call SPVPNTool.setLogFlush() to write vpn log to file.");
        SPVPNTool.setLogFlush();
    }

    /**
     * Check vpn login is requesting.
     *
     * @return the boolean
     */
    public static boolean isVpnLoginRequesting() {
        return sVpnLoginRequesting;
    }

    /**
     * Set mark vpn login requesting or not.
     *
     * @param requesting the flag to check vpn login requesting
     */
    public static void setVpnLoginRequesting(boolean requesting) {
        VpnLogger.i(TAG, "setVpnLoginRequesting: " + requesting);
        VpnClientDispatcher.sVpnLoginRequesting = requesting;
        // Setting the flag re-arms the reset timer. Clearing it cancels all pending reset tasks
        // and drops the task, so the next set creates a fresh one.
        if (requesting) {
            setLoginRequestingResetTimer();
        } else {
            removeLoginRequestingResetTimer();
        }
    }

    /**
     * Set VPN Tunnel connect is start requsting or not.
     *
     * @param requesting the flag to check vpn tunnel starting requesting
     */
    public static void setVpnTunnelConnectRequesting(boolean requesting) {
        VpnLogger.i(TAG, "setVpnTunnelConnectRequesting: " + requesting);
        VpnClientDispatcher.sVpnTunnelConnectRequesting = requesting;
        if (requesting) {
            setVpnTunnelRequestingResetTimer();
        } else {
            removeVpnTunnelRequestingResetTimer();
        }
    }

    /**
     * Mark Vpn tunnel requesting or not.
     *
     * @param stateType the stateType
     */
    public static void markVpnTunnelRequesting(int stateType) {
        VpnLogger.i(TAG, "markVpnTunnelRequesting: state=" + stateType);
        // Only state 1 keeps a tunnel request open.
        if (stateType != 1) {
            VpnLogger.i(TAG, "markVpnTunnelRequesting: set sVpnTunnelConnectRequesting as false");
            setVpnTunnelConnectRequesting(false);
        }
    }

    /**
     * Is vpn tunnel connect requesting or not.
     *
     * @return the boolean
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess"})
    public static boolean isVpnTunnelConnectRequesting() {
        return sVpnTunnelConnectRequesting;
    }

    /**
     * Vpn(Login and tunnel) connect requesting .
     *
     * @return the boolean
     */
    public static boolean isVpnConnectRequesting() {
        // This is true if either the login flag or the tunnel flag is set. Both flags are also
        // cleared by their own timeout.
        return isVpnTunnelConnectRequesting() || isVpnLoginRequesting();
    }

    /**
     * Sets login request cleaner timer.
     */
    private static void setLoginRequestingResetTimer() {
        int delayMillis = getVpnConnectRequestingTimeout();
        // With a non-positive timeout no reset task is posted at all.
        if (delayMillis <= 0) {
            Log.w(TAG, "setLoginRequestingResetTimer: Invalid delayMillis=" + delayMillis);
            return;
        }
        if (sVpnLoginRequestingTask == null) {
            sVpnLoginRequestingTask = new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "sVpnLoginRequestingTask.run: reset sVpnLoginRequesting as false");
                    // This writes the field directly instead of going through
                    // setVpnLoginRequesting, so the task reference stays set and is reused by the
                    // next timer.
                    VpnClientDispatcher.sVpnLoginRequesting = false;
                }
            };
        }
        Runnable task = sVpnLoginRequestingTask;
        Log.i(TAG, "setLoginRequestingResetTimer: post " + task + ", delayMillis=" + delayMillis);
        // Posting while an earlier copy of the same task is still pending leaves two copies
        // queued. Clearing the flag through setVpnLoginRequesting(false) removes every pending
        // copy at once, because removeCallbacks matches by runnable identity. The task runs on the
        // main looper.
        sH.postDelayed(task, delayMillis);
    }

    /**
     * Remove login request cleaner timer.
     */
    private static void removeLoginRequestingResetTimer() {
        if (sVpnLoginRequestingTask != null) {
            sH.removeCallbacks(sVpnLoginRequestingTask);
            Log.i(TAG, "removeLoginRequestingResetTimer: removed callback " + sVpnLoginRequestingTask);
            sVpnLoginRequestingTask = null;
        }
    }

    /**
     * Sets VPN Tunnel requesting cleaner timer.
     */
    private static void setVpnTunnelRequestingResetTimer() {
        int delayMillis = getVpnConnectRequestingTimeout();
        if (delayMillis <= 0) {
            Log.w(TAG, "setVpnTunnelRequestingResetTimer: Invalid delayMillis=" + delayMillis);
            return;
        }
        if (sVpnTunnelRequestingTask == null) {
            sVpnTunnelRequestingTask = new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "sVpnTunnelRequestingTask.run: reset sVpnTunnelConnectRequesting as false");
                    VpnClientDispatcher.sVpnTunnelConnectRequesting = false;
                }
            };
        }
        // As with the login timer, this may queue a second copy.
        // setVpnTunnelConnectRequesting(false) removes all of them.
        Runnable task = sVpnTunnelRequestingTask;
        Log.i(TAG, "setVpnTunnelRequestingResetTimer: post " + task + ", delayMillis=" + delayMillis);
        sH.postDelayed(task, delayMillis);
    }

    /**
     * Remove VPN Tunnel request cleaner timer.
     */
    private static void removeVpnTunnelRequestingResetTimer() {
        if (sVpnTunnelRequestingTask != null) {
            sH.removeCallbacks(sVpnTunnelRequestingTask);
            Log.i(TAG, "removeVpnTunnelRequestingResetTimer: removed callback " + sVpnTunnelRequestingTask);
            sVpnTunnelRequestingTask = null;
        }
    }

    /**
     * Sets connect request cleaner timer.
     */
    @SuppressWarnings("unused")
    private static void setConnectRequestingTimer() {
        setLoginRequestingResetTimer();
        setVpnTunnelRequestingResetTimer();
    }

    /**
     * Remove connect request cleaner timer.
     */
    @SuppressWarnings("unused")
    private static void removeConnectRequestingTimer() {
        removeVpnTunnelRequestingResetTimer();
        removeLoginRequestingResetTimer();
    }


    /**
     * Sets vpn connect requesting timeout.
     *
     * @param delayMillis the requesting timeout
     */
    public static void setVpnConnectRequestingTimeout(int delayMillis) {
        Log.i(TAG, "setVpnConnectRequestingTimeout: " + delayMillis);
        // Zero or a negative value turns off the automatic reset of both requesting flags, so a
        // request whose result never arrives keeps later connects and logins rejected until a flag
        // is cleared explicitly. The new value applies only to timers armed after this call.
        sVpnConnectRequestingTimeout = delayMillis;
    }

    /**
     * Gets vpn connect requesting timeout.
     *
     * @return vpn connect requesting timeout
     */
    public static int getVpnConnectRequestingTimeout() {
        return sVpnConnectRequestingTimeout;
    }

    /**
     * Load server custom error.
     *
     * @param context           the context
     * @param applicationCode   the application code
     * @param applicationLabel  the application label
     * @param spMessageCallback the sp message callback
     */
    public static void loadServerCustomError(Context context, String applicationCode, int applicationLabel, SPMessageCallback spMessageCallback) {
        // A null context is reported through the callback with id -1 instead of throwing.
        if (context == null) {
            PLog.w("loadServerCustomError: context == null");
            if (spMessageCallback != null) {
                spMessageCallback.onMessageCallback(-1, "context == null");
            }
            return;
        }
        // The application context is preferred so the background task does not hold on to an
        // Activity. The label is passed as text, for example 5 becomes "5".
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        GetCustomErrorATSDK getCustomError = new GetCustomErrorATSDK(appContext, spMessageCallback);
        PLog.i("loadServerCustomError: Starting task=" + getCustomError);
        getCustomError.execute(applicationCode, String.valueOf(applicationLabel));
    }

    /**
     * Gets current build flavor.
     *
     * @return the current build flavor
     */
    public static String getCurrentBuildFlavor() {
        return "standard";
    }

    /**
     * Gets sdk build time.
     *
     * @return the sdk build time
     */
    @SuppressWarnings("unused")
    public static String getSdkBuildTime() {
        return "2025-01-16 11:10:59";
    }

    /**
     * Is vpn connect callback executable.
     *
     * @param state the state
     * @return the boolean
     */
    private static boolean isVpnConnectCallbackExecutable(int state) {
        // The ended tunnel states are 2 (connected), 3 (error) and 4 (service failed).
        return state == 2
                || state == 3
                || state == 4
                ;
    }
}
