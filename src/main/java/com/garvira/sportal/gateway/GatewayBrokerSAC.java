/*
 * Builds SAC gateway requests for QR-code login, web single sign-on URLs and password changes, and
 * parses the NC response that carries VPN interface settings. Each request method fills the msgid
 * and data map of a GatewayReq and passes it to GatewayBroker. The QR-code methods use the
 * blocking request and wrap the result in an SPMsgRsp. The SSO and password methods use the
 * callback form and pass an errcode and a text to an SPMessageCallback. The changePassword
 * overloads form a chain that supplies the ticket, context, host, port, username and auth server
 * id from PortalSession, checks them, and ends in doChangePassword.
 */
package com.garvira.sportal.gateway;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.utils.PwdUtils;
import com.garvira.comm.utils.SPErrorUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAC服务通信实现工具类 <br/>
 *
 */
public class GatewayBrokerSAC {
    private static String TAG = GatewayBrokerSAC.class.getSimpleName();

    private static final String PARAM_USERNAME = "username";

    /**
     * Error code given to callbacks when a password change is refused before any request is sent:
     * for a missing session ticket, a missing session user or auth server, or an invalid argument.
     */
    public static final int MSGID_PARAMS_INVALID = 0x0101;
    public static final String MSG_TEXT_PARAMS_INVALID = "参数无效";
    public static final String MSG_TEXT_SESSION_AUTH_INFO_INVALID = "会话认证信息无效，请先调用登录接口，连接服务器成功之后重试";
    /**
     * Ticket that changeInitialPassword passes down the chain in place of the current session's
     * ticket.
     */
    public static final String NULL_TICKET = "0000000000000000000000000000000000000000000000000000000000000000";

    /**
     * 获取认证二维码 <br/>
     *
     * @param host host地址,根据实际情况填写实际的地址
     * @param port port端口号
     * @param authId 认证服务器id
     * @param username 用户名
     * @return 返回获取到的认证二维码信息
     */
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeGet(String host, int port, int authId, String username) {
        // errcode is always copied, but data is set only when errcode is 0 and a JSON body came
        // back, so callers must check errcode before reading data.
        SPMsgRsp<SPAuthQRCodeInfo> msgRsp = new SPMsgRsp<SPAuthQRCodeInfo>();
        GatewayReq req = new GatewayReq(0);
        req.msgid = "sac_qrcode_get";
        // The auth server id is sent as a decimal string under auth_sub_id, so authId 3 goes out
        // as "3".
        req.data.put("auth_sub_id", String.valueOf(authId));
        req.data.put(PARAM_USERNAME, SPStringUtil.opt(username));
        GatewayRsp rsp = GatewayBroker.request(req, host, port);
        msgRsp.errcode = rsp.errcode;
        if (rsp.errcode == 0 && rsp.json != null) {
            SPAuthQRCodeInfo info = new SPAuthQRCodeInfo();
            info.parse(rsp.json);
            msgRsp.setData(info);
        }
        return msgRsp;
    }

    /**
     * 检测 认证二维码是否扫码确认 <br/>
     *
     * @param host host地址,根据实际情况填写实际的地址
     * @param port port端口号
     * @param authId 认证服务器id
     * @param info 请求认证二维码的时候返回的认证二维码结构体信息
     * @return 返回认证二维码信息
     */
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeCheck(String host, int port, int authId, SPAuthQRCodeInfo info) {
        SPMsgRsp<SPAuthQRCodeInfo> msgRsp = new SPMsgRsp<SPAuthQRCodeInfo>();
        GatewayReq req = new GatewayReq(0);
        req.msgid = "sac_qrcode_check";
        req.data.put("auth_sub_id", String.valueOf(authId));
        // Only the token from the earlier qrcodeGet result identifies the QR code being polled;
        // info is dereferenced here, so it must not be null.
        req.data.put("token", info.token);
        GatewayRsp rsp = GatewayBroker.request(req, host, port);
        msgRsp.errcode = rsp.errcode;
        if (rsp.errcode == 0 && rsp.json != null) {
            SPAuthQRCodeInfo info2 = new SPAuthQRCodeInfo();
            info2.parse(rsp.json);
            // 保留请求时得到的二维码字段
            info2.sid = info.sid;
            info2.qrcode_data = info.qrcode_data;
            info2.qrcode_url = info.qrcode_url;
            info2.token = info.token;
            msgRsp.setData(info2);
        }
        return msgRsp;
    }


    /**
     * 获取网页单点登录的URL <br/>
     *
     * @param host 接口地址
     * @param port port端口号
     * @param ticket_str 认证ticket信息
     * @param username 用户名
     * @param password 密码
     * @param serviceId 用户需要登录的服务ID
     * @param messageCallback 返回结果回调函数
     */
    public static void getWebSSOURL(String host, int port, final String ticket_str, final String username, final String password, int serviceId,
                                    final SPMessageCallback messageCallback) {
        GatewayReq req = new GatewayReq(0);
        req.msgid = "sac_websso_url";
        req.ticket_str = ticket_str;
        // service_id goes out as an int, while the username and password go out as the strings
        // given.
        req.data.put("service_id", serviceId);
        req.data.put(PARAM_USERNAME, username);
        req.data.put("password", password);
        // host is passed twice: the second copy fills the slot that logout in GatewayDispatcher
        // fills with PortalSession.vpnSNI().
        GatewayBroker.request(req, host, port, host, new GatewayBroker.BrokerCallback() {
            @Override
            public void onGatewayBrokerRsp(GatewayRsp rsp) {
                // On success only web_sso_url is forwarded, with code 0, and optString turns a
                // missing key into an empty URL. On failure the server's errcode and errmsg reach
                // the callback unchanged.
                if (rsp.errcode == 0) {
                    String webSsoUrl = rsp.json.optString("web_sso_url");
                    messageCallback.onMessageCallback(0, webSsoUrl);
                } else {
                    messageCallback.onMessageCallback(rsp.errcode, rsp.errmsg);
                }
            }
        });
    }

    /**
     * 解析NC接口返回的vpn的信息 <br/>
     * <p>
     * "dns" 中的地址按是否含有 ':' 分为 IPv6 和 IPv4 的域名解析服务器。
     *
     * @param body 服务器返回的结构字段
     * @param  start 解析字段开始位置
     * @param  len 解析字段个数
     * @return 返回解析的GatewayRsp
     */
    public static GatewayRsp parseNCBrokerRsp(byte[] body, int start, int len) {
        // The response is tagged prd_auth_nc with id 0. The same byte slice is decoded twice with
        // the platform default charset, once for the verbose log and once for parsing.
        GatewayRsp rsp = new GatewayRsp("prd_auth_nc", 0L);
        PLog.v("parseNCBrokerRsp " + new String(body, start, len));
        JSONObject json = SPJSONUtil.parseObject(new String(body, start, len));
        // A body without errcode gets Integer.MAX_VALUE, so it counts as a failure and no config
        // object is built; the returned rsp then carries only errcode and errmsg.
        rsp.errcode = json.optInt("errcode", Integer.MAX_VALUE);
        rsp.errmsg = json.optString("errmsg");
        if (rsp.errcode == 0) {
            rsp.json = json.optJSONObject("data");
            SPNCIFConfigInfo data = new SPNCIFConfigInfo();
            data.vpnHost = rsp.json.optString("vpn_host");
            // When vpn_port is absent, port 443 is used.
            data.vpnPort = rsp.json.optInt("vpn_port", 443);

            int int_inet_blocking = rsp.json.optInt("inet_blocking", 0);
            // Only the exact value 1 turns blocking on; 0, 2 or a missing key all leave it false.
            data.inetBlocking = (1 == int_inet_blocking);

            JSONArray jsonWins = rsp.json.optJSONArray("wins");
            // A missing wins array is replaced by an empty one, so data.wins is a zero-length
            // array rather than null.
            if (jsonWins == null) {
                jsonWins = new JSONArray();
            }
            data.wins = new String[jsonWins.length()];
            for (int i = 0; i < jsonWins.length(); i++) {
                data.wins[i] = jsonWins.optString(i);
            }

            JSONArray jsonDns = rsp.json.optJSONArray("dns");
            if (jsonDns == null) {
                jsonDns = new JSONArray();
            }
            for (int i = 0; i < jsonDns.length(); i++) {
                String dnsServer = jsonDns.optString(i);
                if (dnsServer.indexOf(':') >= 0) {
                    data.dns6.add(dnsServer); //ipv6
                } else {
                    data.dns4.add(dnsServer); //ipv4
                }
            }

            data.dnsSuffix = rsp.json.optString("dns_suffix");
            data.routeOpt = rsp.json.optInt("route_opt");
            // route_auto defaults to 1, so the assigned route lists are read only when the server
            // sends route_auto as 0.
            data.routeAuto = (0 != rsp.json.optInt("route_auto", 1));
            if (!data.routeAuto) {
                data.routeAssign4 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_assign4"));
                data.routeAssign6 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_assign6"));
            }

            // ipv4无效时清空ipv4和dns4
            data.ipv4 = rsp.json.optString("ipv4", "").trim();
            // Any result other than 4 clears both ipv4 and dns4, so no IPv4 DNS server is kept
            // without an IPv4 address. In that case routeInclude4 is never set here.
            int ver4 = SPIPUtil.validateIP(data.ipv4);
            if (4 == ver4) {
                JSONArray array = rsp.json.optJSONArray("route_includes4");
                // For the OEM checked here, one extra host route is added to the included IPv4
                // routes. An empty array is created first if the server sent none.
                if (SPOEM.oemName().equals("zssz")) {
                    // zssz定制：追加一条 1.1.1.1/32 路由
                    if (array == null) {
                        array = new JSONArray();
                    }
                    array.put("1.1.1.1/32");
                }
                data.routeInclude4 = SPNCIFConfigInfo.routesForJSONArray(array);
            } else {
                data.ipv4 = "";
                data.dns4.clear();
            }

            data.ipv6 = rsp.json.optString("ipv6", "").trim();
            // IPv6 follows the same rule with family 6: an invalid address clears ipv6 and dns6.
            // No OEM-specific route is added on this side.
            if (6 == SPIPUtil.validateIP(data.ipv6)) {
                JSONArray array = rsp.json.optJSONArray("route_includes6");
                data.routeInclude6 = SPNCIFConfigInfo.routesForJSONArray(array);
            } else {
                data.ipv6 = "";
                data.dns6.clear();
            }

            // The parsed config is attached only on the success path, next to the raw data object
            // kept in rsp.json.
            rsp.setData(data);
        }
        return rsp;
    }


    /**
     * 更新用户密码 <br/>
     *
     * @param host 接口地址，根据实际情况填写实际的地址
     * @param port port端口号
     * @param ticket_str  认证ticket信息
     * @param username 用户名
     * @param oldPwd 原始密码
     * @param newPwd 新密码
     * @param authId 用户认证的服务器的id
     * @param ext 扩展字段（未使用）
     * @param callback 返回结果回调函数
     */
    public static void doChangePassword(String host, int port, String ticket_str, final String username, final String oldPwd,
                                        final String newPwd, final int authId, final String ext, final SPMessageCallback callback) {
        // The request carries the caller's ticket as well as the username, both passwords and
        // auth_id as an int.
        GatewayReq req = new GatewayReq(33554955);
        req.msgid = "sac_password_set";
        req.ticket_str = ticket_str;
        req.data.put("auth_id", authId);
        req.data.put(PARAM_USERNAME, username);
        req.data.put("password_old", oldPwd);
        req.data.put("password_new", newPwd);
        GatewayBroker.request(req, host, port, host, new GatewayBroker.BrokerCallback() {
            @Override
            public void onGatewayBrokerRsp(GatewayRsp rsp) {
                // The callback receives the server's errcode and errmsg as they are; as elsewhere
                // in this class, errcode 0 means success.
                callback.onMessageCallback(rsp.errcode, rsp.errmsg);
            }
        });
    }

    /**
     * 使用空ticket修改初始密码
     *
     * @param oldPwd   修改前密码
     * @param newPwd   修改后密码
     * @param callback 修改结果回调
     */
    public static void changeInitialPassword(Context context, String oldPwd, String newPwd, SPMessageCallback callback) {
        // Skips the lookup of the session ticket and calls the context overload directly, so the
        // username, auth server, host and port still come from PortalSession.
        Log.i(TAG, "changePassword: starting");
        changePassword(context, oldPwd, newPwd, NULL_TICKET, callback);
    }


    /**
     * 修改密码，使用当前会话的ticket
     *
     * @param oldPwd   修改前密码
     * @param newPwd   修改后密码
     * @param callback 修改结果回调
     */
    public static void changePassword(String oldPwd, String newPwd, SPMessageCallback callback) {
        // Uses the application context and the ticket of the current session user. If that ticket
        // is empty, no request is made and a non-null callback gets MSGID_PARAMS_INVALID.
        Context context = SPApplication.appContext();
        String ticket_str = PortalSession.instance(context).me().ticketstr;

        if (!TextUtils.isEmpty(ticket_str)) {
            changePassword(context, oldPwd, newPwd, ticket_str, callback);
        } else {
            Log.w(TAG, "doChangePassword: The login ticket is not available");
            if (callback != null) {
                callback.onMessageCallback(MSGID_PARAMS_INVALID, MSG_TEXT_SESSION_AUTH_INFO_INVALID
                        + "[Ticket is not available]");
            }
        }
    }

    /**
     * 使用参数中的ticket修改密码
     * @param oldPwd 修改前密码
     * @param newPwd 修改后密码
     * @param ticket 认证信息
     * @param callback 修改结果回调
     */
    public static void changePassword(String oldPwd, String newPwd, String ticket, SPMessageCallback callback) {
        // Identical to the context overload, using the application context.
        changePassword(SPApplication.appContext(), oldPwd, newPwd, ticket, callback);
    }

    /**
     * 修改密码
     *
     * @param context  上下文
     * @param oldPwd   修改前密码
     * @param newPwd   修改后密码
     * @param ticket_str 认证信息
     * @param callback 修改结果回调
     */
    public static void changePassword(Context context, String oldPwd, String newPwd, String ticket_str, SPMessageCallback callback) {
        // Host and port come from PortalSession's static VPN address. Only the username and the
        // auth server id are read from the session instance.
        String host = PortalSession.vpnHost();
        int port = PortalSession.vpnPort();
        PortalSession session = PortalSession.instance(context);
        String curUserName = session.me().username;
        // The id stays 0 when the session has no auth server, and the check below requires a value
        // above 0. Such a session therefore ends in MSGID_PARAMS_INVALID, with authInfo appended
        // to the message.
        int curAuthServerId = 0;
        if (session.authsvr != null) {
            curAuthServerId = session.authsvr.sub_id;
        }
        String authInfo = "curUserName=" + curUserName + ", curAuthServerId=" + curAuthServerId;
        if (!TextUtils.isEmpty(curUserName) && curAuthServerId > 0) { //有值则直接调用修改密码接口
            changePassword(host, port, curUserName, oldPwd, newPwd, curAuthServerId, ticket_str, callback);
        } else {
            Log.w(TAG, "changePassword: Invalid authInfo=%s", authInfo);
            if (callback != null) {
                callback.onMessageCallback(MSGID_PARAMS_INVALID, MSG_TEXT_SESSION_AUTH_INFO_INVALID + "[authInfo=" + authInfo + "]");
            }
        }
    }

    /**
     * 修改密码
     *
     * @param host     地址
     * @param port     端口
     * @param username 用户名
     * @param oldPwd   修改前密码
     * @param newPwd   修改后密码
     * @param authServerId 认证服务器id
     * @param ticket_str 认证信息
     * @param callback 修改结果回调
     */
    public static void changePassword(String host, int port, String username, String oldPwd, String newPwd, int authServerId, String ticket_str,
                                      SPMessageCallback callback) {
        // The passwords and the ticket are masked through PwdUtils before they go into paramInfo.
        // paramInfo is both logged and, on refusal, appended to the callback message.
        String oldPwdStars = PwdUtils.toStarsStr(oldPwd);
        String newPwdStars = PwdUtils.toStarsStr(newPwd);
        String ticketStars = PwdUtils.toStarsStr(ticket_str);
        String paramInfo = String.format("host=%s, port=%d, username=%s, oldPwdStars=%s, newPwdStars=%s, authServerId=%d, ticket=%s",
                host, port, username, oldPwdStars, newPwdStars, authServerId, ticketStars);
        // If SPErrorUtil.hasStrEmpty flags any of the five strings, or the auth server id is not
        // positive, a non-null callback gets MSGID_PARAMS_INVALID and nothing is sent.
        if (SPErrorUtil.hasStrEmpty(host, username, oldPwd, newPwd, ticket_str) || authServerId <= 0) {
            Log.w(TAG, "changePassword: Invalid param=%s", paramInfo);
            if (callback != null) {
                callback.onMessageCallback(MSGID_PARAMS_INVALID, MSG_TEXT_PARAMS_INVALID + "[param=" + paramInfo + "]");
            }
            return;
        }
        // A non-positive port falls back to 443 instead of failing, so port 0 is sent as 443.
        // paramInfo was built before this step, so the debug line below still shows the original
        // port.
        if (port <= 0) {
            Log.i(TAG, "changePassword: invalid =%s");
            port = 443;
        }
        Log.d(TAG, "changePassword: param=%s", paramInfo);
        doChangePassword(host, port, ticket_str, username, oldPwd, newPwd, authServerId, "", callback);
    }
}
