/*
 * Checks an SMS verification code with the gateway. A fixed send type of 1 and the ticket pass
 * through GatewayUtil.fillVerifyCodeType, and the user's rand_pass is added. The parsed
 * result_code from SPGatewaySDK.verifySentCode is stored on the SmsValidation, which starts at -1.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.development.model.SmsValidation;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.gateway.GatewayUtil;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPGatewaySDK;

import java.net.SocketException;
import java.util.Properties;

import org.json.JSONObject;

public class JsonSmsValidationAction {
	private static final String TAG = "JsonSmsValidationAction";
      /**
       * Validation always uses type 1, unlike the send action, which takes its type from its
       * model.
       */
      final static int SEND_TYPE = 1;


        public JsonSmsValidationAction() {
        }


        public SmsValidation msgSacSmsValidation(Context context, SmsValidation smsValid)
                        throws SocketException, Exception {
        	
            smsValid.setResult(-1);
            Properties props = new Properties();
            props.put("ticket", smsValid.getStringTicket());
            Integer send_type = Integer.valueOf(SEND_TYPE);

            log.d("smslog sms Validation Send_type:" + SEND_TYPE);
            props.put("type", send_type);
            GatewayUtil.fillVerifyCodeType(props, send_type);
            log.d("smslog sms Validation Rand_pass:***");

            // The props are logged before rand_pass is added, so the code the user typed never
            // reaches this log; moving that put above this line would expose it.
            Log.d(TAG, "msgSacSmsValidation: request info=%s", props.toString());
            props.put("rand_pass", smsValid.getRand_pass());
            JSONObject rspJson = SPGatewaySDK.verifySentCode(context, props);
            GatewayOrgRsp loginRsp = GatewayRspParser.parseGatewayOrgRsp(rspJson);
            Log.i(TAG, "msgSacSmsValidation: orgData=%s", loginRsp.toString());
            int result = loginRsp.resultCode;

            log.d("msgSacSmsValidation: result= " + Integer.toHexString(result));
            smsValid.setResult(result);
            return smsValid;
    }

}
