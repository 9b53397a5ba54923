/*
 * Builds an outgoing gateway request as a SacMsg buffer, either as a JSON string or as a ticket
 * followed by TLV fields. Subclasses fill in the body by overriding buildJSON or buildTLV.
 * makeJSONString merges the data bundle, the subclass fields, a ticket, optional VPN settings and
 * SSL flags into one JSON object. A string set through setReqParamJson takes the place of all of
 * this. The connect and data timeouts are static, so setTimeout changes them for every request.
 */
package com.garvira.sportal.gateway.msg;

import android.text.TextUtils;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.service.PortalSession;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class GatewayReq {
    public long reqid;
    public int tag;
    public String msgid;
    public int ssl_smx = 0;
    public boolean ssl_twoway = false;

    public String vpn_host;
    public int vpn_port;
    public String vpn_sni;

    /**
     * When non-null, this replaces the session ticket in TLV mode.
     */
    public byte[] ticket_bin = null;
    /**
     * When empty, makeJSONString falls back to the session's ticket string.
     */
    public String ticket_str = "";
    public SPLiteBundle data = new SPLiteBundle();
    public SPLiteBundle callbackData = new SPLiteBundle();
    public Object callbackObj = null;

    protected boolean _isJSON = true;
    /**
     * When non-empty, this is sent as is. The data bundle, the subclass fields, the ticket, VPN
     * and SSL are then all ignored.
     */
    protected String reqParamJson = null;

    /**
     * In seconds is not shown. These are written only when VPN keys are written.
     */
    private static int mTimeoutConn = 60;
    private static int mTimeoutData = 30;

    public static void setTimeout(int timeoutConn, int timeoutData) {
        mTimeoutConn = timeoutConn;
        mTimeoutData = timeoutData;
    }

    public GatewayReq(int tag, boolean isJSON) {
        this.tag = tag;
        this._isJSON = isJSON;
    }

    public GatewayReq(int tag) {
        this(tag, true);
    }

    public GatewayReq(String msgid) {
        this(0, true);
        this.msgid = msgid;
    }

    public void setVPN(String host, int port, String sni) {
        this.vpn_host = host;
        this.vpn_port = port;
        this.vpn_sni = sni;
    }

    public boolean isJSON() {
        return _isJSON;
    }

    public void putExtra(SPLiteBundle data) {
        if (data != null) this.data.put(data);
    }
    
    /**
     * The tag must be set before beginBuild. The body goes between beginBuild and finishBuild.
     * JSON mode uses makeJSONString() with no VPN and no SSL keys.
     */
    public ByteBuffer build(ByteBuffer out1) {

        SacMsg sacMsg = SacMsg.wrap(out1);
        
        sacMsg.setTag(tag).beginBuild();

        PortalSession portalSession = PortalSession.instance(null);

        // Read in both modes, but used only in the TLV branch. It reads through
        // PortalSession.instance(null).
        byte[] ticket = (this.ticket_bin == null) ? portalSession.me().ticket : this.ticket_bin;
        
        if (_isJSON) {
            sacMsg.putStr(makeJSONString());
        } else {
            sacMsg.putTicket(ticket);
            buildTLV(sacMsg);
        }
        
        sacMsg.finishBuild();
        
        return sacMsg.buffer();
    }

    /**
     * Runs after the data bundle has been copied, so keys set here overwrite bundle entries with
     * the same name.
     */
    protected void buildJSON(JSONObject jsonObj) {
    }

    protected void buildTLV(SacMsg sacMsg) {
    }

    @Override
    public String toString() {
        return "SPortalReq[tag=" + tag + "]"; 
    }
    
    public String getReqDigest() {
        return "GatewayReq[reqid=" + reqid + ", tag=" + tag + ", msgid=" + msgid + "]"; 
    }

    public String makeJSONString(String refLocalHost, int localProxyPort, String refLocalSni, boolean withSsl) {
        if (!TextUtils.isEmpty(reqParamJson)) {
            return reqParamJson;
        }
        JSONObject obj = new JSONObject();
        data.toJSON(obj);

        buildJSON(obj);

        // Runs after buildJSON, so a subclass's "ticket" key is replaced whenever a ticket is
        // found.
        String ticketStr = SPStringUtil.opt(TextUtils.isEmpty(ticket_str) ? PortalSession.instance(null).me().ticketstr : ticket_str);
        if (TextUtils.isEmpty(ticketStr)) {
            ticketStr = SPUserInfo.getSpTicketStrInfo(SPApplication.appContext());
        }
        if (!TextUtils.isEmpty(ticketStr)) {
            SPJSONUtil.put(obj, "ticket", ticketStr);
        }

        if (!TextUtils.isEmpty(refLocalHost) && localProxyPort > 0) {
            SPJSONUtil.put(obj, "vpn_host", refLocalHost.trim());
            SPJSONUtil.putStr(obj, "vpn_port", localProxyPort);
            SPJSONUtil.put(obj, "vpn_sni", refLocalSni);
            SPJSONUtil.putStr(obj, "vpn_timeout_conn", mTimeoutConn);
            SPJSONUtil.putStr(obj, "vpn_timeout_data", mTimeoutData);
        }

        if (withSsl) {
            SPJSONUtil.put(obj, "sp_ssl_twoway", ssl_twoway ? "1" : "0");
            SPJSONUtil.putStr(obj, "sp_ssl_smx", ssl_smx);
        }
        return obj.toString();
    }

    public String makeJSONString(String refLocalHost, int localProxyPort, String refLocalSni) {
        return makeJSONString(refLocalHost, localProxyPort, refLocalSni, false);
    }

    public String makeJSONString(String refLocalHost, int localProxyPort) {
        // Uses the host as the SNI too, and leaves out the SSL keys.
        return makeJSONString(refLocalHost, localProxyPort, refLocalHost);
    }

    public String makeJSONString() {
        return makeJSONString(null, 0, null, false);
    }

    public void setReqParamJson(String reqParamJson) {
        this.reqParamJson = reqParamJson;
    }

    public String getReqParamJson(){
        return reqParamJson;
    }
}
