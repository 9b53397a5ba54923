package com.garvira.sportal.gateway;

import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.SacMsg;
import com.garvira.sportal.service.PortalSession;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * 通过 GatewayLink 与网关同步交换一条 TLV 消息。
 * 请求帧由 GatewayReq.build 生成；应答帧为 [tag][len][结果码][正文]，结果码即 errcode，
 * 正文在 JSON 模式下是一个 JSON 字符串(网关原始应答)，在二进制模式下留在 rsp.tlv 中供按序读取。
 */
public class GatewayAgent {
    /** 请求帧缓冲区大小(证书认证时请求里带有 Base64 的证书) */
    private static final int REQ_BUFFER_LEN = 64 * 1024;
    private static final AtomicLong REQ_SEED = new AtomicLong(1);

    public static GatewayRsp request(GatewayReq req, String host, int port, String sni) {
        return request(req, host, port, sni, null, null);
    }

    /**
     * 双向证书认证时 username 为 PKCS#12 证书的 Base64，password 为证书密码；两者都为 null 时不带客户端证书。
     * host 为空或端口小于 1 时使用会话中的网关地址。
     */
    public static GatewayRsp request(GatewayReq req, String host, int port, String sni,
                                     String username, String password) {
        if (TextUtils.isEmpty(host) || port < 1) {
            host = PortalSession.vpnHost();
            port = PortalSession.vpnPort();
        }
        GatewayLink link = null;
        try {
            KeyManager[] keyManagers = (username != null && password != null)
                    ? loadKeyManagers(username, password) : null;
            link = new GatewayLink(GatewayLink.createSocket(host, port, sni, req.ssl_twoway,
                    req.ssl_smx, keyManagers));
            return request(link, req);
        } catch (Exception e) {
            PLog.w("GatewayAgent.request: %s:%d %s failed: %s", host, port, req.getReqDigest(), e.toString());
            return networkError(req);
        } finally {
            if (link != null) {
                link.close();
            }
        }
    }

    /**
     * 在已建立的连接上发送请求并读取一条应答；连接由调用方关闭。
     */
    public static GatewayRsp request(GatewayLink link, GatewayReq req) {
        if (0L == req.reqid) {
            req.reqid = REQ_SEED.incrementAndGet();
        }
        try {
            link.send(req.build(ByteBuffer.allocate(REQ_BUFFER_LEN)));

            SacMsg msg = SacMsg.wrap(link.recv());
            GatewayRsp rsp = new GatewayRsp(req.msgid, req.reqid);
            rsp.tag = msg.getInt();
            rsp.len = msg.getInt();
            rsp.errcode = msg.getInt();
            rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
            if (rsp.errcode == 0) {
                rsp.parse(msg, req.isJSON());
            }
            rsp.callbackData.put(req.callbackData);
            rsp.callbackObj = req.callbackObj;
            PLog.v("GatewayAgent.request: tag=%s, errcode=%s, %s", SPIntUtil.toHexString(rsp.tag),
                    SPIntUtil.toHexString(rsp.errcode), req.getReqDigest());
            return rsp;
        } catch (Exception e) {
            PLog.w("GatewayAgent.request: %s failed: %s", req.getReqDigest(), e.toString());
            return networkError(req);
        }
    }

    private static KeyManager[] loadKeyManagers(String pfxBase64, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(Base64.decode(pfxBase64, Base64.NO_WRAP)), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        return kmf.getKeyManagers();
    }

    private static GatewayRsp networkError(GatewayReq req) {
        GatewayRsp rsp = new GatewayRsp(req.msgid, req.reqid);
        rsp.tag = req.tag;
        rsp.errcode = GatewayBroker.SP_ERR_NETWORK;
        rsp.errmsg = "网络故障，请重新连接或联系管理员";
        return rsp;
    }
}
