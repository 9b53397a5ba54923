/*
 * Holds a decoded gateway response. parse reads a SacMsg either as one JSON string or as TLV
 * fields and then calls the matching hook that subclasses override. Error, message id, request id
 * and the original response JSON sit in public fields that GatewayUtil.createRspJson reads, and
 * any typed result is kept in _data.
 */
package com.garvira.sportal.gateway.msg;

import android.text.TextUtils;

import com.garvira.comm.utils.SPIntUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.gateway.GatewayErrorText;

import org.json.JSONObject;

public class GatewayRsp {
    public int tag;
    public String msgid;
    public long reqid;

    public int errcode;
    public String errmsg;

    public JSONObject orgRspJson = null;
    public JSONObject json = null;
    public SacMsg tlv = null;
    public SPLiteBundle callbackData = new SPLiteBundle();
    public Object callbackObj = null;

    protected Object _data = null;

    public int len;

    /**
     * The unchecked cast means a wrong T fails with ClassCastException at the caller's assignment,
     * not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (_data == null) ? null : (T) _data;
    }

    public <T> void setData(T data) {
        this._data = data;
    }

    public GatewayRsp(String msgid, long reqid) {
        this.msgid = msgid;
        this.reqid = reqid;
    }

    public void parse(SacMsg sacMsg, boolean isJSON) {
        if (isJSON) {
            String str = sacMsg.getStr();
            // The hook runs even when parsing gives no object, so parseJSON must allow json to be
            // null.
            this.json = SPJSONUtil.parseObject(str);
            parseJSON();
        } else {
            // The message is kept so callers can read more fields after parseTLV.
            this.tlv = sacMsg;
            parseTLV(sacMsg);
        }
    }

    public static final String removeBOM(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        if (data.startsWith("\ufeff")){
            return data.substring(1);
        }else{
            return data;
        }
    }

    protected void parseTLV(SacMsg sacMsg) {
    }

    protected void parseJSON() {
    }

    public String getFormatErrorMsg() {
        return GatewayErrorText.formatErrMsg(errcode, errmsg);
    }

    @Override
    public String toString() {
        // The value printed after "tag=" is reqid in hex, not the tag field.
        return "GatewayRsp[tag="
                + Long.toHexString(reqid)
                + ", error="
                + SPIntUtil.toHexString(errcode) + "/" + errmsg
                + ", json=" + json
                + ", orgRspJson=" + orgRspJson
                + "]";
    }

}
