/*
 * Static helpers that build gateway response JSON and GatewayRsp objects. createRspJson turns a
 * GatewayRsp into JSON by calling the fill methods, which write the errcode, errmsg, msg_sac_tag,
 * sp_sac_msg_id, result_code, org_rsp_type, org_rsp_str and org_rsp_json keys that
 * GatewayOrgRsp.fromJson reads back. Every fill method does nothing when the target object is
 * null. The create methods make error responses whose message comes from GatewayErrorText.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import java.util.Properties;

import org.json.JSONObject;

public class GatewayUtil implements GatewayConstants {

    /**
     * A null rsp gives msg id "", errcode -1 and no org_rsp_json key. A non-null rsp whose
     * orgRspJson is null gets an empty object, so org_rsp_json is always written for it.
     */
    public static JSONObject createRspJson(GatewayRsp rsp) {
        JSONObject result = new JSONObject();

        int msgError = -1;
        String msgErrorMsg = "";
        String msgId = "";
        JSONObject orgRspJson = null;
        if (rsp != null) {
            msgError = rsp.errcode;
            msgErrorMsg = rsp.errmsg;
            msgId = rsp.msgid;
            orgRspJson = rsp.orgRspJson;
            if (orgRspJson == null) {
                PLog.w("createRspJson: orgRspJson is null");
                orgRspJson = new JSONObject();
            }
        }  else {
            PLog.w("createRspJson: rsp is null");
            msgError = -1;
            msgErrorMsg = "gateway rsp is null";
        }
        fillMsgError(result, msgId, msgError, msgErrorMsg);
        // The second argument is the error code, so result_code ends up equal to errcode.
        fillRspResult(result, msgError, msgErrorMsg, orgRspJson);

        return result;
    }

    public static void fillError(JSONObject rspJson, int error, String errMsg) {
        if (rspJson == null) return;
        SPJSONUtil.put(rspJson, "errcode", error);
        SPJSONUtil.put(rspJson, "errmsg", errMsg);
    }

    public static void fillTagError(JSONObject rspJson, int tag, int error, String errMsg) {
        if (rspJson == null) return;
        SPJSONUtil.put(rspJson, "msg_sac_tag", tag);
        fillError(rspJson, error, errMsg);
    }

    public static void fillMsgError(JSONObject rspJson, String msgId, int error, String errMsg) {
        if (rspJson == null) return;
        SPJSONUtil.put(rspJson, "sp_sac_msg_id", msgId);
        fillError(rspJson, error, errMsg);
    }

    public static void fillRspResult(JSONObject rspJson, int resultCode, JSONObject orgRspJson) {
        // Passes a null string, so this overload never writes org_rsp_str.
        fillRspResult(rspJson, resultCode, null, orgRspJson);
    }

    public static void fillRspResult(JSONObject rspJson, int resultCode, String orgResponseStr, JSONObject orgRspJson) {
        if (rspJson == null) return;
        SPJSONUtil.put(rspJson, "result_code", resultCode);

        // Null parts are skipped instead of being written, so a reader sees the key as missing. In
        // fromJson that turns into "" or null.
        if (orgResponseStr != null) SPJSONUtil.put(rspJson, "org_rsp_str", orgResponseStr);
        if (orgRspJson != null) SPJSONUtil.put(rspJson, "org_rsp_json", orgRspJson);
    }

    public static void fillRspType(JSONObject rspJson, int sacRspType) {
        if (rspJson == null) return;
        SPJSONUtil.put(rspJson, "org_rsp_type", sacRspType);
    }

    public static void fillRelayRspResult(JSONObject rspJson, int resultCode, String orgResponseStr, JSONObject orgRspJson) {
        if (rspJson == null) return;
        SPJSONUtil.put(rspJson, "result_code", resultCode);
        if (orgResponseStr != null) SPJSONUtil.put(rspJson, "org_rsp_str", orgResponseStr);
        if (orgRspJson != null) SPJSONUtil.put(rspJson, "org_rsp_json", orgRspJson);
    }

    /**
     * Writes the tag and error keys first, then result_code and org_rsp_json. It does not write
     * sp_sac_msg_id.
     */
    public static void fillResult(JSONObject rspJson, int tag, int errcode, String errmsg, int resultCode, JSONObject orgRspJson) {
        if (rspJson == null) return;
        fillTagError(rspJson, tag, errcode, errmsg);
        fillRspResult(rspJson, resultCode, orgRspJson);
    }

    /**
     * The reqid is 0 at first. The wrappers below set the caller's reqid after the call.
     */
    public static GatewayRsp createGatewayRsp(String msgId, int errorCode) {
        String errMsg = GatewayErrorText.getErrMsg(errorCode);
        GatewayRsp rsp = new GatewayRsp(msgId, 0);
        rsp.errcode = errorCode;
        rsp.errmsg = errMsg;
        return rsp;
    }

    public static GatewayRsp createUserSessionInvalidRsp(String reqMsgId, long reqid) {
        GatewayRsp rsp = GatewayUtil.createGatewayRsp(reqMsgId, 33555460);
        rsp.reqid = reqid;
        return rsp;
    }

    public static GatewayRsp createAuthServerInvalidRsp(String reqMsgId, long reqid) {
        GatewayRsp rsp = GatewayUtil.createGatewayRsp(reqMsgId, 33555458);
        rsp.reqid = reqid;
        return rsp;
    }

    public static GatewayRsp createAuthChainSupportedRsp(String reqMsgId, long reqid) {
        GatewayRsp rsp = GatewayUtil.createGatewayRsp(reqMsgId, 251658464);
        rsp.reqid = reqid;
        return rsp;
    }

    /**
     * Only 1 maps to "sms" and 257 maps to "email". Any other value leaves code_type unset and
     * keeps any value already in p.
     */
    public static void fillVerifyCodeType(Properties p, int verifyCodeType) {
        if (p == null) return;
        String codeType = "";
        if (verifyCodeType == 1) {
            codeType = "sms";
        } else if (verifyCodeType == 257) {
            codeType = "email";
        }
        if (!TextUtils.isEmpty(codeType)) {
            p.put("code_type", codeType);
        }
    }
}
