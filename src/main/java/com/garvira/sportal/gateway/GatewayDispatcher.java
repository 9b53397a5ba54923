/*
 * Exposes static gateway API entry points that return JSON: portal data, VPN login, sub-auth,
 * pre-auth login, device verification, verification codes, user data and logout. The portal,
 * login, verify and user-data calls share one lazily created SPAuthModel and turn its GatewayRsp
 * into JSON with createRspJson. doVpnAuth first runs getPortalData when the model has no good
 * portal response. The relay methods send numbered messages to sVpnHost and sVpnPort, which init
 * or getPortalData must set first, or ensureVpnAddress throws. Errors detected locally are written
 * into the result JSON through the fill helpers, which delegate to GatewayUtil.
 */
package com.garvira.sportal.gateway;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.PwdUtils;
import com.garvira.comm.utils.SPIntUtil;
import com.garvira.comm.utils.SPMapJsonUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.gateway.relay.GatewayRelayBroker;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.service.PortalSession;

import java.net.Socket;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayDispatcher implements GatewayConstants {
    public static final boolean VERIFY_RELAY_MODE = true;


    /**
     * Context stored by init; it keeps its previous value when init receives null.
     */
    static Context sContext;
    /**
     * Built on the first getAuthModel call and then reused; the context given in any later call is
     * ignored.
     */
    static SPAuthModel sAuthModel;

    // 由 init 或 getPortalData 设置
    public static String sVpnHost = "";
    /**
     * Stays 443 until init or getPortalData sets it; doVpnAuth and changePassword fall back to the
     * same port.
     */
    public static int sVpnPort = 443;

    public static void init(Context context, String vpnHost, int vpnPort) {
        if (context != null) {
            // The application context is preferred because this static field outlives any single
            // component. The given context is stored only if getApplicationContext returns null.
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                sContext = context;
            } else {
                sContext = appContext;
            }
        }
        // Host and port are recorded even when context is null.
        sVpnHost = vpnHost;
        sVpnPort = vpnPort;
    }

    /**
     * Runs before every relay call. An empty host means neither init nor getPortalData has set the
     * address, and the RuntimeException reaches the caller unhandled.
     */
    private static void ensureVpnAddress() {
        if (TextUtils.isEmpty(sVpnHost)) {
            throw new RuntimeException("vpn host is empty, please init at first");
        }
    }

    public static SPAuthModel getAuthModel(Context context) {
        if (sAuthModel == null) {
            sAuthModel = new SPAuthModel(context);
        }
        return sAuthModel;
    }

    public static JSONObject createRspJson(GatewayRsp rsp) {
        return GatewayBroker.createRspJson(rsp);
    }

    /**
     * Gateway API：获取门户配置信息
     *
     * @param context 上下文
     * @param host    网关服务地址，如：ip，或域名
     * @param port    网关服务端口号
     */
    public static JSONObject getPortalData(Context context, String host, int port) {
        // Records host and port as the relay address before connecting, so later relay calls go to
        // this gateway. The JSON is built from the response that vpnConnect left in the model.
        SPApplication.init(context);
        SPAuthModel authModel = getAuthModel(context);
        PLog.i("getPortalData: Starting vpn connect.");
        sVpnHost = host;
        sVpnPort = port;
        authModel.vpnConnect(host, port);
        JSONObject rspJson = createRspJson(authModel.getGatewayResponse());
        PLog.v("getPortalData: rspJson=%s", rspJson.toString());
        return rspJson;
    }

    /**
     * Gateway API：用户登录认证
     *
     * @param context 上下文
     * @param params  登录认证相关参数，参考接口文档
     */
    public static JSONObject doVpnAuth(Context context, Properties params) {
        PLog.i("doVpnAuth: context=" + context);
        PLog.v("doVpnAuth: params=" + PwdUtils.toPwdStarsStr(params));
        String vpnHost = params.getProperty("vpn_host");
        String vpnPortStr = params.getProperty("vpn_port");
        String authServer = params.getProperty("auth_server");
        String username = params.getProperty("auth_username");
        String password = params.getProperty("auth_password");
        String verifyCode = params.getProperty("verify_code");

        // A port that parses to 0 or less, as a missing vpn_port would, is replaced by 443.
        // vpn_host is used only if getPortalData has to run first.
        int vpnPort = SPIntUtil.parseAsInt(vpnPortStr);

        if (vpnPort <= 0) {
            PLog.v("doVpnAuth: Use default vpn port 443 for invalid portStr=" + vpnPortStr);
            vpnPort = 443;
        }
        SPAuthModel authModel = getAuthModel(context);
        // If the model lacks a good portal response, the portal data is fetched with these
        // parameters. That call's JSON is not returned; only the login response is.
        if (!authModel.isPortalRspOk()) {
            PLog.i("doVpnAuth: Not init, need to execute getPortalData.");
            getPortalData(context, vpnHost, vpnPort);
        }

        authModel.setAuthServer(authServer);
        SPLiteBundle authExtraData = new SPLiteBundle();
        // Every property whose key starts with extra_ is forwarded with its prefix kept and its
        // value trimmed, so extra_sms=" 12 " is sent as "12". So are the auth_cert_ values of a
        // hardware key's signature (SPVPNTool.getTFKeyCertSign), which vpnAuth reads from the extras.
        for (Object keyobj : params.keySet()) {
            String key = keyobj.toString();
            if (key.startsWith("extra_") || key.startsWith("auth_cert_")) {
                String val = params.getProperty(key, "").trim();
                authExtraData.put(key, val);
            }
        }
        SPLiteBundle oemData = new SPLiteBundle();
        // mobile and token are forwarded only for the OEM checked here; otherwise oemData stays
        // empty.
        if (SPOEM.isOEM_lx_taizhou()) {
            String mobile = params.getProperty("mobile", "").trim();
            String token = params.getProperty("token", "").trim();
            oemData.put("mobile", mobile);
            oemData.put("token", token);
        }
        authModel.vpnAuth(username, password, verifyCode, authExtraData, oemData);
        JSONObject rspJson = createRspJson(authModel.getGatewayResponse());
        PLog.v("doVpnAuth: rspJson=%s", rspJson.toString());
        return rspJson;
    }

    /**
     * Gateway API：子认证登录
     *
     * @param context 上下文
     * @param params  登录认证相关参数，参考接口文档
     */
    public static JSONObject subAuth(Context context, Properties params, Socket relaySocket) {
        String vpnHost = params.getProperty("vpn_host");
        String vpnPortStr = params.getProperty("vpn_port");
        String authServer = params.getProperty("auth_server");
        String username = params.getProperty("auth_username");
        String password = params.getProperty("auth_password");

        int vpnPort = SPIntUtil.parseAsInt(vpnPortStr);

        if (vpnPort <= 0) {
            PLog.v("subAuth: Use default vpn port 443 for invalid portStr=" + vpnPortStr);
        }

        // The ticket is sent under both Ticket and ticket. Each numeric id is added only when its
        // property is present, with -1 marking a missing one.
        JSONObject jsonData = new JSONObject();
        try {

            jsonData.put("UserName", username);
            jsonData.put("Password", password);
            String ticket = params.getProperty("ticket", "");
            jsonData.put("Ticket", ticket);
            jsonData.put("ticket", ticket);

            // Integer.parseInt throws NumberFormatException for a non-numeric value. That
            // exception is not a JSONException, so the catch below does not handle it and it
            // leaves the method.
            int authId = Integer.parseInt(params.getProperty("AuthID", "-1"));
            if (authId != -1) {
                jsonData.put("AuthID", authId);
            }


            int subAuthId = Integer.parseInt(params.getProperty("SubAuthID", "-1"));
            if (subAuthId != -1) {
                jsonData.put("SubAuthID", subAuthId);
            }

            int subAuthType = Integer.parseInt(params.getProperty("SubAuthType", "-1"));
            if (subAuthType != -1) {
                jsonData.put("SubAuthType", subAuthType);
            }
            int userType = Integer.parseInt(params.getProperty("UserType", "-1"));
            if (userType != -1) {
                jsonData.put("UserType", userType);
            }
            // qrcode_flag defaults to 0 and is sent as NeedQr, and CertPath defaults to an empty
            // string.
            jsonData.put("NeedQr", Integer.parseInt(params.getProperty("qrcode_flag", "0")));
            jsonData.put("CertPath", params.getProperty("CertPath", ""));


        } catch (JSONException e) {
            PLog.e("relaySendVerifyCode failed: " + e, e);
            // The error is written into jsonData itself, and jsonData is still sent below after a
            // JSONException.
            fillTagError(jsonData, 33554958, -1, e.toString());
        }
        // Sent over the caller's relaySocket, using the same numeric id as the error tag above.
        JSONObject rspJson = GatewayDispatcher.relayRequest(33554958, jsonData, relaySocket);
        PLog.v("subAuth: rspJson=%s", rspJson.toString());
        return rspJson;
    }

    /**
     * Gateway API： gateway preauth login
     *
     * @param context context
     * @param host    gateway ip
     * @param port    gateway port
     * @param reqData request parameters as JSON
     */
    public static JSONObject loginAuth(Context context, String host, int port, String reqData) {
        PLog.i("loginAuth: context=" + context);
        LoginReq req = new LoginReq();
        // reqData is a JSON string handed to LoginReq as it is. host also fills the SNI argument
        // of requestJson.
        req.setReqParamJson(reqData);
        JSONObject rspJson = GatewayBroker.requestJson(req, host, port, host);
        PLog.v("loginAuth: rspJson=%s", rspJson.toString());
        return rspJson;
    }


    /**
     * Gateway API：设备令牌验证
     *
     * @param context 上下文
     * @param params  登录认证相关参数，参考接口文档
     */
    public static JSONObject doVpnVerify(Context context, Properties params, int authSubId) {
        SPAuthModel authModel = getAuthModel(context);
        String username = params.getProperty("auth_username");
        String vcodeTarget = params.getProperty("vcode_target");
        String verify_code = params.getProperty("verify_code");
        String code_type = params.getProperty("code_type");
        PLog.i("doVpnVerify: param code_type=" + code_type);
        // phone is the fallback when vcode_target is empty, and rand_pass is the fallback when
        // verify_code is empty.
        if (TextUtils.isEmpty(vcodeTarget)) {
            vcodeTarget = params.getProperty("phone");
            PLog.v("doVpnVerify: param phone=%s", vcodeTarget);
        }
        if (TextUtils.isEmpty(verify_code)) {
            verify_code = params.getProperty("rand_pass");
            PLog.v("doVpnVerify: param rand_pass=%s", verify_code);
        }
        // vpnVerify returns its GatewayRsp directly instead of leaving it in the model. authSubId
        // comes from the caller, not from params.
        GatewayRsp rsp = authModel.vpnVerify(username, vcodeTarget, verify_code, code_type, authSubId);
        JSONObject rspJson = createRspJson(rsp);
        PLog.v("doVpnVerify: rspJson=%s", rspJson.toString());
        return rspJson;
    }

    /**
     * Gateway API：发送手机/邮箱验证码
     *
     * @param context 上下文
     * @param params  登录认证相关参数，参考接口文档
     */
    public static JSONObject sendVerifyCode(Context context, Properties params) {
        // Goes through the relay, so the VPN address must already be set by init or getPortalData.
        return relaySendVerifyCode(context, params);
    }

    /**
     * Gateway API：验证发送的手机/邮箱验证码是否有效
     *
     * @param context 上下文
     * @param params  登录认证相关参数，参考接口文档
     */
    public static JSONObject verifySentCode(Context context, Properties params) {
        return relayVerifySentCode(context, params);
    }

    /**
     * Gateway API：获取当前终端登录的用户数据
     *
     * @param context 上下文
     */
    public static JSONObject getUserData(Context context) {
        SPAuthModel authModel = getAuthModel(context);
        PLog.i("getUserData: Starting vpn connect.");
        authModel.vpnGetUserdata();
        JSONObject rspJson = createRspJson(authModel.getGatewayResponse());
        PLog.v("getUserData: rspJson=%s", rspJson.toString());
        return rspJson;
    }

    public static JSONObject logout(Context context, Properties params) {
        int pid = android.os.Process.myPid();
        PortalSession session = PortalSession.instance(context);
        PLog.i("logout: pid=" + pid);
        PLog.v("logout: params=" + params.toString());
        GatewayReq req = new GatewayReq("sac_logout");
        String ticket = params.getProperty("ticket");
        // A ticket given in params is used first; otherwise the current session user's ticket is
        // taken.
        req.ticket_str = SPStringUtil.opt(TextUtils.isEmpty(ticket) ? session.me().ticketstr : ticket);
        String host = PortalSession.vpnHost();
        int port = PortalSession.vpnPort();
        // Here the SNI argument comes from PortalSession.vpnSNI(), whereas the other gateway calls
        // here pass the host again.
        String sni = PortalSession.vpnSNI();
        JSONObject resultJson = null;
        // Without a host no request is made, and the result carries msgid sac_logout with errcode
        // -1 and the text "vpn host is empty".
        if (!TextUtils.isEmpty(host)) {
            PLog.w("logout: request server to logout.");
            resultJson = GatewayBroker.requestJson(req, host, port, sni);
        } else {
            PLog.w("logout: vpn host is empty");
            resultJson = new JSONObject();
            fillMsgError(resultJson, "sac_logout", -1, "vpn host is empty");
        }
        return resultJson;
    }


    /**
     * The relay overloads differ only in whether a sequence number or a socket is supplied. All of
     * them send to sVpnHost and sVpnPort once ensureVpnAddress has passed.
     */
    public static JSONObject relayRequest(int msgid, int seq_number, JSONObject json) {
        ensureVpnAddress();
        return GatewayRelayBroker.relayRequest(sVpnHost, sVpnPort, msgid, seq_number, json);
    }

    public static JSONObject relayRequest(int msgid, JSONObject json) {
        ensureVpnAddress();
        return GatewayRelayBroker.relayRequest(sVpnHost, sVpnPort, msgid, json);
    }


    public static JSONObject relayRequest(int msgid, JSONObject json, Socket socket) {
        ensureVpnAddress();
        return GatewayRelayBroker.relayRequest(sVpnHost, sVpnPort, msgid, json, socket);
    }

    /**
     * relayCommon takes the message body as a raw JSON string instead of a JSONObject.
     */
    public static JSONObject relayCommon(int msgid, int seq_number, String json) {
        ensureVpnAddress();
        return GatewayRelayBroker.relayCommon(sVpnHost, sVpnPort, msgid, seq_number, json);
    }

    public static JSONObject relayCommon(int msgid, String json) {
        ensureVpnAddress();
        return GatewayRelayBroker.relayCommon(sVpnHost, sVpnPort, msgid, json);
    }

    public static JSONObject loginRepeat(String ticket, int timeout) {
        ensureVpnAddress();
        JSONObject params = new JSONObject();
        // loginRepeat uses a new GatewayRelayBroker instance, while the other relay calls use its
        // static methods.
        GatewayRelayBroker relay = new GatewayRelayBroker();
        return relay.loginRepeat(sVpnHost, sVpnPort, ticket, timeout);
    }

    public static JSONObject relaySendVerifyCode(Context context, Properties params) {
        JSONObject jsonData = null;
        try {
            // SPMapJsonUtil turns every property into a JSON field. A JSONException returns a
            // separate error object filled by fillTagError with errcode -1 and the same numeric
            // id.
            jsonData = SPMapJsonUtil.toJSONObject(params);
            JSONObject rspJson = GatewayDispatcher.relayRequest(33554956, jsonData);
            return rspJson;
        } catch (JSONException e) {
            PLog.i("relaySendVerifyCode failed: " + e, e);
            JSONObject errJson = new JSONObject();
            fillTagError(errJson, 33554956, -1, e.toString());
            return errJson;
        }
    }

    public static JSONObject relayVerifySentCode(Context context, Properties params) {

        try {
            JSONObject params1 = SPMapJsonUtil.toJSONObject(params);
            // Converts and handles errors in the same way as relaySendVerifyCode, under its own
            // message id.
            JSONObject rspJson = GatewayDispatcher.relayRequest(33554957, params1);
            return rspJson;
        } catch (JSONException e) {
            PLog.i("relayVerifySentCode failed: " + e, e);
            JSONObject errJson = new JSONObject();
            fillTagError(errJson, 33554957, -1, e.toString());
            return errJson;
        }
    }


    /**
     * These four fill helpers pass their arguments unchanged to the matching GatewayUtil methods.
     */
    public static void fillMsgError(JSONObject result, String msgid, int errcode, String errmsg) {
        GatewayUtil.fillMsgError(result, msgid, errcode, errmsg);
    }

    public static void fillTagError(JSONObject result, int tag, int errcode, String errmsg) {
        GatewayUtil.fillTagError(result, tag, errcode, errmsg);
    }

    public static void fillRspResult(JSONObject result, int errcode, JSONObject json) {
        GatewayUtil.fillRspResult(result, errcode, json);
    }

    public static void fillResult(JSONObject result, int msgid, int errcode, String errmsg, int errcode1, JSONObject json) {
        GatewayUtil.fillResult(result, msgid, errcode, errmsg, errcode1, json);
    }
}
