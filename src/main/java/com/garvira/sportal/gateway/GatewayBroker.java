/*
 * Sends one gateway request through a local loopback connection and turns the JSON reply into a
 * GatewayRsp. The blocking entry points (request without a callback, requestJson, requestSync) run
 * execute on the caller's thread. The callback form runs execute on a new thread, then posts this
 * Runnable to the main thread so the callback gets the response there unless abort was called
 * first. execute fills in a missing request id and gateway address, serializes the request, and
 * turns a missing or unusable reply into SP_ERR_NETWORK. It also copies the request's callback
 * context onto every result.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class GatewayBroker implements Runnable {

    public interface BrokerCallback {
        public void onGatewayBrokerRsp(GatewayRsp result);
    }

    public static final int SP_ERR_MASK = 0x7FFFFFFF;
    /**
     * SP_ERR_NETWORK (268435455 in decimal) is the code execute assigns when no usable reply
     * arrives, and it is also the code carried by GatewayBrokerConn's fallback reply when the
     * connection cannot be opened; SP_ERR_MASK and SP_ERR_VPN_INTERNAL share the value 0x7FFFFFFF.
     */
    public static final int SP_ERR_NETWORK = 0x0FFFFFFF;
    public static final int SP_ERR_GATEWWAY = 0x0F000010;
    public static final int SP_ERR_CARRIER = 0x0F000011;
    public static final int SP_ERR_NC_CONFIG_INVALID = 0x0100040E;
    public static final int SP_ERR_VPN_INTERNAL = 0x7FFFFFFF;

    //-----------------------消息ID定义---------------------------
    public static final String SP_MSGID_SAC_WEBSSO_URL      = "sac_websso_url";
    public static final String SP_MSGID_SAC_AUTH            = "sac_auth";
    public static final String SP_MSGID_SAC_AUTH_SUB        = "sac_auth_sub";
    public static final String SP_MSGID_SAC_PASSWORD_SET    = "sac_password_set";
    public static final String SP_MSGID_SAC_CODE_SEND       = "sac_code_send";
    public static final String SP_MSGID_SAC_CODE_VERIFY     = "sac_code_verify";
    public static final String SP_MSGID_SAC_BIND_HOST       = "sac_bind_host";
    public static final String SP_MSGID_SAC_LOGOUT          = "sac_logout";
    public static final String SP_MSGID_SAC_HEARTBEAT       = "sac_heartbeat";
    public static final String SP_MSGID_SAC_CERT_STATE      = "sac_cert_state";
    public static final String SP_MSGID_SAC_CERT_APPLY      = "sac_cert_apply";
    public static final String SP_MSGID_SAC_CERT_DOWNLOAD   = "sac_cert_download";
    public static final String SP_MSGID_SAC_APP_LIST        = "sac_app_list";
    public static final String SP_MSGID_SAC_APP_COMMENT     = "sac_app_comment";
    public static final String SP_MSGID_SAC_GET_USERDATA    = "sac_get_userdata";
    public static final String SP_MSGID_SAC_QRCODE_GET      = "sac_qrcode_get";
    public static final String SP_MSGID_SAC_QRCODE_CHECK    = "sac_qrcode_check";
    public static final String SP_MSGID_SAC_GET_PORTAL      = "sac_get_portal";
    public static final String SP_MSGID_SECID_UNIQ_REGIST   = "secid_uniq_regist";
    public static final String SP_MSGID_SECID_REQ_AUTH_CODE = "secid_request_auth_code";
    public static final String SP_MSGID_SECID_LOGIN         = "secid_login";
    public static final String SP_MSGID_SECID_LOGOUT        = "secid_logout";
    public static final String SP_MSGID_SECID_PUSH_RESPOND  = "secid_push_respond";
    public static final String SP_MSGID_SECID_RESET_PASSW   = "secid_reset_password";
    public static final String SP_MSGID_SECID_AUTH_APP      = "secid_auth_app";
    public static final String SP_MSGID_SECID_REFRESH_TOKEN = "secid_refresh_token";
    public static final String SP_MSGID_SECID_GET_APPINFO   = "secid_get_appinfo";
    public static final String SP_MSGID_SECID_GET_UDATA     = "secid_get_userdata";
    public static final String SP_MSGID_SECID_UNBIND_DEVICE = "secid_unbind_device";
    public static final String SP_MSGID_SECID_BAK_UPLOAD    = "secid_backup_upload";
    public static final String SP_MSGID_SECID_BAK_DOWNLOAD  = "secid_backup_download";
    public static final String SP_MSGID_PRD_NC_AUTH         = "prd_auth_nc";
    public static final String SP_MSGID_PRD_PROXY_AUTH      = "prd_auth_proxy";
    public static final String SP_MSGID_PRD_DATA            = "prd_tunnel_data";
    public static final String SP_MSGID_TOKEN_LOGIN         = "sectoken_login";

    //-----------------------static members-------------------------------
    private static final AtomicLong REQ_SEED = new AtomicLong(1);
    //-----------------------static members-------------------------------

    //------------------------members-------------------------------------
    private GatewayReq req;
    /**
     * The host, port and SNI may be overwritten inside execute with session defaults, so after a
     * request they hold the address actually used.
     */
    private String vpn_host;
    private int vpn_port;
    private String vpn_sni;
    private BrokerCallback mCallback;
    /**
     * Assigned only by requestSync and by the scheduled thread, so getRsp returns null for a
     * callback broker until its background exchange finishes.
     */
    private GatewayRsp rsp;
    private GatewayBrokerConn mConnection;
    /**
     * Checked both before posting to the main thread and again in run, so an abort between those
     * two points still suppresses the callback.
     */
    private boolean mAborted;
    //------------------------members-------------------------------------

    public static GatewayRsp request(GatewayReq req, String vpn_host, int vpn_port) {
        // The host doubles as the SNI name when none is given.
        return request(req, vpn_host, vpn_port, vpn_host);
    }

    /**
     * The whole round trip runs on the calling thread and only the response is returned; the
     * broker itself is discarded.
     */
    public static GatewayRsp request(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni) {
        PLog.i("GatewayBroker request pid:"+android.os.Process.myPid()+";callback -> null:");
        GatewayBroker b = new GatewayBroker(req, vpn_host, vpn_port, vpn_sni, null);
        return b.execute();
    }

    /**
     * Same blocking exchange, but the response is converted to a JSONObject through
     * GatewayUtil.createRspJson.
     */
    public static JSONObject requestJson(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni) {
        int pid = android.os.Process.myPid();
        String reqDigest = req.getReqDigest();
        PLog.i("GatewayBroker.requestJson: req=%s, pid=%d", reqDigest, pid);
        GatewayRsp rsp = GatewayBroker.request(req, vpn_host, vpn_port, vpn_sni);
        JSONObject data = GatewayBroker.createRspJson(rsp);
        PLog.d("GatewayBroker.requestJson: rsp json=%s, req=%s", data.toString(), reqDigest);
        return data;
    }

    /**
     * Blocking like request, but it returns the broker so the caller reads the result through
     * getRsp.
     */
    public static GatewayBroker requestSync(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni) {
        int pid = android.os.Process.myPid();
        PLog.i("GatewayBroker.requestSync: req=%s, pid=%d", req.getReqDigest(), pid);
        GatewayBroker b = new GatewayBroker(req, vpn_host, vpn_port, vpn_sni, null);
        b.rsp = b.execute();
        return b;
    }

    /**
     * Returns at once after starting the background thread; the returned broker lets the caller
     * call abort before the callback fires.
     */
    public static GatewayBroker request(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni, BrokerCallback callback) {
        PLog.i("GatewayBroker request pid:"+android.os.Process.myPid()+";callback:"+callback);
        GatewayBroker b = new GatewayBroker(req, vpn_host, vpn_port, vpn_sni, callback);
        b.schedule();
        return b;
    }

    private GatewayBroker(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni, BrokerCallback callback) {
        this.req = req;
        this.vpn_host = vpn_host;
        this.vpn_port = vpn_port;
        this.vpn_sni = vpn_sni;
        mCallback = callback;
        PLog.v("GatewayBroker.schedule GatewayBroker mCallback:"+mCallback);
        mConnection = null;
        mAborted = false;
        rsp = null;
    }

    /**
     * Only sets the flag that stops callback delivery; execute never checks it, so a request
     * already under way still completes and its result is simply not handed to the callback.
     */
    public void abort() {
        mAborted = true;
        if(mConnection != null) {
            mConnection.close(true);
        }
    }

    @Override
    public void run() {
        PLog.v("GatewayBroker.schedule run rsp:"+rsp.json+"; mAborted:"+mAborted+"; mCallback:"+mCallback);
        SPVPNTool.setLogFlush();
        // A second check is needed because abort may run on another thread after schedule posted
        // this Runnable but before the main thread runs it.
        if(mCallback != null && !mAborted) {
            PLog.v("GatewayBroker.schedule mCallback rsp:"+rsp.json+"; mAborted:"+mAborted+"; mCallback:"+mCallback);
            SPVPNTool.setLogFlush();
            mCallback.onGatewayBrokerRsp(rsp);
        }
    }

    private void schedule() {
        new Thread() {
            public void run() {
                rsp = execute();
                PLog.v("GatewayBroker.schedule rsp:"+rsp.json+"; mAborted:"+mAborted+"; mCallback:"+ mCallback);
                SPVPNTool.setLogFlush();
                if(mCallback != null && !mAborted) {
                    SPIntentUtil.runOnMainThread(GatewayBroker.this, 10);
                }
            }
        }.start();
    }

    private GatewayRsp execute() {
        SPNetUtil.networkOnMainThreadException();

        // A reqid of 0 means unassigned; the shared seed starts at 1 and is incremented before
        // use, so the first generated id is 2, and ids stay unique across all brokers in the
        // process.
        if(0L == req.reqid) {
            req.reqid = REQ_SEED.incrementAndGet();
        }

        // If either value is unusable, both are replaced from PortalSession; for example, host ""
        // with port 443 still takes the session's port as well as its host.
        if(TextUtils.isEmpty(vpn_host) || vpn_port < 1) {
            vpn_host = PortalSession.vpnHost();
            vpn_port = PortalSession.vpnPort();
        }

        // An empty SNI falls back to the host resolved above, so it may be the session host rather
        // than the one passed in.
        if(TextUtils.isEmpty(vpn_sni)) {
            vpn_sni = vpn_host;
        }

        PLog.v(String.format(Locale.ENGLISH, "GatewayBroker.request, dst=%s:%d, msgid=%s", vpn_host, vpn_port, req.msgid));

        // Serialized once before the loop, so any further attempt would resend the identical text.
        String reqString = req.makeJSONString(vpn_host, vpn_port, vpn_sni, true);

        // With a limit of 1 the loop makes exactly one attempt, and continue simply ends it with
        // result still null.
        final int MAX_RETRY = 1;

        GatewayRsp result = null;
        JSONObject rspObj = null;
        int index = 0;

        L0:
        while (index < MAX_RETRY) {
            index += 1;

            String body = GatewayBrokerConn.pingPongMsg(req.msgid, reqString);
            PLog.v("GatewayBroker.request response[%d][%s] %s", index, req.msgid, body);
            rspObj = SPJSONUtil.parseObject(body);

            // A missing or non-numeric errcode yields -1. GatewayBrokerConn also returns errcode
            // "-1" when the socket exchange fails, so that path leads to the SP_ERR_NETWORK
            // fallback below. A failed connect instead returns "268435455", which is parsed here
            // as a real code equal to SP_ERR_NETWORK and keeps its own errmsg.
            int errcode = rspObj.optInt("errcode", -1);
            if(-1 == errcode) {
                continue L0;
            }

            PLog.v("GatewayBroker.request response err[%d][%s] %s %d", index, req.msgid, rspObj, errcode);

            result = new GatewayRsp(req.msgid, req.reqid);
            result.reqid = req.reqid;
            result.errcode = errcode;
            result.errmsg = rspObj.optString("errmsg", "");
            // When the gateway sends no text, a message is looked up from the error code so the
            // result always carries some errmsg.
            if(TextUtils.isEmpty(result.errmsg)) {
                result.errmsg = GatewayErrorText.getErrMsg(result.errcode);
            }
            result.json = rspObj.optJSONObject("data");
            // data is forced non-null so receivers can read fields without a null check;
            // org_rsp_json below gets no such default and may stay null.
            if(result.json == null) {
                result.json = new JSONObject();
            }
            result.orgRspJson = rspObj.optJSONObject("org_rsp_json");
            break;
        }

        // Reached when the single attempt produced no errcode; the result then carries
        // SP_ERR_NETWORK, no data object is set, and no orgRspJson is set.
        if(result == null) {
            PLog.w("GatewayBroker.request: SP_ERR_NETWORK for rsp is null for req.msgid=%s, req.reqid=%d", req.msgid, req.reqid);
            result = new GatewayRsp(req.msgid, req.reqid);
            result.errcode = GatewayBroker.SP_ERR_NETWORK;
            result.errmsg = "网络故障，请重新连接或联系管理员";
        }

        // The request's callback context is echoed onto the result on both the success and the
        // fallback path, so the receiver can match a response to its request.
        result.callbackData.put(req.callbackData);
        result.callbackObj = req.callbackObj;
        PLog.v("GatewayBroker.request response end [%d][%s] %s %s", result.errcode, req.msgid, result.errcode, result.callbackObj);
        PLog.v("GatewayBroker.request mCallback:"+mCallback);
        SPVPNTool.setLogFlush();
        return result;
    }

    public GatewayRsp getRsp() {
        return rsp;
    }

    public static JSONObject createRspJson(GatewayRsp rsp) {
        return GatewayUtil.createRspJson(rsp);
    }

}
