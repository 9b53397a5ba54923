/*
 * Performs a secondary authentication for a session that already holds a ticket. The request
 * carries the sub-auth flag, the credentials, the list and sub authenticator ids and type, the
 * certificate path and, for type 19, a TF key signature. It goes to SPGatewaySDK.subAuth,
 * optionally over a given socket. The parsed reply fills a new LoginResponse much as the main
 * login does, but most fields are read with defaults, and only code 0 copies session data.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;
import android.text.TextUtils;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.model.SubAuth;
import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.sdk.SPGatewaySDK;
import com.garvira.sportal.sdk.SPVPNTool;

import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonSubAuthAction {
	public JsonSubAuthAction() {
	}
	/**
	 * Convenience overload that passes a null socket.
	 */
	public LoginResponse  msgSacSubAuth(Context context, SubAuth subAuth)
			throws SocketException, Exception {
	    return msgSacSubAuth(context, subAuth, null);
	}

	public LoginResponse  msgSacSubAuth(Context context, SubAuth subAuth, Socket socket)
			throws SocketException, Exception {
		LoginResponse loginResponse = new LoginResponse();
		log.d("devlog subAuth.getAuther_name()="+subAuth.getAuther_name());
		loginResponse.setAuther_name(subAuth.getAuther_name());
		Properties reqMap = new Properties();
		String tempTicket = subAuth.getStringTicket();

		// Ids and flags are sent as strings, so an AuthID of 3 becomes "3"; only
		// extra_sac_auth_sub_flag is stored as the Integer 1.
		reqMap.put("extra_sac_auth_sub_flag", 1);
		reqMap.put("auth_username", subAuth.getName());
		reqMap.put("auth_password", subAuth.getPassword());
		reqMap.put("auth_server", subAuth.getAuther_name());
		reqMap.put("qrcode_flag", subAuth.qr_flag +"");
		reqMap.put("UserType", subAuth.getUsertype() +"");
		reqMap.put("ticket", tempTicket);
		reqMap.put("AuthID", subAuth.getListAuther_id() +"");
		reqMap.put("SubAuthID", subAuth.getAuther_id() +"");
		reqMap.put("SubAuthType", subAuth.getAuther_type() +"");
		// Properties rejects null values, so getCertpath must return non-null here, even though
		// extra_cert_path below is added only for a non-empty path.
		reqMap.put("CertPath",subAuth.getCertpath());

		if (!TextUtils.isEmpty(subAuth.getCertpath())) {
			reqMap.put("extra_cert_path", subAuth.getCertpath());
		}
		
        // As in the main login, type 19 signs with the TF key first and returns 33555492 without
        // contacting the gateway if signing fails.
        if (subAuth.getAuther_type() == 19) {
            // TF key 数字签名登录
            if (!SPVPNTool.getTFKeyCertSign(subAuth.key_pin, subAuth.key_app,
                    subAuth.key_container, null, reqMap)) {
                // Key Cert 签名失败
                loginResponse.setResult(33555492);
                log.w("msgSacSubAuth: Failed to get TF Key Cert Sign loginResponse=" + loginResponse);
                return loginResponse;
            }
        }

        JSONObject rspJson = SPGatewaySDK.subAuth(context, reqMap, socket);
        PLog.w("SubAuth, rspJson = %s" + rspJson);
        GatewayOrgRsp org = GatewayRspParser.parseGatewayOrgRsp(rspJson);
        // errcode is the relay transport code; the gateway's answer to the sub-auth is result_code
        int result = org.errcode != 0 ? org.errcode : org.resultCode;
        String errMsg = org.errmsg;
        // json starts as an empty object and is replaced by the parsed response object or, failing
        // that, by parsing orgRspStr; with neither present, every opt read below returns its
        // default.
        JSONObject json = new JSONObject();
        if (org.orgRspJson != null) {
            json = org.orgRspJson;
        } else if (!TextUtils.isEmpty(org.orgRspStr)){
            // A non-JSON orgRspStr makes this constructor throw JSONException out of the method.
            json = new JSONObject(org.orgRspStr);
        }
        if (json == null) {
            log.w("msgSacSubAuth: login response json is null");
            errMsg = "login response json is null";
            result = -1;
        }
        
        log.i("msgSacSubAuth: rsp Result 0x%s", Integer.toHexString(result));
        PLog.i("msgSacSubAuth: rsp errcode=0x%s, errmsg=%s",Integer.toHexString(result), errMsg);

		loginResponse.setResult(result);
		loginResponse.errorMsg = errMsg;

		if (result == 0 || result == 33555497
		        || result == 33555482) {
			// Unlike the main login, 33555497 also returns early here, so only result 0 copies the
			// ticket and session fields.
			if (result != 0) {
		        PLog.w("msgSacSubAuth: Failed rspJson=%s", SPJSONUtil.toString(rspJson));
				return loginResponse;
			}
			// Ticket is required through getString, then decoded two hex characters per byte into
			// 32 bytes, as in the main login; unparsable pairs are logged and skipped.
			String ticket = json.getString("Ticket");
			byte[] ticketByte = new byte[32];
			int tempTicketValue = 0;
			int bytenum = 0;
			while (tempTicketValue < ticket.length()) {
				try {
				int bindValue = Integer.parseInt(ticket.substring(tempTicketValue,
					tempTicketValue + 2), 16);
				ticketByte[bytenum] = new Integer(bindValue).byteValue();
				bytenum++;
				} catch (NumberFormatException e) {
					log.e("sslvpnlog Error:" + e.toString());
				}
				tempTicketValue += 2;
			}

			loginResponse.setTicket(ticketByte);
			loginResponse.setStringTicket(ticket);
			
			// Basic session fields fall back to defaults when absent, mostly -1 for numbers and an
			// empty string for text, so a sparse reply does not abort.
			loginResponse.setLogin_time(json.optString("AuthTime",""));
			loginResponse.setIpaddr(json.optString("ClientIP",""));
			loginResponse.setChangePWDMask(json.optInt("EnableChangePwd" , 0));
			loginResponse.setIf_login_repeat(json.optInt("RepeatFlag" , -1));
			loginResponse.setSMSAuzFlag(json.optInt("SMSAuzFlag" , -1));
			loginResponse.setUser_name(json.optString("ThisUserName",""));
			loginResponse.setUser_id(json.optInt("ThisUserID" , -1));
			loginResponse.setMainUser_name(json.optString("UserName",""));
			loginResponse.setMainUser_id(json.optInt("UserID" , -1));
			loginResponse.setLang(json.optInt("UserLang" , -1));
			loginResponse.setUser_timeout(json.optInt("UserTimeout" , -1));
			loginResponse.antivirus = json.optInt("antivirus", 0) != 0;
			
            loginResponse.qrcode_flag = json.optInt("QrFlag");
            loginResponse.secid_flag = json.optInt("IamFlag");

			// A missing AuthNextFlag reads as -1 and skips the next block. When it is 1, the
			// transfer and sub-authenticator fields are strict and throw JSONException if absent;
			// that includes SMSAuthFlag, which the main login defaults to 0.
			int auth_next_flag = json.optInt("AuthNextFlag" , -1);
			loginResponse.setAuthNextFlag(auth_next_flag);
			if (auth_next_flag == 1) {
				loginResponse.setCellPhone(json.optString("SMSPhone" , ""));
				loginResponse.setSmsSend(json.optInt("SMSSend"));
				loginResponse.setAuthTransFlag(json.getInt("AuthTransFlag"));
				loginResponse.setTransname(json.getString("TransUserName"));
				loginResponse.setTranspasswd(json.getString("TransPassword"));
				loginResponse.setSMSAuthFlag(json.getInt("SMSAuthFlag"));
				loginResponse.setAuthID(json.getInt("AuthID"));
				loginResponse.setSubAuthID(json.getInt("SubAuthID"));
				loginResponse.setSubAuthName(json.getString("SubAuthName"));
				loginResponse.setSubAuthType(json.getInt("SubAuthType"));
				loginResponse.setSubUserName(json.getString("SubUserName"));
	            loginResponse.qrcode_flag = json.optInt("QrFlag");
	            loginResponse.secid_flag = json.optInt("IamFlag");

                loginResponse.sub_auth_key_container = json.optString("auth_key_container");
                loginResponse.sub_auth_key_app = json.optString("auth_key_app");
                loginResponse.sub_auth_cert_type = json.optString("auth_cert_type");
			}
			loginResponse.SMSPhoneInput = json.optInt("SMSPhoneInput", 0);
			// In the Jtyh build, each process_request_list entry's name is appended to
			// package_name_list; unlike the main login, the list is not cleared first.
			if (GlobalApp.isOemJtyh()) {
			    JSONArray process_request_list = json.optJSONArray("process_request_list");
			    if(null!=process_request_list) {
			        JSONObject process;
			        for(int i=0;i<process_request_list.length();i++) {
			            process = process_request_list.optJSONObject(i);
			            String name = process.optString("name"); 
			            loginResponse.package_name_list.add(name);
			        }
			    }
			}
		} else {
			// For 33555656 (Jtyh only) and 33555627, extra detail is read from json, which is at
			// least an empty object here, so missing fields give 0 or an empty message.
			if (GlobalApp.isOemJtyh() && result == 33555656) {
			    loginResponse.errorleft_times = json.optInt("errorleft_times");
			} else if (result == 33555627){
	            loginResponse.errorMsg = json.optString("errorMsg", "");
			}
	        PLog.w("msgSacSubAuth: Failed loginResponse=%s", loginResponse.toString());
			return loginResponse;
		}
		return loginResponse;
	}
}
