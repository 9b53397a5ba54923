/*
 * Runs the primary VPN login and the repeated-login choice through the gateway SDK. msg_sac_login
 * fills a Properties request in a fixed order: client flags, the OEM-specific username, optional
 * extras, the caller's extra_map, an optional TF key signature, and finally host, port and
 * credentials. It then calls SPGatewaySDK.doVpnAuth and maps the parsed GatewayOrgRsp onto a fresh
 * LoginResponse. On success it also decodes the hex ticket and copies the user and second-factor
 * fields. msgSacLoginChoice sends the string ticket back with the user's answer to a repeat-login
 * prompt.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;
import android.text.TextUtils;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.LoginChoice;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.sdk.SPGatewaySDK;
import com.garvira.sportal.sdk.SPVPNTool;

import java.net.SocketException;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonLoginAction {
    private static final String TAG = "JsonLoginAction";
    public JsonLoginAction() {
    }

    /**
     * Builds the gateway auth request from loginRequest and copies the reply into a new
     * LoginResponse. The result stays -1 until the gateway answers, and only 0 and 33555497 (the
     * password expires soon) fill the session fields.
     */
    public LoginResponse msg_sac_login(Context context, LoginRequest loginRequest, String ip,
            int port) throws SocketException, Exception {
        // The response is created first and echoes the caller's authenticator id, name, type and
        // emark, so even the early return on a signing failure carries them.
        LoginResponse loginResponse = new LoginResponse();
        int result = -1;
        Properties reqMap = new Properties();
        loginResponse.setResult(result);
        loginResponse.setAuther_id(loginRequest.getAuther_id());
        loginResponse.setAuther_name(loginRequest.getAuther_name());
        loginResponse.auth_type = loginRequest.getAuther_type();
        loginResponse.emark = loginRequest.emark;
        // A non-zero qrcode_flag means the password field holds a verification code, which is sent
        // as verify_code in addition to auth_password.
        int needQr = loginRequest.qrcode_flag;

        // Numbers are stored as strings by concatenating them with "", so a qrcode_flag of 1 is
        // sent as "1".
        reqMap.put("extra_client_version", "sky.20170501");
        reqMap.put("extra_SecMobi", "1");
        reqMap.put("extra_qrcode_flag", needQr + "");
        reqMap.put("extra_UserType", loginRequest.getUsertype() + "");
        
        // username starts as the plain login name and may be replaced by the OEM checks below.
        String username = loginRequest.getName();
        if (needQr != 0) {
            PLog.i("msg_sac_login, needQr is true, put pwd to verify code");
            reqMap.put("verify_code", loginRequest.getPassword());
        }
        
        // The DingDing build sends dingding_code as the username plus the service URL, and the
        // ZSSZ build sends zsszCode; every other build keeps getName().
        if (GlobalApp.isOemDingDing()) {
            reqMap.put("extra_dd_access_url", loginRequest.service_url);
            username = loginRequest.dingding_code;
        } else if(GlobalApp.isOemZSSZ()) {
        	username = loginRequest.zsszCode;
        }
        
        // emark is sent only when non-empty; it was already copied into the response above either
        // way.
        if (!TextUtils.isEmpty(loginRequest.emark)) {
            reqMap.put("extra_emark", loginRequest.emark);
        }
        reqMap.put("extra_wifi_address", SPNetUtil.getWifiMac(null));

        // extra_token is dereferenced directly, so it must be non-null, and an empty string leaves
        // extra_access_token out.
        if (!loginRequest.extra_token.isEmpty()) {
            reqMap.put("extra_access_token", loginRequest.extra_token);
        }

        String certpath = loginRequest.getCertpath();
        if (!TextUtils.isEmpty(certpath)) {
            reqMap.put("extra_cert_path", certpath);
        }

        // Caller extras go in after the built-in keys, so a same-named entry replaces the earlier
        // value, but the keys written afterwards replace these in turn; each pair is written to
        // the debug log.
        for (Map.Entry<String, String> item : loginRequest.extra_map.entrySet()) {
            String key = item.getKey();
            String value = item.getValue();
            log.d("sac login extra key " + key + ", value " + value + "\n");
            reqMap.put(key, value);
        }

        // Authenticator type 19 first calls SPVPNTool.getTFKeyCertSign with the key PIN, app,
        // container and reqMap; if that fails, the method returns 33555492 without contacting the
        // gateway.
        if (loginRequest.getAuther_type() == 19) {
            // TF key 数字签名登录
            if (!SPVPNTool.getTFKeyCertSign(loginRequest.key_pin, loginRequest.key_app,
                    loginRequest.key_container, null, reqMap)) {
                // Key Cert 签名失败
                loginResponse.setResult(33555492);
                log.w("msg_sac_login: Failed to get TF Key Cert Sign loginResponse="
                        + loginResponse);
                return loginResponse;
            }
        }
        // User Auth
        reqMap.put("vpn_host", ip);
        // Host, port and credentials are written last, so they override any same key from
        // extra_map; the port goes in as a string.
        reqMap.put("vpn_port", String.valueOf(port));
        reqMap.put("auth_username", username);
        reqMap.put("auth_password", loginRequest.getPassword());
        reqMap.put("auth_server", loginRequest.getAuther_name());
        JSONObject rspJson = SPGatewaySDK.doVpnAuth(context, reqMap);
        GatewayOrgRsp org = GatewayRspParser.parseGatewayOrgRsp(rspJson);
        result = org.errcode;
        String errMsg = org.errmsg;
        JSONObject json = org.orgRspJson;
        // A missing response object forces the result to -1, which also guarantees json is
        // non-null inside the success branch, where it is read without a check.
        if (json == null) {
            log.w("msg_sac_login: login response json is null");
            errMsg = "login response json is null";
            result = -1;
        }
        
        log.i("msg_sac_login: rsp Result 0x%s", Integer.toHexString(result));
        PLog.i("msg_sac_login: rsp errcode=0x%s, errmsg=%s",Integer.toHexString(result),errMsg);
        PLog.i("msg_sac_login: result=0x%s", Integer.toHexString(result));
        
        // Result and message are stored before branching, so every later return carries the
        // gateway code.
        loginResponse.setResult(result);
        loginResponse.errorMsg = errMsg;
        loginResponse.setResult(result);
        	

        // 33555482 shares the success branch but returns early with only result and errMsg set.
        // 0 and 33555497 go on to fill the session fields.
        if (result == 0 || result == 33555497
                || result == 33555482) {
            if (result == 33555482) {
            	PLog.w("msg_sac_login: Failed rspJson=%s", SPJSONUtil.toString(rspJson));
                return loginResponse;
            }

            PLog.v("JsonLoginAction.msg_sac_login: response keys=" + json.names());
            // A missing Ticket gives an empty string and leaves the 32-byte array all zero; the
            // hex text itself is kept through setStringTicket.
            String tempTicket = json.optString("Ticket");
            byte[] ticket = new byte[32];
            int tempTicketValue = 0;
            int bytenum = 0;
            // Two hex characters make one byte, so "0aff" gives 0x0a and (byte)0xff = -1, with the
            // rest zero. Input is expected to be an even number of hex digits, at most 64 of them.
            // A pair that fails to parse is logged and skipped without advancing bytenum, so the
            // following bytes shift down a slot.
            while (tempTicketValue < tempTicket.length()) {
                try {
                    int bindValue = Integer.parseInt(tempTicket.substring(tempTicketValue,
                            tempTicketValue + 2), 16);
                    ticket[bytenum] = new Integer(bindValue).byteValue();
                    bytenum++;
                } catch (NumberFormatException e) {
                    log.e("sslvpnlog Error:" + e.toString());
                    e.printStackTrace();
                }
                tempTicketValue += 2;
            }
            loginResponse.setTicket(ticket);
            loginResponse.setStringTicket(tempTicket);
            // getString and getInt throw JSONException when a key is absent, which aborts the
            // method; only the opt reads, such as SMSAuzFlag and antivirus, fall back to defaults.
            loginResponse.setLogin_time(json.getString("AuthTime"));
            loginResponse.setIpaddr(json.getString("ClientIP"));
            loginResponse.setChangePWDMask(json.getInt("EnableChangePwd"));
            loginResponse.setIf_login_repeat(json.getInt("RepeatFlag"));
            loginResponse.setSMSAuzFlag(json.optInt("SMSAuzFlag"));
            loginResponse.setUser_name(json.getString("ThisUserName"));
            loginResponse.setUser_id(json.getInt("ThisUserID"));
            loginResponse.setMainUser_name(json.getString("UserName"));
            loginResponse.setMainUser_id(json.getInt("UserID"));
            loginResponse.setLang(json.getInt("UserLang"));
            loginResponse.setUser_timeout(json.getInt("UserTimeout"));
            // Any non-zero antivirus value sets the flag, and a missing key counts as 0.
            loginResponse.antivirus = json.optInt("antivirus", 0) != 0;

            loginResponse.eid = json.optInt("eid", 0);

            // Only when AuthNextFlag equals 1 are the SMS, transfer and sub-authenticator fields
            // read, most of them with strict getters.
            int auth_next_flag = json.getInt("AuthNextFlag");
            loginResponse.setAuthNextFlag(auth_next_flag);

            if (auth_next_flag == 1) {
                loginResponse.setCellPhone(json.optString("SMSPhone", ""));
                loginResponse.setSmsSend(json.optInt("SMSSend"));
                loginResponse.setAuthTransFlag(json.getInt("AuthTransFlag"));
                loginResponse.setTransname(json.getString("TransUserName"));
                loginResponse.setTranspasswd(json.getString("TransPassword"));
                loginResponse.setSMSAuthFlag(json.optInt("SMSAuthFlag", 0));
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
            // SMSPhoneInput is read on every success, outside the AuthNextFlag check, and defaults
            // to 0.
            loginResponse.SMSPhoneInput = json.optInt("SMSPhoneInput", 0);
            // The host and port this login used are stored on the response.
            loginResponse.setIp(ip);
            loginResponse.setPort(port);
            loginResponse.setIp(ip);
            loginResponse.setPort(port);
            
            // In the Jtyh build, package_name_list is cleared and refilled with the name of each
            // process_request_list entry in array order; a missing array leaves it empty.
            if (GlobalApp.isOemJtyh()) {
                JSONArray process_request_list = json.optJSONArray("process_request_list");
                loginResponse.package_name_list.clear();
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
            // json is read here only for codes 33555656 and 33555627, and neither can occur with a
            // null body, because a null body forces -1.
            if (GlobalApp.isOemJtyh() && result == 33555656) {
                loginResponse.errorleft_times = json.optInt("errorleft_times");
            } else if (result == 33555627) {
                // For 33555627, the gateway's errorMsg field replaces errmsg and defaults to an
                // empty string.
                loginResponse.errorMsg = json.optString("errorMsg", "");
            }
        	PLog.w("msg_sac_login: Failed loginResponse=%s", loginResponse.toString());
            return loginResponse;
        }

        return loginResponse;
    }

	
	/**
	 * Sends the user's answer to a repeated-login prompt for the string ticket. The result starts
	 * at -1 and is then replaced by the gateway's code.
	 */
	public LoginChoice msgSacLoginChoice(Context context, LoginChoice loginChoice)
			throws SocketException, Exception {
		// loginChoice is the caller's object, so the -1 stays visible to the caller if the SDK
		// call throws before the real result is stored.
		loginChoice.setResult(-1);
		JSONObject rspJson = new JSONObject();
		rspJson = SPGatewaySDK.loginRepeat(loginChoice.getStringTicket(), loginChoice.getChoice());
		log.i("msgSacLoginChoice: rspJson=" + rspJson);
		
		// errcode is the relay transport code; the gateway's answer to the choice is result_code
		GatewayOrgRsp org = GatewayRspParser.parseGatewayOrgRsp(rspJson);
		// For example, errcode 0 with result_code 5 yields 5, while errcode 7 yields 7 whatever
		// result_code holds.
		int result = org.errcode != 0 ? org.errcode : org.resultCode;
		loginChoice.setResult(result);
		log.d("msgSacLoginChoice: result " + result);
		return loginChoice;
	}
}
