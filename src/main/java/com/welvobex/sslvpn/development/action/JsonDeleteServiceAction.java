/*
 * Relays a delete-service request (ticket, id, name) through the gateway SDK and copies the
 * gateway's result code onto the DeleteService passed in, which is returned.
 */
package com.welvobex.sslvpn.development.action;

import com.welvobex.sslvpn.development.model.DeleteService;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPGatewaySDK;

import java.net.Socket;
import java.net.SocketException;

import org.json.JSONObject;

public class JsonDeleteServiceAction {
    private static final String TAG = "JsonDeleteServiceAction";

    public DeleteService msgSacDeleteService(Socket sslsvr, DeleteService svc)
            throws SocketException, Exception {
        // Preset to -1 so the object shows failure if building or relaying throws; the exception
        // itself still propagates.
        svc.setResult(-1);

        JSONObject outJson = new JSONObject();
        outJson.put("ticket", svc.getStringTicket());
        outJson.put("id", svc.getServiceid());
        outJson.put("name", svc.getService_name());

        // The request goes through the SDK relay under a fixed request code, and only resultCode
        // is kept from the parsed reply.
        GatewayOrgRsp orgData = GatewayRspParser.parseGatewayOrgRsp(SPGatewaySDK.relayRequest(33554953, outJson));
        Log.i(TAG, "msgSacDeleteService: orgData=%s", orgData.toString());
        svc.setResult(orgData.resultCode);
        return svc;
    }
}
