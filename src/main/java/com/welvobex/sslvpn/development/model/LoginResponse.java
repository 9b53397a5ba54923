/*
 * Carries a gateway's answer to a login request. This covers the result code, the session ticket
 * in byte and string form, user and session details, login-page text and URLs, a USBKEY jump
 * address with its user mapping, and the flags and IDs that steer SMS and next-level
 * authentication. Private fields go through plain getters and setters that check nothing. The
 * public fields are written directly and have no accessors, except ticketString, which is also
 * reached through getStringTicket and setStringTicket. isCertInvalid and isUsernameOrPasswordError
 * each compare result with one code, and isCertLoginAuthFailed is true when either matches.
 */
package com.welvobex.sslvpn.development.model;

import com.welvobex.sslvpn.development.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginResponse implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Starts at -1, not Java's default 0, so for a response whose result was never set all three
	 * result checks below return false.
	 */
	private int result = -1;
	/**
	 * Held as the caller's array, not a copy, so changing that array after setTicket or through
	 * getTicket changes this response.
	 */
	private byte[] ticket;
	/**
	 * Nothing keeps this in step with the byte ticket; each is set on its own.
	 */
	public String ticketString;
	private int if_login_repeat;
	private String user_name;
	private int user_id;
	private String ipaddr;
	private String login_time;
	private int user_timeout;
	private int admin_role;
	private String finger;
	
	private int if_NC;  //0 not effect NC, 1 check NC
	private int cred_type;  //0 username/passwd, 1 SMS, 2 username/key(android 256) authentication
	private String cellPhone;//电话号码
	public int eid = 0; //设备id
	public String emark = ""; //设备标记
	private int smsSend;    //是否发送了短信,1:发送了短信,0:没有发送短信
	private String clinet_page_title;    //用户登录页标题
	private String bullet_msg; //公告信息
	private String client_banner_img; //横幅
	private int cert_flag;		//证书登录标识 0：证书登录不验证验证码 1：证书登录需要验证验证码
	
	private String portal_url;
	private String login_url;
	private String logout_url;

	private int lang;//1 zh-cn  3 en-us
	
	private int sms_auz_flag;//1 短信授权   0否
	
	private int vsd_type;//0:硬件加密卡 1:手机
	
	private int auther_id;
	
	private String auther_name;
	
	private String transname;//用户与锁的用户名对应信息
	
	private String transpasswd;//用户与锁的用户密码对应
	
	private String ip;//跳转USBKEY的IP
	
	private int port;//跳转USBKEY的端口
	
	private String mainUser_name;//管理员登录用户名
	private int MainUser_id;//管理员登录用户ID
	private int changePWDMask;   //是否可以修改密码 0不可以 1可以
	/**
	 * Separate from sms_auz_flag and sMSAuthFlag, each with its own accessors; setting one leaves
	 * the others unchanged.
	 */
	private int sMSAuzFlag;    //是否为短信，默认是0，为1时启动短信验证
	private int authNextFlag; //是否有下级认证，如果是多级认证需要进行下级认证操作，如果是最后一级认证，不能执行下级认证
	
	public int auth_type = 0;
	/**
	 * A boolean here, while GetPortal holds antivirus as an int, so a value cannot be copied from
	 * one to the other without conversion.
	 */
	public boolean antivirus = false;
	public int qrcode_flag = 0;    /* 是否需要前台登录检测设备信息 0：不需要 1：需要 2：不需要但要上传设备信息 */

	public int secid_flag;    //设备信息类型，0：完全不上传 1：只上传PHONE 2：全上传
	public String sub_auth_key_container = "";
	public String sub_auth_key_app = "";
	public String sub_auth_cert_type = "";  //User Code
	public String loginjson;
	public int errorleft_times = 0;
	/**
	 * Starts as an empty ArrayList, not null, so toString prints [] and adding needs no null check
	 * unless a caller assigns null.
	 */
	public List<String> package_name_list = new ArrayList<String>();
	
	// show name when require dynamic user name
	public int SMSPhoneInput = 0;
	/**
	 * Starts as an empty string, so reading it needs no null check unless null is assigned.
	 */
	public String errorMsg = "";
	
	private int authTransFlag;//1 跳下级认证  0否
	private int sMSAuthFlag;// 跳短信认证 & 获取短信验证码   1跳转   0 否 
	private int authID;// 跳转次级认证的认证ID
	private int subAuthID;// 跳转次级认证的认证ID
	private String subAuthName;// 跳转次级认证的服务器名称
	private int subAuthType;// 跳转次级认证的方式  
	private String subUserName;// 跳转次级认证的用户名
	
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public byte[] getTicket() {
		return ticket;
	}
	public void setTicket(byte[] ticket) {
		this.ticket = ticket;
	}
	public String getStringTicket() {
		return ticketString;
	}
	public void setStringTicket(String stringTicket) {
		// Writes the public ticketString field; assigning the field directly has the same effect.
		this.ticketString= stringTicket;
	}
	public int getIf_login_repeat() {
		return if_login_repeat;
	}
	public void setIf_login_repeat(int if_login_repeat) {
		this.if_login_repeat = if_login_repeat;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public int getUser_id() {
		return user_id;
	}
	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	public String getIpaddr() {
		return ipaddr;
	}
	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}
	public String getLogin_time() {
		return login_time;
	}
	public void setLogin_time(String login_time) {
		this.login_time = login_time;
	}
	public int getUser_timeout() {
		return user_timeout;
	}
	public void setUser_timeout(int user_timeout) {
		this.user_timeout = user_timeout;
	}
	public int getAdmin_role() {
		return admin_role;
	}
	public void setAdmin_role(int admin_role) {
		this.admin_role = admin_role;
	}
	public String getFinger() {
		return finger;
	}
	public void setFinger(String finger) {
		this.finger = finger;
	}
	public int getIf_NC() {
		return if_NC;
	}
	public void setIf_NC(int if_NC) {
		this.if_NC = if_NC;
	}
	public int getCred_type() {
		return cred_type;
	}
	public void setCred_type(int cred_type) {
		this.cred_type = cred_type;
	}
	public String getCellPhone() {
		return cellPhone;
	}
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}
	public String getClinet_page_title() {
		return clinet_page_title;
	}
	public void setClinet_page_title(String clinet_page_title) {
		this.clinet_page_title = clinet_page_title;
	}
	public String getBullet_msg() {
		return bullet_msg;
	}
	public void setBullet_msg(String bullet_msg) {
		this.bullet_msg = bullet_msg;
	}
	public String getClient_banner_img() {
		return client_banner_img;
	}
	public void setClient_banner_img(String client_banner_img) {
		this.client_banner_img = client_banner_img;
	}
	public int getCert_flag() {
		return cert_flag;
	}
	public void setCert_flag(int cert_flag) {
		this.cert_flag = cert_flag;
	}
	public String getPortal_url() {
		return portal_url;
	}
	public void setPortal_url(String portal_url) {
		this.portal_url = portal_url;
	}
	public String getLogin_url() {
		return login_url;
	}
	public void setLogin_url(String login_url) {
		this.login_url = login_url;
	}
	public String getLogout_url() {
		return logout_url;
	}
	public void setLogout_url(String logout_url) {
		this.logout_url = logout_url;
	}
	
	public int getLang() {
		return lang;
	}
	public void setLang(int lang) {
		this.lang = lang;
	}
	
	public int getSms_auz_flag() {
		return sms_auz_flag;
	}
	public void setSms_auz_flag(int sms_auz_flag) {
		this.sms_auz_flag = sms_auz_flag;
	}
	
	public int getVsd_type() {
		return vsd_type;
	}
	public void setVsd_type(int vsd_type) {
		this.vsd_type = vsd_type;
	}
	public int getAuther_id() {
		return auther_id;
	}
	public void setAuther_id(int auther_id) {
		this.auther_id = auther_id;
	}
	public String getAuther_name() {
		return auther_name;
	}
	public void setAuther_name(String auther_name) {
		this.auther_name = auther_name;
	}
	public String getTransname() {
		return transname;
	}
	public void setTransname(String transname) {
		this.transname = transname;
	}
	public String getTranspasswd() {
		return transpasswd;
	}
	public void setTranspasswd(String transpasswd) {
		this.transpasswd = transpasswd;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getMainUser_name() {
		return mainUser_name;
	}
	public void setMainUser_name(String mainUser_name) {
		this.mainUser_name = mainUser_name;
	}
		
	public int getMainUser_id() {
		return MainUser_id;
	}
	public void setMainUser_id(int mainUser_id) {
		// The field name starts with a capital M, so the lower-case parameter does not hide it and
		// no this. is needed.
		MainUser_id = mainUser_id;
	}
	public int getChangePWDMask() {
		return changePWDMask;
	}
	public void setChangePWDMask(int changePWDMask) {
		this.changePWDMask = changePWDMask;
	}
	public int getSMSAuzFlag() {
		return sMSAuzFlag;
	}
	public void setSMSAuzFlag(int sMSAuzFlag) {
		this.sMSAuzFlag = sMSAuzFlag;
	}
	
	public int getAuthNextFlag() {
		return authNextFlag;
	}
	public void setAuthNextFlag(int authNextFlag) {
		this.authNextFlag = authNextFlag;
	}
	
	public int getAuthTransFlag() {
		return authTransFlag;
	}
	public void setAuthTransFlag(int authTransFlag) {
		this.authTransFlag = authTransFlag;
	}
	
	public int getSMSAuthFlag() {
		return sMSAuthFlag;
	}
	public void setSMSAuthFlag(int sMSAuthFlag) {
		this.sMSAuthFlag = sMSAuthFlag;
	}
	
	public int getAuthID() {
		return authID;
	}
	public void setAuthID(int authID) {
		this.authID = authID;
	}
	
	public int getSubAuthID() {
		return subAuthID;
	}
	public void setSubAuthID(int subAuthID) {
		this.subAuthID = subAuthID;
	}
	public String getSubAuthName() {
		return subAuthName;
	}
	public void setSubAuthName(String subAuthName) {
		this.subAuthName = subAuthName;
	}
	public int getSubAuthType() {
		return subAuthType;
	}
	public void setSubAuthType(int subAuthType) {
		this.subAuthType = subAuthType;
	}
	public String getSubUserName() {
		return subUserName;
	}
	public void setSubUserName(String subUserName) {
		this.subUserName = subUserName;
	}


	public void setSmsSend(int sendSms){
		// Stores any int given, with no check against the 0 and 1 named in the field's comment.
		this.smsSend=sendSms;
	}
	public int getSmsSend(){
		return smsSend;
	}

	public String getResultHexString() {
		// Formats the current result on each call through Util.toResultHexString; an unset
		// response passes -1.
		return Util.toResultHexString(result);
	}

	public String getResultStr() {
		// Same text as getResultHexString; toString uses this for the result entry.
		return getResultHexString();
	}

	// result code for an invalid certificate
	public boolean isCertInvalid() {
		// Exact equality only; any other code, including the -1 of an unset response, gives false.
		return 0x2000433 == result;
	}

	// result code for a wrong username or password
	public boolean isUsernameOrPasswordError() {
		// Exact equality only, against a code distinct from the one in isCertInvalid.
		return 0x2000405 == result;
	}

	public boolean isCertLoginAuthFailed() {
		// Both checks read the same result and compare it with different codes, so at most one is
		// true; any other result, e.g. -1, gives false.
		return isCertInvalid() || isUsernameOrPasswordError();
	}

	/**
	 * The ticket, ticketString and transpasswd are masked, and print null when unset. Every
	 * field is listed, so fields added later need an entry here too.
	 */
	@Override
	public String toString() {
		// Public fields print after the private ones, so eid and emark appear after authNextFlag
		// though they are declared near the top. result goes through getResultStr. Other strings
		// such as user_name, cellPhone, transname and loginjson print as stored.
		return "LoginResponse{" +
				"result=" + getResultStr() +
				", ticket=" + (ticket == null ? null : "******") +
				", ticketString='" + (ticketString == null ? null : "******") + '\'' +
				", if_login_repeat=" + if_login_repeat +
				", user_name='" + user_name + '\'' +
				", user_id=" + user_id +
				", ipaddr='" + ipaddr + '\'' +
				", login_time='" + login_time + '\'' +
				", user_timeout=" + user_timeout +
				", admin_role=" + admin_role +
				", finger='" + finger + '\'' +
				", if_NC=" + if_NC +
				", cred_type=" + cred_type +
				", cellPhone='" + cellPhone + '\'' +
				", smsSend=" + smsSend +
				", clinet_page_title='" + clinet_page_title + '\'' +
				", bullet_msg='" + bullet_msg + '\'' +
				", client_banner_img='" + client_banner_img + '\'' +
				", cert_flag=" + cert_flag +
				", portal_url='" + portal_url + '\'' +
				", login_url='" + login_url + '\'' +
				", logout_url='" + logout_url + '\'' +
				", lang=" + lang +
				", sms_auz_flag=" + sms_auz_flag +
				", vsd_type=" + vsd_type +
				", auther_id=" + auther_id +
				", auther_name='" + auther_name + '\'' +
				", transname='" + transname + '\'' +
				", transpasswd='" + (transpasswd == null ? null : "******") + '\'' +
				", ip='" + ip + '\'' +
				", port=" + port +
				", mainUser_name='" + mainUser_name + '\'' +
				", MainUser_id=" + MainUser_id +
				", changePWDMask=" + changePWDMask +
				", sMSAuzFlag=" + sMSAuzFlag +
				", authNextFlag=" + authNextFlag +
				", eid=" + eid +
				", emark='" + emark + '\'' +
				", auth_type=" + auth_type +
				", antivirus=" + antivirus +
				", qrcode_flag=" + qrcode_flag +
				", secid_flag=" + secid_flag +
				", sub_auth_key_container='" + sub_auth_key_container + '\'' +
				", sub_auth_key_app='" + sub_auth_key_app + '\'' +
				", sub_auth_cert_type='" + sub_auth_cert_type + '\'' +
				", loginjson='" + loginjson + '\'' +
				", errorleft_times=" + errorleft_times +
				", package_name_list=" + package_name_list +
				", SMSPhoneInput=" + SMSPhoneInput +
				", errorMsg='" + errorMsg + '\'' +
				", authTransFlag=" + authTransFlag +
				", sMSAuthFlag=" + sMSAuthFlag +
				", authID=" + authID +
				", subAuthID=" + subAuthID +
				", subAuthName='" + subAuthName + '\'' +
				", subAuthType=" + subAuthType +
				", subUserName='" + subUserName + '\'' +
				'}';
	}
	
	
}
