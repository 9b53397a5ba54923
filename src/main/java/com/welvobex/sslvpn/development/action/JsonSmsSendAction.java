/*
 * Asks the gateway to send a verification code. The ticket, send type and phone go into a
 * Properties request, GatewayUtil.fillVerifyCodeType adds the type-specific fields, and the parsed
 * result_code from SPGatewaySDK.sendVerifyCode becomes the SmsSend result.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;

import com.welvobex.sslvpn.development.model.SmsSend;
import com.garvira.PLog;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.gateway.GatewayUtil;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPGatewaySDK;

import java.net.SocketException;
import java.util.Properties;

import org.json.JSONObject;

public class JsonSmsSendAction {
    private static final String TAG = "JsonSmsSendAction";
    public JsonSmsSendAction() {
    }

    public SmsSend msgSacSmsSend(Context context, SmsSend smsSend) throws SocketException,
            Exception {
        // The caller's object keeps -1 if the SDK call throws.
        smsSend.setResult(-1);
        Properties props = new Properties();
        props.put("ticket", smsSend.getStringTicket());
        // The type is boxed, so this entry is stored as an Integer rather than as a string.
        Integer send_type = Integer.valueOf(smsSend.getSend_type());
        props.put("type", send_type);
        GatewayUtil.fillVerifyCodeType(props, send_type);
        props.put("phone", smsSend.getPhone());

        Log.d(TAG, "msgSacSmsSend: request info=%s", props.toString());
        JSONObject rspJson = SPGatewaySDK.sendVerifyCode(context, props);
        GatewayOrgRsp loginRsp = GatewayRspParser.parseGatewayOrgRsp(rspJson);
        Log.i(TAG, "msgSacSmsSend: orgData=%s", loginRsp.toString());
        // Only result_code is taken; errcode is not consulted.
        int result = loginRsp.resultCode;
        smsSend.setResult(result);
        PLog.d("msgSacSmsSend： result= %s", String.valueOf(result));
        return smsSend;
    }
}
