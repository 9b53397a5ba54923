/*
 * Fetches portal configuration from the gateway SDK and maps the JSON onto a GetPortal. The
 * mapping covers the error code and message, the filtered auth servers, version, SM crypto
 * settings, password policy, VPN address aliases and several flags. getPortalFromSDK and
 * msg_sac_get_portal catch every exception and then return null. The two-argument parsePortalData
 * catches parse errors and returns a possibly partly filled object. The four-argument overload
 * does the work and also writes shared state: the native SSL cipher and GlobalApp.standard_port.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;
import android.text.TextUtils;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.PasswdPolicyClass;
import com.welvobex.sslvpn.development.utils.PortalDataUtil;
import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPGatewaySDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class JsonGetPortalAction {
    public static final String TAG = "JsonGetPortalAction";

    /**
     * 获取portal
     * @param context
     */
    public static GetPortal getPortalFromSDK(Context context, String server, int port){
        // Stays null only if the SDK call or the outer parse throws; inner parse failures still
        // yield an object.
        GetPortal getPortal = null;
        try {
            PLog.d("JsonGetPortalAction.getPortalFromSDK: get portal data from SDK");
            JSONObject jSDKRspJson = SPGatewaySDK.getPortalData(context, server, port);
            getPortal = parsePortalData(jSDKRspJson, server, port);
            PLog.d("JsonGetPortalAction.getPortalFromSDK: result portal=" + getPortal);
        }catch (Exception e) {
            PLog.e("JsonGetPortalAction.getPortalFromSDK failed: " + e, e);
        }

        return getPortal;
    }

    public GetPortal msg_sac_get_portal(Context context, String server, int port) {
        return getPortalFromSDK(context, server, port);
    }

    /**
     * Returns a new GetPortal even on failure, so fields set before an exception stay filled and
     * the rest keep their defaults.
     */
    public static GetPortal parsePortalData(JSONObject portaJson, String server, int port) throws Exception {
        GetPortal getPortal = new GetPortal();
        try {
            boolean ret = parsePortalData(portaJson, server, port, getPortal);
            PLog.i("parsePortalData: parsed=%b", ret);
        } catch(Exception e) {
            PLog.e("parsePortalData: Failed to parse portaJson=" + portaJson, e);
        }
        return getPortal;
    }

    /**
     * Fills the caller's object. Returns false for a null target, a null response or a missing org
     * JSON, and true after a full parse; JSON errors inside are thrown.
     */
    public static boolean parsePortalData(JSONObject rspJson, String server, int port, GetPortal getPortal) throws Exception {
        if(getPortal == null) {
            PLog.w("JsonGetPortalAction.parsePortalData: dest portal is null");
            return false;
        }
        if (rspJson == null) {
            PLog.w("JsonGetPortalAction.parsePortalData: src rsp Json is null");
            // -1 marks "no response" so callers see a failure code instead of the default.
            getPortal.setResult(-1);
            getPortal.setErrmsg("src rsp Json is null");
            return false;
        }
        PLog.v("JsonGetPortalAction.parsePortalData: rspJson=\n%s", SPJSONUtil.toString(rspJson));

        // 解析错误码和错误信息，getPortal_json为获取到的portal的json对象)
        GatewayOrgRsp gw_rsp = GatewayRspParser.parseGatewayOrgRsp(rspJson);
        final int code = gw_rsp.errcode;
        final String msg = gw_rsp.errmsg;
        // Code and message are copied before the body check, so a gateway error still reaches the
        // caller when the body is missing.
        getPortal.setResult(code);
        getPortal.setErrmsg(msg);
        JSONObject getPortal_json = gw_rsp.orgRspJson;
        if (getPortal_json == null) {
            PLog.w("JsonGetPortalAction.parsePortalData: src portal org Json is null");
            return false;
        }

        // A missing or empty AuthList leaves serverList null, so the portal receives a null list
        // with count 0 rather than an empty list.
        JSONArray jsArrayAuthl = getPortal_json.optJSONArray("AuthList");
        int arrayCount = 0;
        if(jsArrayAuthl != null) {
            arrayCount = jsArrayAuthl.length();
        }
        Timber.tag(TAG).d("parsePortalData: response auth_list_count=%s", arrayCount);
        List<AuthServer> serverList = null;
        if (arrayCount > 0) {
            serverList = new ArrayList<AuthServer>();
        }
        for (int j = 0; j < arrayCount; j++) {
            AuthServer svr = new AuthServer();
            JSONObject jsal = jsArrayAuthl.getJSONObject(j);

            // opt getters give 0 or an empty string for absent keys instead of throwing.
            svr.setId(jsal.optInt("AuthID"));
            svr.setName(jsal.optString("AuthName"));
            svr.setSubId(jsal.optInt("SubAuthID"));
            svr.setSubName(jsal.optString("SubAuthName"));
            svr.setSubType(jsal.optInt("SubAuthType"));
            svr.qrcode_flag=jsal.optInt("QrFlag");
            svr.secid_flag=jsal.optInt("IamFlag");
            svr.sub_auth_key_container=jsal.optString("auth_key_container");
            svr.sub_auth_key_app=jsal.optString("auth_key_app");
            svr.sub_auth_cert_type=jsal.optString("auth_cert_type");
            svr.one_step_type=jsal.optInt("one_step_type");
            // Each auth server is tagged with the server and port this portal was fetched from.
            svr.setIp(server);
            svr.setPort(port);

            // Filtering is delegated to PortalDataUtil. The stored count is the kept entries, so 3
            // entries with one removed gives a count of 2.
            if (isNeedRemovedAuthServer(svr)) {
                Timber.tag(TAG).w("parsePortalData: Removed auth server=%s", svr.getName());
                continue;
            }
            serverList.add(svr);
        }

        int serverListCount = 0;
        if(serverList != null) {
            serverListCount = serverList.size();
        }
        Timber.tag(TAG).w("parsePortalData: Final serverListCount=%d", serverListCount);
        getPortal.setAuthsvr_count(serverListCount);
        getPortal.setAuthsvr_list(serverList);

        // ==========版本信息==========
        getPortal.gateway_version = getPortal_json.optString("gateway_version");
        // ==========杀毒产品ID==========
        getPortal.antivirus = getPortal_json.optInt("antivirus", 0);
        PLog.v("parsePortalData: PortalInfo antivirus=%d", getPortal.antivirus);
        getPortal.smxAlgID = getPortal_json.optInt("sm_enc_algo_id", 0);
        getPortal.smxAlgCipher = getPortal_json.optString("sm_enc_algo", "");
        getPortal.smxContainer = getPortal_json.optString("sm2_container", "");
        getPortal.smxApp = getPortal_json.optString("sm2_application", "");
        getPortal.smxCertEnable = getPortal_json.optInt("sm_cert", 0) > 0;
        // A side effect of parsing: the native SSL layer is given the cipher name at once, with
        // the other three arguments empty.
        SPLibBridge.setSSLSMX(getPortal.smxAlgCipher, "", "", "");
        PLog.v("PortalInfo SMX alg_cipher=%s, alg_id=%d, container=%s, app=%s, cert=%s",
                getPortal.smxAlgCipher, getPortal.smxAlgID,
                getPortal.smxContainer, getPortal.smxApp,
                getPortal.smxCertEnable ? "true" : "false");
        // ==========找回密码==========
        getPortal.find_pwd = getPortal_json.optInt("find_pwd", 0);
        getPortal.setWelcome_msg(getPortal_json.optString("welcome_msg",""));

        getPortal.setClient_reg(getPortal_json.optInt("user_reg"));
        getPortal.setShow_authen(getPortal_json.optInt("show_authen"));
        //终端的路由类型
        getPortal.setTerminal_line_type(getPortal_json.optInt("terminal_line_type",0));
        //用户是否可以上传证书
        getPortal.setCert_flag(getPortal_json.optInt("cert_flag",0));
        // PasswdPolicy arrives as a JSON string, not a nested object. A leading BOM is stripped
        // before parsing, and invalid JSON throws out of this method.
        String jsonString = getPortal_json.optString("PasswdPolicy");//取密码策略
        log.d("PasswdPolicy jsonString="+jsonString);
        if(!TextUtils.isEmpty(jsonString)){
            String jsonStringTmp = removeBOM(jsonString);
            JSONObject passwdPolicyjson = new JSONObject(jsonStringTmp);
            getPortal.passwd_policy_str = jsonStringTmp;
            PasswdPolicyClass ppc = parsePasswdPolicy(passwdPolicyjson);
            getPortal.setPasswdPolicy(ppc);
        }
        //内网VPN地址
        JSONArray jsonarray = getPortal_json.optJSONArray("vpninfo_list");
        int vpnCount = 0;
        if(jsonarray != null)vpnCount = jsonarray.length();
        // The list is created only when null, so reusing a GetPortal appends new entries to the
        // old ones.
        if(vpnCount > 0 && getPortal.addrs_alias_list==null){
            getPortal.addrs_alias_list = new ArrayList<HashMap<String,String>>();
        }
        for(int m = 0; m < vpnCount; m++ ) {
            HashMap<String, String> vpnaddr_alias = new HashMap<String, String>();
            JSONObject vpninfo = jsonarray.getJSONObject(m);
            vpnaddr_alias.put("addrs", vpninfo.optString("vpninfo_ip"));
            vpnaddr_alias.put("alias", vpninfo.optString("vpninfo_name"));
            getPortal.addrs_alias_list.add(vpnaddr_alias);
        }
        // Any positive value counts as true.
        getPortal.is_fixed_ip = getPortal_json.optInt("dns_resolve_once")>0;

        // Writes an app-wide static during parsing, so every reader of GlobalApp sees the latest
        // portal's port.
        GlobalApp.standard_port=getPortal_json.optInt("standard_port");

        getPortal.fingerprintSupport = getPortal_json.optBoolean("fingerprint_support", false);
        return true;
    }

    /**
     * Absent keys become 0 through optInt.
     */
    public static PasswdPolicyClass parsePasswdPolicy(JSONObject passwdPolicyjson){
        PasswdPolicyClass ppc = new PasswdPolicyClass();
        ppc.setPassMin(passwdPolicyjson.optInt("pass_min"));   //密码最短长度
        ppc.setPassMax(passwdPolicyjson.optInt("pass_max"));   //密码最长长度
        ppc.setPassChange(passwdPolicyjson.optInt("pass_change"));  //几天需要修改密码
        ppc.setPassWarning(passwdPolicyjson.optInt("pass_warning"));    //密码过期提前几天提示
        ppc.setFirstLogin(passwdPolicyjson.optInt("first_login"));  //第一次登陆提示修改密码
        ppc.setSamePass(passwdPolicyjson.optInt("same_pass"));   //新旧密码可以相同
        ppc.setNumber(passwdPolicyjson.optInt("number"));
        ppc.setNumberSize(passwdPolicyjson.optInt("number_size"));
        ppc.setUpLetter(passwdPolicyjson.optInt("up_letter"));   //大写字母
        ppc.setUpLetterSize(passwdPolicyjson.optInt("up_size"));   //大写字母
        ppc.setLowLetter(passwdPolicyjson.optInt("low_letter"));   //小写字母
        ppc.setLowSize(passwdPolicyjson.optInt("low_size"));   //小写字母
        ppc.setSpeLetter(passwdPolicyjson.optInt("spe_letter"));   //特殊字母
        ppc.setSpeSize(passwdPolicyjson.optInt("spe_size"));   //特殊字母
        return ppc;
    }

    /**
     * 移除不需要显示或登录该服务器
     * @param svr
     */
    public static boolean isNeedRemovedAuthServer(AuthServer svr) {
        return PortalDataUtil.isNeedRemovedAuthServer(svr);
    }
    /**
     * 移除Json字符串的BOM头
     */
    public static final String removeBOM(String jsonString){
        // A null or empty string is returned unchanged.
        if(TextUtils.isEmpty(jsonString)){
            return jsonString;
        }
        // Only one leading U+FEFF is removed; the JSON constructor would not accept it.
        if(jsonString.startsWith("\uFEFF")){//Json字符BOM头
            log.e("Json字符串BOM头处理");
            jsonString= jsonString.substring(1);
        }
        return  jsonString;
    }
}
