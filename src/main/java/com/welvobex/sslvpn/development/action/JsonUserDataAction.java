/*
 * Requests the user's data from the gateway and turns the response JSON into a UserDataResponse.
 * msg_sac_get_userdata fetches and unwraps the gateway reply, parseUserData turns a thrown
 * JSONException into result -1, and doParseUserData reads keys in a fixed order, so a missing
 * required key stops the filling at that point. Besides filling the response, it writes the
 * password expiry values into static fields of PublicData. Desktop groups are read before services
 * so each access-type-4 service can look up its group name, and service groups are read before
 * services so their member counts can be tallied and empty groups dropped at the end.
 */
package com.welvobex.sslvpn.development.action;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.development.model.RdpGList;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.model.UserDataResponse;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.garvira.PLog;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPServiceGroupInfo;
import com.garvira.sportal.entry.SPServiceSSOInfo;
import com.garvira.sportal.entry.SPServiceSSOSubInfo;
import com.garvira.sportal.gateway.GatewayMsgParser;
import com.garvira.sportal.gateway.GatewayOrgRsp;
import com.garvira.sportal.gateway.GatewayRspParser;
import com.garvira.sportal.sdk.SPGatewaySDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUserDataAction {
	
	static final String TAG = "JsonUserDataActionLog";
	
	/**type for wsdp server*/
	static final int WSDP_SERVER_TYPE = 13;
	
	/**
	 * Fetches user data from the gateway and parses it. The result is -1 when no response JSON
	 * came back. Otherwise a nonzero gateway errcode replaces the result set by parseUserData.
	 */
	public static UserDataResponse msg_sac_get_userdata(Context ctx) {
		// send request and recv response
		GatewayOrgRsp orgRsp = GatewayRspParser.parseGatewayOrgRsp(SPGatewaySDK.getUserData(ctx));
		UserDataResponse resp;
		// Both a null parsed reply and a reply without a JSON body fall to the -1 branch.
		if (orgRsp != null && orgRsp.orgRspJson!=null) {
			int errcode = orgRsp.errcode;
			// parse response
			resp = parseUserData(orgRsp.orgRspJson);
			if (errcode != 0) resp.setResult(errcode);
		} else {
			PLog.w(TAG + ".msg_sac_get_userdata: Invalid orgData=" + orgRsp);
			resp = new UserDataResponse();
			resp.setResult(-1);
		}
		return resp;
	}

	/**
	 * The result is 0 once the data is parsed. A JSONException from a missing or mistyped required
	 * key is logged and not rethrown; the result then stays -1 and the object may be partly filled.
	 */
	public static UserDataResponse parseUserData(JSONObject userDataJson) {
		UserDataResponse resp = new UserDataResponse();
		// Starts at -1 so an exception leaves a failure; it becomes 0 whenever doParseUserData
		// returns normally, including its early returns for null input or need_bind == 1.
		resp.setResult(-1);
		try {
			doParseUserData(userDataJson, resp);
			resp.setResult(0);
		} catch (JSONException e) {
			log.e("parseUserData failed: " + e, e);
		}
		return resp;
	}

	public static void doParseUserData(JSONObject userDataJson,
			UserDataResponse userDataResponse) throws JSONException {
		if (userDataJson == null) {
			log.w("doParseUserData: userDataJson is null" );
			return;
		}
		
		if (userDataResponse == null) {
			log.w("doParseUserData: userDataResponse is null");
			return;
		}
		// need_bind is required; when it is 1 only the bind flag is stored and nothing further is
		// read, yet parseUserData still reports 0.
		int needBind = userDataJson.getInt("need_bind");
		userDataResponse.setHbd_flag(needBind);
		if (needBind == 1) {
			log.w("doParseUserData: need bind, so return....");
			return;
		}
		userDataResponse.setMachine_id(userDataJson.getString("machineid"));
		userDataResponse.setAuth_svr_id(userDataJson.getInt("authserid"));
		userDataJson.getInt("compress");
		userDataResponse.setRdpOptimize(userDataJson.optInt("rdp_optimize",0));
		userDataResponse.noBlockHeaderEnabled = userDataJson.optInt("no_block_header_enabled", 0);
		PLog.v("Userdata noBlockHeaderEnabled=%d", userDataResponse.noBlockHeaderEnabled);
		userDataResponse.smxAlgCipher = userDataJson.optString("sm_enc_algo");
		// set policy
		userDataResponse.policy.parseFromJSON(userDataJson);
		// parse sso info
		userDataResponse.ssoList = SPServiceSSOInfo.parseList(userDataJson.optJSONArray("sso_list"));
		userDataResponse.ssoSubList = SPServiceSSOSubInfo.parseList(userDataJson.optJSONArray("subaccount_list"));
		// parse sso done.
		userDataResponse.setDev_time(userDataJson.getInt("devtime"));
		userDataResponse.setUser_domain(userDataJson.getString("domain"));
		userDataResponse.setUser_timeout(userDataJson.getInt("expires"));
		JSONArray jsonArr = userDataJson.optJSONArray("iphost_list");
		IPHost iphost;
		// Cleared before appending so entries don't pile up if the same response object is parsed
		// again.
		userDataResponse.iphosts.clear();
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject validObject = jsonArr.optJSONObject(i);
			iphost = new IPHost();
			iphost.ip = validObject.getString("realip");
			iphost.host = validObject.getString("hostname");
			userDataResponse.iphosts.add(iphost);
		}
		userDataResponse.loads.clear();
		// ha_line is optional; non-object entries are skipped, and missing ip, port or load fall
		// back to "", 0 and 0.
		jsonArr = userDataJson.optJSONArray("ha_line");
		if (jsonArr!=null)
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject validObject = jsonArr.optJSONObject(i);
			if (validObject!=null) {
				SPLoadItem loadItem = new SPLoadItem();
				loadItem.host = validObject.optString("ip","");
				loadItem.port = validObject.optInt("port",0);
				loadItem.load = validObject.optInt("load", 0);
				userDataResponse.loads.add(loadItem);
			}
		}
		userDataResponse.setUser_id(userDataJson.getInt("userid"));
		userDataResponse.setUser_name(userDataJson.getString("username"));
		userDataResponse.setUser_password(userDataJson.getString("userpass"));
		userDataResponse.setWol(userDataJson.getString("wol_list"));
		// These are static and shared, overwritten on every parse, and set to 0 when the keys are
		// absent.
		PublicData.pass_expire_day = userDataJson.optInt("expire_day", 0);
		PublicData.pass_expire_warning = userDataJson.optInt("expire_warning", 0);
		// rdp group
		JSONArray rdpgroupList = new JSONArray();
		JSONArray obj = userDataJson.optJSONArray("rdpgroup_list");
		/** Generate default rdp group. */
		if (obj == null) {
			JSONObject tmpJsonObject = new JSONObject();
			tmpJsonObject.put("name", "默认组");
			tmpJsonObject.put("id", "2");
			rdpgroupList.put(tmpJsonObject);
		} else {
			rdpgroupList = obj;
		}
		int len = rdpgroupList.length();
		List<RdpGList> rdpGList = null;
		// An empty rdpgroup_list array leaves rdpGList null, and that null is what setRdpG_list
		// receives, while the recorded length is 0.
		if (len > 0) {
			rdpGList = new ArrayList<RdpGList>();
		}
		userDataResponse.setRdpgroupListLenght(len);
		for (int i = 0; i < len; i++) {
			RdpGList gRdpGInfo = new RdpGList();
			JSONObject tmpobject = rdpgroupList.getJSONObject(i);
			int idRdpG = tmpobject.getInt("id");
			String nameRdpG = tmpobject.getString("name");
			gRdpGInfo.setId(idRdpG);
			gRdpGInfo.setName(nameRdpG);
			rdpGList.add(gRdpGInfo);
		}
		userDataResponse.setRdpG_list(rdpGList);
		// parse groups.
		SparseArray<SPServiceGroupInfo> groups_temp = new SparseArray<SPServiceGroupInfo>();
		jsonArr = userDataJson.optJSONArray("servicegrouplist");
		if (jsonArr != null) {
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject validObject = jsonArr.optJSONObject(i);
				if (validObject != null) {
					SPServiceGroupInfo grp = new SPServiceGroupInfo();
					grp.id = validObject.optInt("groupid");
					grp.name = validObject.optString("groupname");
					// The first group seen with a given id is kept; later entries with the same id
					// are not stored.
					if (groups_temp.get(grp.id) == null) {
						groups_temp.put(grp.id, grp);
						userDataResponse.svcGroupList.add(grp);
					}
					// set userdata vid 
					grp.vid = validObject.optInt("vid", 0);
				}
			}
		}
		// parse service list
		JSONArray serviceList = userDataJson.optJSONArray("servicelist");
		if (serviceList != null) {
			log.v("service list size is " + serviceList.length());
		} else {
			log.e("service list json is null");
		}
		// An absent servicelist counts as zero services, which also leaves serviceExtlist null.
		int count = serviceList != null ? serviceList.length() : 0;
		userDataResponse.setSvc_count(count);
		List<ServiceExt> serviceExtlist = null;
		if (count > 0) {
			serviceExtlist = new ArrayList<ServiceExt>();
		}
		for (int j = 0; j < count; j++) {
			JSONObject obj2 = serviceList.getJSONObject(j);
			ServiceExt serviceExtInfo = new ServiceExt();
			JSONArray appList = obj2.optJSONArray("aapp_list");
			// Only the first aapp_list entry is used, and it is bound to the account-level
			// username and password rather than per-service credentials.
			if (appList != null && appList.length() > 0) {
				JSONObject appObj = appList.getJSONObject(0);
				serviceExtInfo.bind_app_pkgname = appObj.getString("path");
				serviceExtInfo.bind_app_sign = appObj.getString("paras");
				serviceExtInfo.bind_username = userDataJson.getString("username");
				serviceExtInfo.bind_password = userDataJson.getString("userpass");
			}
			serviceExtInfo.setId(obj2.getInt("id"));
			int accessType = obj2.getInt("accesstype");
			serviceExtInfo.setAccess_type(accessType);
			serviceExtInfo.setRemark(obj2.optString("remark", "no remark"));
			serviceExtInfo.setService_name(obj2.getString("name"));
			serviceExtInfo.setPath(obj2.getString("path"));
			serviceExtInfo.setServer_name(obj2.getString("servername"));
			serviceExtInfo.setIp_list(obj2.getString("serverip"));
			int svty = obj2.getInt("servicetype");
			// Services whose servicetype is 13 get only the common fields above and are never
			// added to serviceExtlist, so svc_count can be larger than that list.
			if (svty!=WSDP_SERVER_TYPE) { // for wsdp is special
				serviceExtInfo.setType(obj2.getInt("servicetype"));
				serviceExtInfo.setService_from(obj2.getInt("service_from"));
				serviceExtInfo.setPort_list(obj2.getString("typeport"));
				serviceExtInfo.setThru_value(obj2.getInt("throughput"));
				serviceExtInfo.setThru_yn(obj2.getInt("throughput_yn"));
				// client_hide must be present; values 2 or 3 hide the service, any other value
				// shows it.
				serviceExtInfo.setHide(obj2.getInt("client_hide")==2 || obj2.getInt("client_hide")==3);
				serviceExtInfo.setUrlPath(obj2.optString("index_page", "/"));
				obj2.getInt("sort");
				// Only access type 4 reads the account, display, working-directory and
				// desktop-group fields; all of them are optional with defaults.
				if (accessType == 4) {
					serviceExtInfo.setAccount(obj2.optString("account", ""));
					serviceExtInfo.setPassword(obj2.optString("password", ""));
					serviceExtInfo.setColor(obj2.optInt("color", 0));
					serviceExtInfo.setIcon(obj2.optInt("icon", 0));
					serviceExtInfo.setSdcard_use(obj2.optInt("sdcard_use", 0));
					int account_type = obj2.optInt("account_type", 1);
					Log.i("sslvpnlog", "account_type = " + account_type);
					serviceExtInfo.setAccount_type(account_type);
					serviceExtInfo.setWindow_size(obj2.optInt("window_size", 0));
					serviceExtInfo.setWork_dir(obj2.optString("work_dir", ""));
					serviceExtInfo.setWork_program(obj2.optString("work_program", ""));
					serviceExtInfo.setEnable_pd(obj2.optInt("enable_pd", 0));

					// 自定义组
					serviceExtInfo.setClound_1(obj2.optString("clound_1", ""));
					serviceExtInfo.setClound_2(obj2.optString("clound_2", ""));
					serviceExtInfo.setClound_3(obj2.optString("clound_3", ""));
					// group_id defaults to 2 when absent and 0 is turned into 1; with no
					// rdpgroup_list and no group_id the result 2 matches the synthesized group.
					int group_id = obj2.optInt("group_id", 2);
					String group_name = null;
					if (group_id==0){
						Log.w("rdpGroupDebug", "set group_id from 0 to 1!");
						group_id = 1;
					}
					serviceExtInfo.setGroup_id(group_id);
					// Linear scan that stops at the first matching id; if the last entry is
					// reached without a match, an error is logged and group_name stays unset.
					for ( int m = 0 ; rdpGList != null && m < rdpGList.size() ; m++){
						RdpGList rdpg = rdpGList.get(m);
						if (rdpg.getId() == group_id){
							group_name = rdpg.getName();
							serviceExtInfo.setGroup_name(group_name);
							break;
						}
						if( m == rdpGList.size() -1 ){
							Log.e("rdpGroupDebug", "service list group_id=" + group_id + ", can not find group_name");
						}
					}
				} 
				// The stored server name is replaced by the hostname the gateway parser derives
				// from the access type, server name and IP list.
				IPHost serverIP = GatewayMsgParser.parseServiceIP(serviceExtInfo.getAccess_type(), 
						serviceExtInfo.getServer_name(), serviceExtInfo.getIp_list());
				serviceExtInfo.setServer_name(serverIP.hostname);
				// parse service port.
				serviceExtInfo.portList = GatewayMsgParser.parseServicePort(serviceExtInfo.getPort_list());
				serviceExtInfo.ports_str = GatewayMsgParser.portListToString(serviceExtInfo.portList);
				serviceExtInfo.access_agent = obj2.optInt("agent_type", 0);

				// parse group id.
				serviceExtInfo.groupid = obj2.optInt("groupid");
				// A groupid not listed in servicegrouplist is reset to 0; a known one gains a
				// member. With groupid 5 and groupids [5, 7], both known, group 5 gains 2 and
				// group 7 gains 1.
				if (groups_temp.get(serviceExtInfo.groupid) == null) {
					serviceExtInfo.groupid = 0;
				} else {
					 groups_temp.get(serviceExtInfo.groupid).count++;
				}
				// Every id in groupids goes into in_groups, but only ids known in groups_temp are
				// counted.
				JSONArray groupids = obj2.optJSONArray("groupids");
				if (groupids != null) {
					for (int i = 0; i < groupids.length(); i++) {
						int gid = groupids.getInt(i);
						serviceExtInfo.in_groups.add(gid);
						if (groups_temp.get(gid) != null) {
							groups_temp.get(gid).count++;
						}
					}
				}

				// parse sso, 1 enabled, 0 disabled
				serviceExtInfo.its_sso_enable = obj2.optInt("sso_yn")==1;
				// parse service's vid
				serviceExtInfo.vid = obj2.optInt("vid", 0);
				serviceExtlist.add(serviceExtInfo);
			}
		}
		// remove empty group
		for (int i=0; i<userDataResponse.svcGroupList.size();) {
			SPServiceGroupInfo grp = userDataResponse.svcGroupList.get(i);
			if (grp.count<1) {
				userDataResponse.svcGroupList.remove(i);
			} else {
				i++;
			}
		}
		userDataResponse.setService_ext_list(serviceExtlist);
		userDataResponse.websiteList.clear();
		// websitelist is optional; each entry is stored under its vid, with vid defaulting to 0
		// and name to "".
		JSONArray vidweblist = userDataJson.optJSONArray("websitelist");
		if (vidweblist!=null) {
			for (int i=0;i<vidweblist.length();++i) {
				JSONObject object = vidweblist.getJSONObject(i);
				int vid = object.optInt("vid", 0);
				userDataResponse.websiteList.put(vid, object.optString("name", ""));
			}
		}

		// extra access token
		userDataResponse.extra_token = userDataJson.optString("extra_access_token", "");
		// Both the extra token and expired_in are optional, defaulting to "" and 0.
		userDataResponse.setExpired_in(userDataJson.optInt("expired_in", 0));
	}
}
