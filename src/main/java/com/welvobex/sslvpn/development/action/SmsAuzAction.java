/*
 * Sends two SMS verification requests to the gateway, each built as a JSON object around the
 * caller's ticket and relayed under its own fixed message code. Only the gateway's result code is
 * returned; the response itself is just logged.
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
 * 短信验证
 */
public class SmsAuzAction {

    private static final String TAG = "SmsAuzAction";

    /**
     * send Sms Authenticate
     * @param ctx		activity context
     * @param ticket		ticket
     * @return			request code
     * @throws Exception	exception
     */
    public static int sendSmsAuzMsg(Context ctx, String ticket) throws Exception {
	    // The request carries the ticket, a type of 2 and an empty phone field.
	    JSONObject obj = new JSONObject();
	    obj.put("ticket", ticket);
	    obj.put("type", 2);
	    obj.put("phone", "");
	    Log.d(TAG, "sendSmsAuzMsg: request info=%s", obj.toString());
	    GatewayOrgRsp orgRsp = GatewayRspParser.parseGatewayOrgRsp(SPGatewaySDK.relayRequest(0x200020C, obj));
	    Log.i(TAG, "sendSmsAuzMsg: orgData=%s", orgRsp.toString());
	    // Only the result code is handed back; the response body goes no further than the log line
	    // above.
	    int result_gateway = orgRsp.resultCode;

	    log.d("sendSmsAuzMsg： result=" + result_gateway);
	    return result_gateway;
    }

    /**
     * get sms validation
     * @param ctx		activity context
     * @param ticket		ticket
     * @return			validation result
     * @throws Exception	exception
     */
    public static int getSmsAuzValidation(Context ctx, String ticket) throws Exception {
	    // Unlike sendSmsAuzMsg, this request carries send_type 2 and an empty rand_pass next to
	    // the ticket.
	    JSONObject obj = new JSONObject();
	    obj.put("ticket", ticket);
	    obj.put("send_type", 2);
	    obj.put("rand_pass", "");
	    Log.d(TAG, "getSmsAuzValidation: request info=%s", obj.toString());
	    GatewayOrgRsp orgRsp = GatewayRspParser.parseGatewayOrgRsp(SPGatewaySDK.relayRequest(0x200020D, obj));
	    Log.i(TAG, "getSmsAuzValidation: orgData=%s", orgRsp.toString());
	    int result_gateway = orgRsp.resultCode;
        log.d("getSmsAuzValidation: result= " + result_gateway);
	    return result_gateway;
    }
}
