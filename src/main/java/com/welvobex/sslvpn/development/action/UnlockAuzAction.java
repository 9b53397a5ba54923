/*
 * Sends an unlock verification request to the gateway and returns its result code.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;

import com.pribevel.common.base.log;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPGatewaySDK;

import org.json.JSONObject;

/**
 * 锁定验证
 */
public class UnlockAuzAction {

    private static final String TAG = "UnlockAuzAction";

    private UnlockAuzAction() { }
    
    /**
     * Packs the four arguments into one JSON request under the keys ticket, user, type and code,
     * relays it under a fixed message code, and returns the gateway result code; the response body
     * is only logged.
     */
    public static int sendUnlockAuzMsg(Context ctx, String ticket, String user, int type, String code) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("ticket", ticket);
		obj.put("user", user);
		obj.put("type", type);
		obj.put("code", code);
		GatewayOrgRsp orgRsp = GatewayRspParser.parseGatewayOrgRsp(SPGatewaySDK.relayRequest(0x200021A, obj));
		Log.i(TAG, "sendUnlockAuzMsg: orgData=%s", orgRsp.toString());
		int result_gateway = orgRsp.resultCode;

		log.d("sendUnlockAuzMsg: result " + result_gateway);
		return result_gateway;
    }
}
