/*
 * Relays single-login data to the gateway under a fixed message code and hands back the gateway's
 * result code and raw response text together.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;

import com.pribevel.common.base.log;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPGatewaySDK;

import java.util.HashMap;

/**
 * 单点登录
 */
public class SingleLoginAction {

	private static final String TAG = "SingleLoginAction";
	
	private SingleLoginAction() { }
	
	/**
	 * send the single login message
	 * @param ctx		activity context
	 * @param data		login data
	 * @return		message reponse
	 */
	public static HashMap<Integer, String> sendSingleLoginMsg(Context ctx, String data) {
		// The map always holds exactly one entry: the gateway result code as key and the unparsed
		// response string as value.
		HashMap<Integer, String> returnJson = new HashMap<Integer, String>();
		// The data string goes out as given through relayCommon, not wrapped in a JSON object.
		GatewayOrgRsp orgRsp = GatewayRspParser.parseGatewayOrgRsp(SPGatewaySDK.relayCommon(0x2000036, data));
		Log.i(TAG, "sendSingleLoginMsg: orgRsp=%s", orgRsp.toString());

		int result_gateway = orgRsp.resultCode;
		String gateway_json_data = orgRsp.orgRspStr;
		log.d("sendSingleLoginMsg: result=%d, data=%s", result_gateway, gateway_json_data);
		returnJson.put(result_gateway, gateway_json_data);
		
		return returnJson;
	}
	
}
