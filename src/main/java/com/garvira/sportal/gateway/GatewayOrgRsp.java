/*
 * Holds one gateway result decoded from JSON, keeping error, tag, message id, result code and the
 * original response as a string, a JSON object and a type code. The keys read in fromJson are the
 * ones that GatewayUtil's fill methods write, so a JSON built there can be read back here.
 */
package com.garvira.sportal.gateway;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntUtil;

import org.json.JSONObject;

public class GatewayOrgRsp implements GatewayConstants {
	public String sacMsgId = "";
	public int sacTag = 0;
	/**
	 * Starts at -1 so an object that was never filled counts as failed. fromJson sets it to 0 when
	 * the key is missing, because optInt defaults to 0.
	 */
	public int errcode = -1;
	public String errmsg = "";
	public int resultCode = -1;
	/**
	 * Shown in hex by toString. fromJson keeps -1 when the key is absent.
	 */
	public int orgRspType = -1;
	public String orgRspStr = null;
	public JSONObject orgRspJson = null;

	@Override
	public String toString() {
		return "GatewayOrgRsp{" +
				"sacMsgId='" + sacMsgId + '\'' +
				", sacTag=" + SPIntUtil.toHexString(sacTag) +
				", errcode=" + errcode +
				", errmsg='" + errmsg + '\'' +
				", resultCode=" + resultCode +
				", orgRspType=" + SPIntUtil.toHexString(orgRspType) +
				", orgRspStr='" + orgRspStr + '\'' +
				", orgRspJson=" + orgRspJson +
				'}';
	}
	public GatewayOrgRsp() {}

	public static GatewayOrgRsp fromJson(JSONObject src) {
		GatewayOrgRsp rsp = new GatewayOrgRsp();
		// A null source still gives back an object with errcode -1 and a message, never null, so
		// callers need not check for null.
		if (src == null) {
			PLog.w("fromJson: src rsp Json is null");
			rsp.errcode = -1;
			rsp.errmsg = "rsp Json is null";
			return rsp;
		}

		rsp.errcode = src.optInt("errcode");
		rsp.errmsg = src.optString("errmsg");

		rsp.sacTag = src.optInt("msg_sac_tag");
		rsp.sacMsgId = src.optString("sp_sac_msg_id");

		rsp.resultCode = src.optInt("result_code");
		// The explicit -1 default matches the field's start value. The other optInt calls give 0
		// for a missing key.
		rsp.orgRspType = src.optInt("org_rsp_type", -1);
		rsp.orgRspStr = src.optString("org_rsp_str");
		// Null when the key is absent or its value is not a JSON object.
		rsp.orgRspJson = src.optJSONObject("org_rsp_json");
		return rsp;
	}
}
