/*
 * Logs a session out by sending the string ticket and the host-check errno to SPGatewaySDK.logout,
 * then stores the parsed errcode on the same LogoutReqRsp, which starts at -1.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.development.model.LogoutReqRsp;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.sdk.SPGatewaySDK;

import java.util.Properties;

import org.json.JSONObject;

public class JsonLogoutAction {
	public JsonLogoutAction() {
	}


	public LogoutReqRsp msgSacLogout(Context context, LogoutReqRsp logout)  {
		logout.setResult(-1);
		Properties reqMap = new Properties();
		reqMap.put("ticket", logout.getStringTicket());
		reqMap.put("hostcheck_result", logout.getErrno());
		JSONObject rspJson = SPGatewaySDK.logout(context, reqMap);
		GatewayOrgRsp org = GatewayRspParser.parseGatewayOrgRsp(rspJson);
		log.i("msgSacLogout: rspJson=" + rspJson + ", data=" + org);
		// Only errcode is used here, not result_code.
		logout.setResult(org.errcode);
		return logout;
	}

}
