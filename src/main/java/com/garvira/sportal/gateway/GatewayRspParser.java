/*
 * Gives a parse entry point that hands the gateway JSON to GatewayOrgRsp.fromJson.
 */
package com.garvira.sportal.gateway;

import org.json.JSONObject;

public class GatewayRspParser implements GatewayConstants {
	private static final String TAG = "GatewayRspParser";

	public static GatewayOrgRsp parseGatewayOrgRsp(JSONObject rspJson) {
		return GatewayOrgRsp.fromJson(rspJson);
	}

	static final int WSDP_SERVER_TYPE = 13;



}
