/*
 * Uploads a host binding to the gateway. The ticket, host-check result, device remark and a JSON
 * array of hardware IDs are relayed under request code 33554950, and the parsed result_code
 * becomes the PutHostBind's result.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.PutHostBind;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPGatewaySDK;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPutHostBindAction {
    private static final String TAG = "JsonPutHostBindAction";
    public JsonPutHostBindAction() {
    }

    public PutHostBind msgSacPutHostbind(Context context, PutHostBind bund) throws Exception {
        bund.setResult(-1);
        JSONObject jsonData = new JSONObject();
        jsonData.put("ticket", bund.getStringTicket());
        jsonData.put("hostcheck_result", bund.getHostcheck());

        jsonData.put("remark", bund.getDeviceRemarkList());
        JSONArray hb_list = uploadHardID(bund);
        Log.i(TAG, "msgSacPutHostbind: hb_list=" + hb_list);
        jsonData.put("hb_list", hb_list);

        JSONObject rspJson = SPGatewaySDK.relayRequest(33554950, jsonData);
        GatewayOrgRsp org = GatewayRspParser.parseGatewayOrgRsp(rspJson);
        // result_code is taken here, not the errcode transport value.
        bund.setResult(org.resultCode);
        log.i("msgSacPutHostbind: orgData=%s", org.toString());
        return bund;
    }

    /**
     * Picks either the uId-hwAddress list or the MAC list according to a GlobalApp flag and copies
     * only the first count entries. The count must not exceed the list size; with a count of 2 and
     * three entries, only the first two are sent.
     */
    private JSONArray uploadHardID(PutHostBind putHostBind) {
        JSONArray jsonArray = new JSONArray();
        // When this flag is set, the MAC list is not sent at all.
        if (GlobalApp.isUseUIdHwAddressDevId()) {
            int uId_hwAddress_count = putHostBind.getuId_hwAddress_count();
            List<String> uId_hwaddr_list = putHostBind.getuId_hwAddress_list();
            for (int i = 0; i < uId_hwAddress_count; i++) {
                jsonArray.put(uId_hwaddr_list.get(i));
            }
            return jsonArray;
        }

        int mac_hwaddr_count = putHostBind.getMac_hwaddr_count();
        List<String> mac_hwaddr_list = putHostBind.getMac_hwaddr_list();
        for (int i = 0; i < mac_hwaddr_count; i++) {
            jsonArray.put(mac_hwaddr_list.get(i));
        }
        return jsonArray;
    }
}
