/*
 * Drives a VPN portal login as a small state machine. It fetches portal info from a gateway and
 * authenticates against a chosen auth server, with an optional second verification step. It then
 * fetches user data, possibly binds the device, checks for an app update and publishes everything
 * into the shared PortalSession. Every request goes through vpnRequest, which either blocks and
 * feeds the response straight into onGatewayBrokerRsp (sync mode) or registers this object as the
 * asynchronous callback. onGatewayBrokerRsp routes each response by msgid to a parser that
 * advances stage and issues the next request, so the expected order is vpnConnect, then vpnAuth
 * (and vpnVerify for a second step), then the user-data chain ending in accomplish. The auth
 * chain, stage, vpn_host/vpn_port, portalInfo, userinfo and userdata are shared state changed
 * along that path, and listeners are told through OnAuthModelCallback on the main thread.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPPrefUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPHaLineInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPAuthModel implements GatewayBroker.BrokerCallback, SPAuthStages {

    /**
     * Stage values: STAGE_CONNECT until a portal response is parsed, STAGE_AUTH_UNAME once an auth
     * server is chosen, STAGE_AUTH_VCODE when a second-step server is appended, and
     * STAGE_AUTH_OVER set only by accomplish; goBack returns from 1 or 2 to 0.
     */
    public static final int STAGE_AUTH_OVER = 10;
    public static final int STAGE_AUTH_UNAME = 1;
    public static final int STAGE_AUTH_VCODE = 2;
    public static final int STAGE_CONNECT = 0;

    /**
     * Every method here is invoked through a fire* helper, which calls it directly on the main
     * thread or posts it there with a 5 ms delay; with no callback registered the events are
     * dropped.
     */
    public interface OnAuthModelCallback{
        void onAuthModelBusy(SPAuthModel model, boolean busy, String notice);
        void onAuthModelStageChanged(SPAuthModel model, int stage);
        void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo serverInfo);
        void onAuthModelError(SPAuthModel model, int errcode, String errmsg);
    }

    /**
     * Falls back to the application context when the constructor receives null.
     */
    private Context mContext = null;
    /**
     * Persisted details of the last login, loaded in the constructor; getUsername, getPassword and
     * parsePortalResponse use it to prefill names and preselect a server.
     */
    public SPAuthRecord record;
    public int stage;
    /**
     * Copied into mTrack.auto_login when the first auth step succeeds; when false, saveTracks
     * blanks the stored password.
     */
    public boolean remember;
    /**
     * Gateway address used by every request; parsePortalResponse may replace the port with
     * vpnPortEx and setLoadBalance may replace both with a less loaded line.
     */
    public String vpn_host = "";
    public int vpn_port = 443;
    public SPPortalInfo portalInfo;
    public SPUserInfo userinfo;
    public SPUserDataInfo userdata;

    private OnAuthModelCallback mCallback;
    /**
     * Login record built from a successful sac_auth response and extended by sac_auth_sub; it
     * reaches storage only through saveTracks. A sac_auth_sub response expects it to exist
     * already.
     */
    private SPAuthRecord mTrack;
    /**
     * Index 0 is the first-step server and the last entry is the current one; more than one entry
     * makes vpnAuth send sac_auth_sub instead of sac_auth.
     */
    private List<SPAuthServerInfo> mAuthChain = new ArrayList<>();

    /**
     * Extras of the first-step auth, handed to PortalSession.setLogin by accomplish.
     */
    private SPLiteBundle mExtras;

    /**
     * First-step auth request, kept so accomplish can refresh its ticket and store it on the
     * session.
     */
    private GatewayReq mLoginReq;

    /**
     * Broker of the latest request; null means nothing is pending. onGatewayBrokerRsp clears it
     * and getGatewayResponse reads its response.
     */
    private GatewayBroker mPendingBroker;
    // Indicates TF App repacked
    private boolean mIsRepacked;
    /**
     * Set once the bind request is sent, so the user-data response that follows the bind does not
     * bind again; reset when an asynchronous first-step auth finishes.
     */
    private boolean mHasBinded;
    // Indicates the first portal request from the main thread runs in a new sub thread.
    private boolean mFirstTime = true;
    // Indicates request portal and user data in sync mode.
    private boolean mRequestSyncMode;
    /**
     * Package configuration: loaded from the context for repacked apps, defaults otherwise.
     */
    public SPortalConf pkgconfig;

    // Save portal response status
    private boolean mPortalRspOk;
    // Save auth response status
    private boolean mAuthRspOk;
    // Save user data response status
    private boolean mUserDataRspOk;

    // QRCode verify code state
    public boolean qrcode_state = true;

    // Enables attemptUpdateSessionAuthInfo
    private boolean mUpdateSessionAuthInfoFirstEnabled;

    /**
     * Order matters: the app context and native library are set up before config and record load,
     * and reset() wipes vpn_host and vpn_port, which is why pkgconfig's address is applied after
     * it.
     */
    public SPAuthModel(Context context, OnAuthModelCallback callback, boolean repacked) {
        mUpdateSessionAuthInfoFirstEnabled = true;

        mContext = context == null ? SPApplication.appContext() : context;
        SPApplication.setAppContext(mContext);
        SPLibBridge.initLibrary(mContext);

        mIsRepacked = repacked;
        pkgconfig = mIsRepacked ? SPortalConf.load(mContext) : new SPortalConf();
        record = new SPAuthRecord();
        record.load(mContext);
        // Any positive stored flag turns the QR-code state on.
        qrcode_state = (record.qrcode_flag > 0);

        reset();

        mCallback = callback;
        vpn_host = SPStringUtil.opt(pkgconfig.vpn_host);
        vpn_port = pkgconfig.vpn_port;
    }

    /**
     * Chains with no callback, so every fire* helper returns early; sync mode is set after the
     * main constructor, whose reset does not touch it.
     */
    public SPAuthModel(Context context, boolean repacked, boolean bRequestSyncMode) {
        this(context, null, repacked);
        PLog.i("SPAuthModel: repacked=%b, requestSyncMode=%b", repacked, bRequestSyncMode);
        mRequestSyncMode = bRequestSyncMode;
    }

    /**
     * Defaults to a non-repacked app in sync mode.
     */
    public SPAuthModel(Context context) {
        this(context, false, true);
    }

    /**
     * Clears per-connection state only; record, mTrack, userdata, remember and mHasBinded survive.
     */
    private void reset() {
        vpn_host = "";
        vpn_port = 443;
        portalInfo = null;
        userinfo = null;

        stage = STAGE_CONNECT;
        mAuthChain.clear();
        mPendingBroker = null;

        mExtras = null;
        mLoginReq = null;
    }

    /**
     * Skips portal and auth by restoring userinfo and portalInfo from the JSON saved by
     * parsePortalResponse and onBrokerAuthResponse, then requests user data with the cached
     * ticket.
     */
    public void vpnSilentLogin(String addr, int port){
        vpn_host = addr;
        vpn_port = port;

        String userinfoJson = SPPrefUtil.getVpnPrefString(mContext, "KEY_USER_INFO_JSON", "");
        String portalInfoJson  = SPPrefUtil.getVpnPrefString(mContext, "KEY_PORTAL_INFO_JSON", "");

        // If either saved JSON is missing, no request is sent.
        if (TextUtils.isEmpty(userinfoJson) || TextUtils.isEmpty(portalInfoJson)) {
            PLog.e("vpnSilentLogin sp data is null!");
            return;
        }

        try {
            userinfo = SPUserInfo.fromBrokerJSON(new JSONObject(userinfoJson));
            portalInfo = SPPortalInfo.fromBrokerJSON(new JSONObject(portalInfoJson));
        }catch (JSONException e){
            e.printStackTrace();
            PLog.e("vpnSilentLogin JSONException e:" + e);
        }

        vpnGetUserdata();
    }

    /**
     * Precedence: a carried name (carry 1 or 2) wins. On a one-server chain the autologin config
     * name comes next, then the remembered name if the current server matches record.auth_server.
     * On a two-server chain the remembered second-step name is used if its server matches.
     * Example: chain size 1, autologin off, record.auth_server equal to the current name and
     * record.username "u1" gives "u1". Requires a current server.
     */
    public String getUsername() {
        final SPAuthServerInfo serverInfo = currentAuthServer();
        String ret = "";
        if (serverInfo.carry == 1 || serverInfo.carry == 2) {
            ret = serverInfo.carry_uname;
        }
        else if (mAuthChain.size() == 1) {
            if (pkgconfig.auth_autologin) {
                ret = SPStringUtil.opt(pkgconfig.auth_username);
            }
            else if (currentAuthServer().name.equals(record.auth_server) && SPStringUtil.opt(record.username).length() > 0) {
                ret = SPStringUtil.opt(record.username);
            }
        }
        else if (mAuthChain.size() == 2 && currentAuthServer().name.equals(record.second_authname)) {
            ret = SPStringUtil.opt(record.second_uname);
        }

        return SPStringUtil.opt(ret);
    }

    /**
     * Only carry 2 supplies a carried password, and a remembered password is returned only when
     * record.auto_login is set; second-step servers get the empty string.
     */
    public String getPassword() {
        final SPAuthServerInfo serverInfo = currentAuthServer();
        String ret = "";
        if (serverInfo.carry == 2) {
            ret = serverInfo.carry_passw;
        }
        else if (mAuthChain.size() == 1) {
            if (pkgconfig.auth_autologin) {
                ret = pkgconfig.auth_password;
            }
            else if (record.auto_login && currentAuthServer().name.equals(record.auth_server) && !TextUtils.isEmpty(record.password)) {
                ret = record.password;
            }
        }

        return ret == null ? "" : ret;
    }

    /**
     * Does nothing before a first-step auth has succeeded. With config autologin the credentials
     * come from pkgconfig, so the stored track is wiped of them.
     */
    public void saveTracks() {
        if(mTrack != null) {
            if (pkgconfig.auth_autologin) {
                mTrack.username = "";
                mTrack.password = "";
                mTrack.qrcode_flag = 0;
                mTrack.auto_login = false;
            }
            else if (!mTrack.auto_login) {
                mTrack.password = "";
            }

            mTrack.store(mContext);
        }
    }

    public boolean hasPendingTask() {
        return mPendingBroker != null;
    }

    /**
     * Off the main thread it reposts itself, and the re-entered call then takes the direct branch.
     */
    public void fireBusy(final boolean busy, final String notice) {
        if (mCallback == null) return;

        if (SPSystemUtil.isRunInMainThread()) {
            mCallback.onAuthModelBusy(this, busy, notice);
        }
        else {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fireBusy(busy, notice);
                }
            }, 5);
        }
    }

    /**
     * Posts the callback directly instead of re-entering, so the warning is logged once.
     */
    private void fireError(final int errcode, final String errmsg) {
        PLog.w("fireError: errcode=0X%08X, errmsg=%s", errcode, errmsg);

        if (mCallback == null) return;

        if (SPSystemUtil.isRunInMainThread()) {
            mCallback.onAuthModelError(this, errcode, errmsg);
        }
        else {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onAuthModelError(SPAuthModel.this, errcode, errmsg);
                }
            }, 5);
        }
    }

    private void fireStageChanged(final int stage) {
        PLog.i("fireStageChanged: stage=%d", stage);

        if (mCallback == null) return;

        if (SPSystemUtil.isRunInMainThread()) {
            mCallback.onAuthModelStageChanged(this, stage);
        }
        else {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fireStageChanged(stage);
                }
            }, 5);
        }
    }

    /**
     * The reposted call reads currentAuthServer when it runs, not when it was queued.
     */
    private void fireAuthServerChanged() {
        if (mCallback == null) return;

        if (SPSystemUtil.isRunInMainThread()) {
            mCallback.onAuthModelAuthChanged(this, currentAuthServer());
        }
        else {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fireAuthServerChanged();
                }
            }, 5);
        }
    }

    /**
     * Last chain entry, or null when the chain is empty.
     */
    public SPAuthServerInfo currentAuthServer() {
        return mAuthChain.size() > 0 ? mAuthChain.get(mAuthChain.size() - 1) : null;
    }

    /**
     * Requires portalInfo and a valid index; replaces the whole chain, dropping any second-step
     * server.
     */
    public SPAuthServerInfo setAuthServer(final int index) {
        final SPAuthServerInfo sel = portalInfo.authList.get(index);
        mAuthChain.clear();
        mAuthChain.add(sel);
        fireAuthServerChanged();
        return sel;
    }

    /**
     * An unmatched name falls back to the first server, which needs a non-empty authList.
     */
    public SPAuthServerInfo setAuthServer(final String name) {
        for (int i = 0; i < portalInfo.authList.size(); ++i) {
            if (SPStringUtil.opt(portalInfo.authList.get(i).name).equals(name)) {
                return setAuthServer(i);
            }
        }
        return setAuthServer(0);
    }

    /**
     * Pending broker and busy state are cleared before dispatch, so any request started by a
     * handler becomes the new pending one.
     */
    @Override
    public void onGatewayBrokerRsp(GatewayRsp rsp) {
        mPendingBroker = null;
        fireBusy(false, "");

        PLog.i("onGatewayBrokerRsp msgid=%s, errcode=%d, errmsg=%s",
                rsp.msgid, rsp.errcode, rsp.errmsg);
        SPVPNTool.setLogFlush();

        // Auth responses go to onBrokerAuthResponse even on error, which decides itself which
        // error codes count as success.
        if ("sac_auth".equals(rsp.msgid) || "sac_auth_sub".equals(rsp.msgid)) {
            onBrokerAuthResponse(rsp);
            return;
        }

        // An app-list response finishes the login even on error; parseAppList then returns false
        // without setting update info. Other error responses stop here after firing the error.
        if ("sac_app_list".equals(rsp.msgid)) {
            parseAppList(rsp);
            accomplish();
        }
        else if (rsp.errcode != 0) {
            PLog.w("onGatewayBrokerRsp: Error msgid=%s, errcode=%d, errmsg=%s",
                    rsp.msgid, rsp.errcode, rsp.errmsg);
            fireError(rsp.errcode, rsp.errmsg);
            return;
        }

        if ("sac_get_portal".equals(rsp.msgid)) {
            PLog.v("onGatewayBrokerRsp: sac_get_portal msgrsp.json=%s",
                    SPJSONUtil.toString(rsp.json));
            final boolean ok = parsePortalResponse(rsp);
            PLog.d("onGatewayBrokerRsp: portal response ok=%b", ok);
            PLog.v("onGatewayBrokerRsp: Parsed portalInfo=%s",
                    portalInfo != null ? portalInfo.toString() : "<null>");
        }
        else if ("sac_get_userdata".equals(rsp.msgid)) {
            PLog.v("onGatewayBrokerRsp getUserData==>%s", rsp.json);
            final boolean ok = parseUserDataResponse(rsp);
            PLog.d("onGatewayBrokerRsp: User data response ok=%b", ok);
            PLog.v("onGatewayBrokerRsp: Parsed userdata=%s",
                    rsp.toString());
        }
        else if ("sac_bind_host".equals(rsp.msgid)) {
            vpnGetUserdata();
        }
    }

    protected boolean parseAppList(GatewayRsp msgrsp) {
        if (msgrsp.errcode != 0) return false;
        if (msgrsp.json == null) return false;

        final String pkg_name = mContext.getPackageName();
        SPAppInfo maxMtimeInfo = null;

        final JSONArray arr = msgrsp.json.optJSONArray("applist");
        for (int i = 0; arr != null && i < arr.length(); ++i) {
            if (arr.optJSONObject(i) == null) continue;
            if (pkg_name.equals(arr.optJSONObject(i).optString("package_name"))){
                SPAppInfo tempInfo = SPAppInfo.fromBrokerJSON(arr.optJSONObject(i));
                if (maxMtimeInfo == null || tempInfo.mtime > maxMtimeInfo.mtime) maxMtimeInfo = tempInfo;
            }
        }

        if (maxMtimeInfo != null && maxMtimeInfo.mtime != SPSystemUtil.getAppPackTime(mContext) / 1000L) {
            if (!TextUtils.isEmpty(maxMtimeInfo.iconfile))
                maxMtimeInfo.iconfile = String.format(Locale.ENGLISH, "https://%s:%d%s",
                        vpn_host, vpn_port, maxMtimeInfo.iconfile);
            if (!TextUtils.isEmpty(maxMtimeInfo.appfile))
                maxMtimeInfo.appfile = String.format(Locale.ENGLISH, "https://%s:%d/fw/down.php?id=%d",
                        vpn_host, vpn_port, maxMtimeInfo.appid);

            userdata.pkg_appinfo = maxMtimeInfo;
        }

        return true;
    }

    /**
     * Saves the raw JSON for vpnSilentLogin and publishes portalInfo to the session before any
     * checks.
     */
    protected boolean parsePortalResponse(GatewayRsp msgrsp) {
        if (msgrsp == null) {
            PLog.w("parsePortalResponse: msgrsp is null");
            return false;
        }

        SPPrefUtil.setVpnPrefString(SPApplication.appContext(),
                "KEY_PORTAL_INFO_JSON", msgrsp.json.toString());
        portalInfo = SPPortalInfo.fromBrokerJSON(msgrsp.json);
        PortalSession.instance(mContext).portalInfo = portalInfo;

        final JSONObject prm = new JSONObject();
        // A positive vpnPortEx replaces the port for later requests and turns on the native
        // ssl_smx_global option; otherwise it is turned off.
        if (portalInfo.vpnPortEx > 0) {
            vpn_port = portalInfo.vpnPortEx;
            PortalSession.setVpnAddress(vpn_host, vpn_port, vpn_host);
            SPJSONUtil.put(prm, "ssl_smx_global", "1");
        }
        else {
            SPJSONUtil.put(prm, "ssl_smx_global", "0");
        }
        SPJSONUtil.put(prm, "ssl_smx_global_only", "1");
        SPLibBridge.exeCmdEx("sys_set_oem", prm);

        // Server choice order: the remembered record.auth_server, then pkgconfig.auth_server, then
        // the first listed. With an empty list an error fires and stage stays at STAGE_CONNECT.
        mAuthChain.clear();
        if (portalInfo.authList.size() > 0) {
            SPAuthServerInfo next = portalInfo.getAuthServerByName(record.auth_server);
            if (next == null) next = portalInfo.getAuthServerByName(pkgconfig.auth_server);
            if (next == null) next = portalInfo.authList.get(0);
            mAuthChain.add(next);
            stage = STAGE_AUTH_UNAME;
            fireStageChanged(stage);
            PLog.d("parsePortalResponse: Done");
            return true;
        }
        else {
            PLog.w("parsePortalResponse: Invalid portalInfo.authList=" + portalInfo.authList);
            fireError(0X02000402, "无效认证服务器");
            return false;
        }
    }

    /**
     * May switch to a less loaded line first. If binding is required and not yet done, it sends
     * the bind request and defers the rest until the bind response triggers another user-data
     * fetch.
     */
    protected boolean parseUserDataResponse(GatewayRsp msgrsp) {
        if (msgrsp == null) {
            PLog.w("parseUserDataResponse: msgrsp is null");
            return false;
        }

        userdata = SPUserDataInfo.fromBrokerJSON(msgrsp.json);
        if (userdata.getHaLineInfo() != null && userdata.getHaLineInfo().size() > 0) {
            setLoadBalance(userdata);
        }
        if (userdata.needsBind != 0 && !mHasBinded) {
            vpnPutHostBinddings();
            return true;
        }

        // Policy comes from pkgconfig.app_policy JSON; missing keys read as 0 or false.
        final JSONObject json = SPJSONUtil.parseObject(pkgconfig.app_policy);
        userdata.policy.pkgappNCEnable = json.optInt("nc_enable", 0) != 0;
        userdata.policy.pkgappNotifyEnable = json.optInt("notify_enable", 0) != 0;
        userdata.policy.pkgappUpgrade = json.optInt("upgrade_policy", 0);
        // Only repacked apps with a non-zero upgrade policy query the app list, and accomplish
        // then runs when that response arrives; otherwise login completes now.
        if (mIsRepacked && userdata.policy.pkgappUpgrade != 0) {
            PLog.v("Check Update");
            fireBusy(true, "检查APP更新");
            final GatewayReq req = new GatewayReq("sac_app_list");
            req.ticket_str = userinfo.ticketstr;
            req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify) ? mContext.getPackageName() : pkgconfig.app_identify);
            req.data.put("package_name", mContext.getPackageName());
            req.data.put("os", "Android");
            mPendingBroker = vpnRequest(req, this);
        }
        else {
            accomplish();
        }

        return true;
    }

    /**
     * Picks the line with the smallest load. The first item is always taken because the
     * placeholder has no ip, and ties keep the earlier line. Example: loads 30, 10, 10 select the
     * second. It switches only when vpn_host and the chosen ip are non-empty and host or port
     * differs; the old address is kept as the float port first. The global balance flag is set
     * even without a switch.
     */
    private void setLoadBalance(SPUserDataInfo userInfo) {
        SPVPNClient.loadBalanceStatue = true;
        SPHaLineInfo finalInfo = new SPHaLineInfo();
        for (SPHaLineInfo item : userInfo.getHaLineInfo()) {
            if(TextUtils.isEmpty(finalInfo.ip) || item.load < finalInfo.load) {
                finalInfo = item;
            }
        }

        if(!TextUtils.isEmpty(vpn_host) && !TextUtils.isEmpty(finalInfo.ip) && !(vpn_host.equals(finalInfo.ip) && vpn_port == finalInfo.port)) {
            PortalSession.setHaFloatPort(vpn_host, vpn_port);
            SPLibBridge.setHaVpnAddress(finalInfo.ip, finalInfo.port);
            PortalSession.setHaVpnAddress(finalInfo.ip, finalInfo.port);
            vpn_host = finalInfo.ip;
            vpn_port = finalInfo.port;
        }
    }

    /**
     * Requires userinfo and portalInfo. It copies the login into PortalSession, using the
     * first-step server as the session server, and refreshes the login request's ticket to the
     * latest one.
     */
    private void accomplish() {
        PLog.i("accomplish: Update portal session info and then fire stage changed");
        PLog.d("accomplish: username=%s", userinfo.username);

        PortalSession session = PortalSession.instance(mContext);
        PortalSession.setVpnAddress(vpn_host, vpn_port, vpn_host, true, portalInfo.vpnIPFixed);
        session.username = userinfo.username;
        session.password = userinfo.password;
        if (!mAuthChain.isEmpty()) {
            session.authsvr = mAuthChain.get(0);
            userinfo.authsvr = session.authsvr;
        }
        session.setLogin(userinfo, mExtras);
        session.portalInfo = portalInfo;
        if (mLoginReq != null) mLoginReq.ticket_str = userinfo.ticketstr;
        session.loginBrokerReq = mLoginReq;

        // stage is set before the listener runs, which reads it when the delayed call fires.
        stage = STAGE_AUTH_OVER;
        session.setUserdata(userdata);

        // The stage event is delayed: posted 1000 ms later from the main thread, or sent after a
        // 200 ms sleep elsewhere.
        if (SPSystemUtil.isRunInMainThread()) {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fireStageChanged(stage);
                }
            }, 1000);
        }
        else {
            SPSystemUtil.sleepEx(200);
            fireStageChanged(stage);
        }
    }

    /**
     * Writes credentials to both the session and session.me(); a null authsvr keeps the previous
     * server.
     */
    public void updateSessionAuthInfo(String username, String password, final SPAuthServerInfo authsvr) {
        final PortalSession session = PortalSession.instance(mContext);
        // VPN ADDRESS
        PLog.d("updateSessionAuthInfo: vpn_host=%s, vpn_port=%d", vpn_host, vpn_port);
        PortalSession.setHaVpnAddress(vpn_host, vpn_port);
        PLog.d("updateSessionAuthInfo: Update session username=%s", username);
        session.me().username = username;
        session.me().password = password;
        session.username = username;
        session.password = password;
        if (authsvr != null) {
            PLog.d("updateSessionAuthInfo: Update session authServer=%s", authsvr.toString());
            session.authsvr = authsvr;
            session.me().authsvr = authsvr;
        }
    }

    /**
     * Gated by a flag that the constructor sets to true.
     */
    public void attemptUpdateSessionAuthInfo(String username, String password, final SPAuthServerInfo authsvr) {
        if (mUpdateSessionAuthInfoFirstEnabled) {
            PLog.i("attemptUpdateSessionAuthInfo: To update session auth info");
            updateSessionAuthInfo(username, password, authsvr);
        }
    }

    public void setUpdateSessionAuthInfoFirstEnabled(boolean enabled) {
        mUpdateSessionAuthInfoFirstEnabled = enabled;
    }

    /**
     * Error code 0 and 0X02000429 are both handled as success. The raw JSON is saved for
     * vpnSilentLogin.
     */
    private void onBrokerAuthResponse(GatewayRsp msgrsp) {
        if (msgrsp.errcode != 0 && msgrsp.errcode != 0X02000429) {
            PLog.w("onBrokerAuthResponse: Fire Error errcode=0X%08X, errmsg=%s",
                    msgrsp.errcode, msgrsp.errmsg);
            fireError(msgrsp.errcode, msgrsp.errmsg);
            return;
        }

        SPPrefUtil.setVpnPrefString(SPApplication.appContext(),
                "KEY_USER_INFO_JSON", msgrsp.json.toString());

        SPUserInfo next = SPUserInfo.fromBrokerJSON(msgrsp.json);

        final SPAuthServerInfo nextsvr = next.authsvr;
        PLog.v("onBrokerAuthResponse next.sub_id=%d, nex.sub_type=%d",
                nextsvr.sub_id, nextsvr.sub_type);

        // Record the login track for auto login and for the second authentication step
        if ("sac_auth".equals(msgrsp.msgid)) {
            next.password = msgrsp.callbackData.getStr("password");
            mTrack = new SPAuthRecord();
            mTrack.vpn_host = vpn_host;
            mTrack.vpn_port = vpn_port;
            mTrack.auth_server = mAuthChain.get(0).name;
            mTrack.auto_login = remember;
            mTrack.qrcode_flag = msgrsp.callbackData.getInt("qrcode_flag");
            mTrack.username = msgrsp.callbackData.getStr("username");
            mTrack.password = msgrsp.callbackData.getStr("password");
            userinfo = next;
        }
        else if ("sac_auth_sub".equals(msgrsp.msgid)) {
            mTrack.second_authname = currentAuthServer().name;
            mTrack.second_uname = msgrsp.callbackData.getStr("username");
        }

        PLog.i("onBrokerAuthResponse: mRequestSyncMode=" + mRequestSyncMode);
        // Current auth complete, if has next auth try to move else login over
        if ((!mRequestSyncMode && nextsvr.sub_id == 0)) {
            PLog.i("onBrokerAuthResponse: to executing vpn Get User data");
            mHasBinded = false;
            vpnGetUserdata();
        }
        else if("sac_auth".equals(msgrsp.msgid) && (9 == nextsvr.sub_type ||
                14 == nextsvr.sub_type || 12 == nextsvr.sub_type ||
                20 == nextsvr.sub_type || 16 == nextsvr.sub_type)) {
            mAuthChain.add(nextsvr);
            stage = STAGE_AUTH_VCODE;
            fireStageChanged(stage);
        }
        else {
            fireError(0X0F0000E0, "第二步认证 只支持奇安信ID口令、短信验证码、邮箱验证码");
        }
    }

    /**
     * Has no effect once connected-only or finished; it clears the chain so a new server must be
     * chosen.
     */
    public void goBack() {
        if (stage == STAGE_AUTH_UNAME || stage == STAGE_AUTH_VCODE) {
            stage = STAGE_CONNECT;
            mAuthChain.clear();
            fireStageChanged(stage);
        }
    }

    /**
     * Busy is cleared only when a request was actually aborted.
     */
    public void vpnAbort() {
        if(mPendingBroker != null) {
            mPendingBroker.abort();
            fireBusy(false, "");
        }
        mPendingBroker = null;
    }

    /**
     * Starts a fresh session: resets state, targets host:port and requests portal info.
     */
    public void vpnConnect(String host, int port) {
        PLog.v("vpnConnect addr=%s:%d", host, port);
        initVpnModel(host, port);
        fireBusy(true, "连接服务器");
        vpnGetPortal();
    }

    /**
     * reset() already clears the chain; the portal flag is cleared so a stale success is not
     * reused.
     */
    public void initVpnModel(String host, int port) {
        PLog.v("initVpnModel: addr=%s:%d", host, port);
        reset();
        vpn_host = host;
        vpn_port = port;
        mAuthChain.clear();
        mPortalRspOk = false;
    }

    public void vpnGetPortal(){
        PLog.i("vpnGetPortal: Starting...");
        final GatewayReq req = new GatewayReq("sac_get_portal");
        req.data.put("hostname", vpn_host);
        PLog.i("vpnConnect: mFirstTime=%b, mRequestSyncMode=%b",
                mFirstTime, mRequestSyncMode);
        // Only the first asynchronous portal request made on the main thread is moved to a new
        // thread, which also sets the OEM name. mFirstTime turns false either way, so setFirstTime
        // must re-arm it.
        if (mFirstTime && !mRequestSyncMode && isRunInMainThread()) {
            PLog.i("vpnConnect: execute vpn request in sub thread");
            mFirstTime = false;
            new Thread(){
                @Override
                public void run() {
                    SPOEM.setOEMName(pkgconfig.oem_name, true);
                    mPendingBroker = vpnRequest(req, SPAuthModel.this);
                }
            }.start();
        }
        else {
            PLog.i("vpnConnect: execute vpn request");
            mFirstTime = false;
            mPendingBroker = vpnRequest(req, this);
        }
    }

    /**
     * In async mode a main-thread call restarts itself on a new thread and returns at once.
     * Otherwise it builds and sends one auth request for the current server.
     */
    public void vpnAuth(final String _username,
                        final String _password,
                        final String _vcode,
                        final SPLiteBundle _extras,
                        final SPLiteBundle venderExtras){
        if (!mRequestSyncMode && SPSystemUtil.isRunInMainThread()) {
            new Thread(){
                @Override
                public void run() {
                    vpnAuth(_username, _password, _vcode, _extras, venderExtras);
                }
            }.start();
            return;
        }
        // A code step (vpnVerify, SPAuthSDKTask.vpnVerifyCode) passes no extras.
        final SPLiteBundle extras = _extras != null ? _extras : new SPLiteBundle();

        String username = _username;
        String password = _password;

        final SPAuthServerInfo server = currentAuthServer();
        if (server == null) {
            fireError(0X02000402, "无效认证服务器");
            return;
        }

        fireBusy(true, "认证用户信息");

        // device_info is added at JSON build time, and only while msgid is still sac_auth.
        GatewayReq req = new GatewayReq(0, true){
            @Override
            protected void buildJSON(JSONObject json) {
                super.buildJSON(json);
                if ("sac_auth".equals(msgid)) {
                    JSONObject devInfo = LoginReq.devInfo(null, extras);

                    if (SPOEM.isOEM_MPolicyZJ()) {
                        SPJSONUtil.put(devInfo, "devid", SPDeviceUtil.getDevID_Enhanced(mContext));
                    }

                    SPJSONUtil.put(json, "device_info", devInfo);
                }
            }
        };
        // Raw inputs kept for onBrokerAuthResponse to build the login track.
        req.callbackData.put("username", username);
        req.callbackData.put("password", password);

        // The extras flag or a chain longer than one selects the second step, which neither copies
        // extras into the request nor replaces mExtras and mLoginReq.
        final int sac_auth_sub_flag = extras.getInt("extra_sac_auth_sub_flag", 0);
        if(sac_auth_sub_flag == 1 || mAuthChain.size() > 1) {
            PLog.i("vpnAuth: req.msgid is sac auth sub for sac_auth_sub_flag is " + sac_auth_sub_flag);
            PLog.v("vpnAuth: mAuthChain=" + mAuthChain);
            req.msgid = "sac_auth_sub";
        }
        else{
            mExtras = extras;
            req.msgid = "sac_auth";
            req.data.put(extras);
            mLoginReq = req;
        }

        final String cert_path = extras.getStr("extra_cert_path");
        if (!TextUtils.isEmpty(cert_path)) {
            req.data.put("cert_path", SPStringUtil.opt(cert_path));
        }

        final String client_version = extras.getStr("extra_client_version");
        if (!TextUtils.isEmpty(client_version)) {
            req.data.put("client_version", SPStringUtil.opt(client_version));
        }

        final String SecMobi = extras.getStr("extra_SecMobi");
        if (!TextUtils.isEmpty(SecMobi)) {
            req.data.put("SecMobi", SPStringUtil.opt(SecMobi));
        }

        final String qrcode_flag = extras.getStr("extra_qrcode_flag");
        if (!TextUtils.isEmpty(qrcode_flag)) {
            req.data.put("qrcode_flag", SPStringUtil.opt(qrcode_flag));
        }

        // Ticket from the previous step; empty before the first auth.
        req.data.put("ticket", userinfo != null ? userinfo.ticketstr : "");
        req.data.put("auth_id", String.valueOf(server.id));
        req.data.put("auth_sub_id", String.valueOf(server.sub_id));

        req.data.put("auth_sub_type", String.valueOf(server.sub_type));
        req.data.put("auth_sub_uname", server.sub_uname);
        final String UserType = extras.getStr("extra_UserType", "");
        if (!TextUtils.isEmpty(UserType)) {
            req.data.put("user_type", UserType);
        }

        // The username is tried as a file path: a readable file is sent Base64-encoded, otherwise
        // the text itself. This type always uses two-way SSL, and mode 2 SMX when the portal
        // enables SMX certificates.
        if (server.sub_type == 5) {
            final StringBuilder til_str = new StringBuilder();
            if (!TextUtils.isEmpty(_username)) {
                final File til_file = UriUtils.newFile(_username);
                if (til_file.isFile() && til_file.canRead()) {
                    final byte til_cont[] = SPFileUtil.readFile(til_file.getAbsolutePath());
                    til_str.append(Base64.encodeToString(til_cont, Base64.NO_WRAP));
                } else {
                    til_str.append(_username);
                }
            } // Setup TIL Content as username

            req.data.put("username", til_str.toString());
            req.ssl_twoway = true;
            if (portalInfo.smxCertEnable) req.ssl_smx = 2;
        }
        else if (server.sub_type == 13) {
            req.data.put("username", SPStringUtil.opt(server.sub_uname));
        }
        else if (server.sub_type == 19) {
            String auth_cert_base64 = SPStringUtil.opt(_username);
            String auth_cert_sign = SPStringUtil.opt(_password);
            String auth_pin_code = SPStringUtil.opt(_vcode);
            req.data.put("auth_key_container", portalInfo.smxContainer);
            req.data.put("auth_key_app", portalInfo.smxApp);
            req.data.put("auth_key_pin", auth_pin_code);
            final String cf_auth_cert_base64 = extras.getStr("auth_cert_base64");
            if(!TextUtils.isEmpty(cf_auth_cert_base64)){
                auth_cert_base64 = cf_auth_cert_base64;
            }

            PLog.v("vpnAuth: param auth_cert_base64=" + cf_auth_cert_base64 + ", pem=" + auth_cert_base64);

            final String cf_auth_cert_sign = extras.getStr("auth_cert_sign");
            if(!TextUtils.isEmpty(cf_auth_cert_sign)){
                auth_cert_sign = cf_auth_cert_sign;
            }

            PLog.v("vpnAuth: param auth_cert_sign=" + cf_auth_cert_sign + ", sign=" + auth_cert_sign);

            String auth_cert_type = extras.getStr("auth_cert_type");
            PLog.v("vpnAuth: param auth_cert_type=" + auth_cert_type);

            if(TextUtils.isEmpty(auth_cert_type)){
                auth_cert_type = portalInfo.smxCertEnable ? "SM2_SM3_SM2_SKF" : "SM2_SM3_SM2_OPENSSL";
                PLog.v("vpnAuth: use default auth_cert_type=" + auth_cert_type);
            }

            if (auth_cert_base64.length() > 0 && auth_cert_sign.length() > 0) {
                req.data.put("auth_cert_base64", auth_cert_base64);
                req.data.put("auth_cert_sign", auth_cert_sign);
                req.data.put("auth_cert_type", auth_cert_type);
            }
            else {
                final SPX509Info certinfo = SPVPNTool.getTFCertInfo(auth_pin_code,
                        portalInfo.smxApp, portalInfo.smxContainer);
                if (certinfo.notAfter > 0L) {
                    req.data.put("auth_cert_base64", Base64.encodeToString(certinfo.pem.getBytes(), Base64.NO_WRAP));
                    req.data.put("auth_cert_sign", certinfo.signature);
                    req.data.put("auth_cert_type", "SM2_SM3_SM2_SKF");
                } else {
                    final SPMsgRspEmpty res = SPVPNTool.getTFKeyCertSignImpl(auth_pin_code,
                            portalInfo.smxApp, portalInfo.smxContainer, auth_cert_base64);
                    if (res.errcode != 0) {
                        fireError(0X0F0000F4, res.errmsg);
                        return;
                    }
                    req.data.put("auth_cert_base64", res.json.optString("pem"));
                    req.data.put("auth_cert_sign", res.json.optString("signature"));
                    req.data.put("auth_cert_type", "SM2_SM3_SM2_SKF");
                }
            }

            password = "";
            req.data.put("username", "");
        }
        else {
            username = SPStringUtil.opt(_username);
            if (username.length() < 1) {
                username = SPStringUtil.opt(server.sub_uname);
            }
            req.data.put("username", username);
            if (server.sub_qrcode > 0 && !TextUtils.isEmpty(_vcode)) {
                req.data.put("qrcode_flag", "1");
                req.data.put("qrcode_token", _vcode);
            }
        }

        req.data.put("password", SPStringUtil.opt(password));
        req.data.put("verify_code", SPStringUtil.opt(_vcode));
        req.data.put("app_oem", SPOEM.oemName());
        final String app_identify = TextUtils.isEmpty(pkgconfig.app_identify) ? mContext.getPackageName() : pkgconfig.app_identify;
        req.data.put("app_identify", app_identify);
        req.data.put("app_pkgname", app_identify);
        if(SPOEM.isOEM_lx_taizhou() && venderExtras != null){

            JSONObject extra_access_token = venderExtras.toJSON(null);

            req.data.put("extra_access_token", extra_access_token);

        }
        // Failure to look up the package is ignored, so app_version is simply omitted.
        try {
            final PackageInfo info = mContext.getPackageManager().getPackageInfo(app_identify, 0);
            req.data.put("app_version", info.versionName);
        }catch (final Exception ex) {}
        // Copies whichever qrcode_flag the request finally holds, so the response handler records
        // it on the track.
        req.callbackData.put("qrcode_flag", req.data.getStr("qrcode_flag"));
        // The session gets the credentials before the response arrives.
        attemptUpdateSessionAuthInfo(username, password, server);
        PLog.v("vpnAuth: vpnauth sparrow req=" + req.getReqDigest());
        // In sync mode the whole response chain is processed inside this call, before the
        // auth-complete flag is set.
        mPendingBroker = vpnRequest(req, this);
        SPVPNClient.setLoginAuthComplete(true);
    }

    /**
     * Returns a gateway response for a verify action chosen by sub_type and state. Sub-type 16
     * authenticates with the code in any state. State 2 with a target requests a code to be sent,
     * and state 3 with a code authenticates with it. Other combinations return a
     * user-session-invalid response.
     */
    public GatewayRsp vpnVerify(final String username,
                               final String target,
                               final String code,
                               final String codeType,
                               final int state) {

        GatewayRsp rsp = null;
        PLog.v("vpnVerify: username=%s, target=%s, code=%s, codeType=%s",
                username, target, code, codeType);

        String verify_name = SPStringUtil.opt(username);
        String verify_target = SPStringUtil.opt(target);
        String verify_code = SPStringUtil.opt(code);

        final SPAuthServerInfo serverInfo = currentAuthServer();
        if (serverInfo == null) {
            PLog.w("vpnVerify: Invalid auth session oor serverInfo is null");
            rsp = GatewayUtil.createAuthServerInvalidRsp("", 0);
            return rsp;
        }

        final int sub_type = serverInfo.sub_type;
        PLog.i("vpnVerify: sub_type=%d, state=%d",
                sub_type, state);
        if (sub_type == 16) {
            // An empty name falls back to getUsername.
            if (verify_name.length() <= 0) {
                verify_name = getUsername();
            }

            PLog.v("vpnVerify: AUTH SECID username=%s, code=%s",
                    verify_name, verify_code);
            vpnAuth(verify_name, "", verify_code, null, null);
            rsp = getGatewayResponse();
        }
        else if (verify_target.length() > 0 && state == 2) {
            PLog.i("vpnVerify: To request verify code for sub_type=%d, codeType=%s",
                    sub_type, codeType);
            boolean hasCodeType = !TextUtils.isEmpty(codeType);
            final GatewayReq req = new GatewayReq("sac_code_send");
            // Sub-type 9 defaults the code type to "sms" and 14 to "email"; others get an
            // unsupported-chain response and nothing is sent.
            if (sub_type == 9) {
                req.data.put("code_type", hasCodeType ? codeType : "sms");
            }
            else if (sub_type == 14) {
                req.data.put("code_type", hasCodeType ? codeType : "email");
            }
            else {
                PLog.w("vpnAuthVerify: Not supported sub_type=" + sub_type);
                rsp = GatewayUtil.createAuthChainSupportedRsp(req.msgid, req.reqid);
                return rsp;
            }
            // The target is remembered on the server entry as well as sent.
            serverInfo.vcode_target = verify_target;
            req.data.put("code_target", verify_target);
            PLog.v("vpnVerify: req=%s, req.data=%s",
                    req.getReqDigest(), req.data.toString());
            mPendingBroker = vpnRequest(req, SPAuthModel.this);
            rsp = getGatewayResponse();
        }
        else if (verify_code.length() > 0 && state == 3) {
            verify_name = getUsername();
            PLog.v("vpnVerify: STATE_SENT_CODE verify_name=%s, code=%s",
                    verify_name, verify_code);
            vpnAuth(verify_name, "", verify_code, null, null);
            rsp = getGatewayResponse();
        }
        else {
            PLog.w("vpnAuthVerify: Invalid auth session for serverInfo=" + serverInfo);
            rsp = GatewayUtil.createUserSessionInvalidRsp("", 0);
        }

        if(rsp == null){
            rsp = getGatewayResponse();
            PLog.i("vpnAuthVerify: Got broker rsp=" + rsp);
        }

        return rsp;
    }

    /**
     * app_identify falls back to the package name; hostbinds carries a device id.
     */
    public void vpnGetUserdata() {
        PLog.v("vpnGetUserdata");

        fireBusy(true, "获取用户数据");
        GatewayReq req = new GatewayReq("sac_get_userdata");
        req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify) ? mContext.getPackageName() : pkgconfig.app_identify);
        req.data.put("hostbinds", SPDeviceUtil.getDevID_Lagged(SPApplication.appContext()));
        mPendingBroker = vpnRequest(req, SPAuthModel.this);
    }

    public void vpnPutHostBinddings() {
        PLog.v("vpnPutHostBinddings");

        fireBusy(true, "绑定设备信息");
        // Set before the request so a synchronous response already sees it.
        mHasBinded = true;
        GatewayReq req = new GatewayReq("sac_bind_host");
        req.data.put("hostbinds", SPDeviceUtil.getDevID_Lagged(SPApplication.appContext()));
        mPendingBroker = vpnRequest(req, SPAuthModel.this);
    }

    /**
     * Non-portal requests go to the fixed IPv4 address when the portal demands one, while vpn_host
     * is still passed as the last argument. In sync mode the response is dispatched on this thread
     * before returning, so follow-up requests run nested. The caller's assignment then overwrites
     * mPendingBroker with this outer broker. The callback argument is ignored in sync mode.
     */
    public GatewayBroker vpnRequest(GatewayReq req, GatewayBroker.BrokerCallback callback){
        String snsi_host = vpn_host;
        req.ticket_str = (userinfo != null) ? userinfo.ticketstr : "";
        if(!"sac_get_portal".equals(req.msgid)){
            if(portalInfo != null && portalInfo.vpnIPFixed && SPIPUtil.isIPv4(portalInfo.vpnIPAddr)){
                    PLog.i("vpnRequest: vpn host will use portalInfo.vpnIPAddr=%s", portalInfo.vpnIPAddr);
                    snsi_host = portalInfo.vpnIPAddr;
            }
        }

        GatewayBroker broker;
        if(mRequestSyncMode) {
            PLog.i("vpnRequest: do request sync mode, param req=%s", req.toString());
            broker = GatewayBroker.requestSync(req, snsi_host, vpn_port, vpn_host);
            if (broker != null) {
                final GatewayRsp rsp = broker.getRsp();
                PLog.i("vpnRequest: Call onGatewayBrokerRsp to parse rsp.msgid=%s", rsp.msgid);
                onGatewayBrokerRsp(rsp);
                updateRspState(rsp);
            }
        } else {
            PLog.i("vpnRequest: req=%s, callback=%s", req.toString(), callback);
            broker = GatewayBroker.request(req, snsi_host, vpn_port, vpn_host, callback);
        }

        return broker;
    }

    public GatewayBroker getPendingBroker() {
        return mPendingBroker;
    }

    /**
     * Null when nothing is pending, e.g. after vpnAbort or once an asynchronous response cleared
     * it.
     */
    public GatewayRsp getGatewayResponse() {
        if (mPendingBroker != null) {
            final GatewayRsp rsp = mPendingBroker.getRsp();
            return rsp;
        }

        PLog.i("getGatewayResponse: return null for mPendingBroker is null");
        return null;
    }

    /**
     * Unparsed response JSON, unlike getGatewayRspJson which returns the parsed json field.
     */
    public JSONObject getGatewayOrgRspJson() {

        final GatewayRsp rsp = getGatewayResponse();
        if (rsp != null) {
            return rsp.orgRspJson;
        }

        PLog.i("getGatewayOrgRspJson: return null for rsp is null");
        return null;
    }

    public JSONObject getGatewayRspJson() {

        final GatewayRsp rsp = getGatewayResponse();
        if (rsp != null) {
            return rsp.json;
        }

        PLog.i("getGatewayRspJson: return null for rsp is null");
        return null;
    }

    /**
     * Affects later vpnRequest, vpnAuth, vpnGetPortal and onBrokerAuthResponse branching.
     */
    public void setRequestSyncMode(boolean bEnable) {
        PLog.i("setRequestSyncMode: %b", bEnable);
        mRequestSyncMode = bEnable;
    }

    //Setter
    public void setPortalRspOk(boolean isOk) {
        mPortalRspOk = isOk;
    }

    //Getter
    public boolean isPortalRspOk() {
        return mPortalRspOk;
    }

    /**
     * Re-arms the one-time thread offload in vpnGetPortal.
     */
    public void setFirstTime(boolean enable) {
        PLog.i("setFirstTime: %b", enable);
        mFirstTime = enable;
    }

    public boolean isRunInMainThread() {
        return SPSystemUtil.isRunInMainThread();
    }

    /**
     * Called only from the sync branch of vpnRequest. Only portal, first-step auth and user-data
     * responses are tracked; others are logged and ignored.
     */
    public void updateRspState(GatewayRsp rsp) {
        if (rsp == null) {
            PLog.i("updateRspState: rsp is null");
            return;
        }

        boolean isOk = (rsp.errcode == 0);
        PLog.i("updateRspState: isOk=%b, rsp.errcode=%d, rsp.msgid=%s",
                isOk, rsp.errcode, rsp.msgid);

        switch (rsp.msgid) {
            case "sac_get_portal": {
                mPortalRspOk = isOk;
                break;
            }

            case "sac_auth": {
                mAuthRspOk = isOk;
                break;
            }

            case "sac_get_userdata": {
                mUserDataRspOk = isOk;
                break;
            }

            default: {
                PLog.i("updateRspState: Unknown rsp.msgid=%s", rsp.msgid);
                break;
            }
        }
    }
}
