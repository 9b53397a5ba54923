/*
 * Holds the portal settings a gateway sends before login. These are the request result and error
 * text, the authentication type and server list, the login-page pictures, colour and text, the
 * portal, login and logout URLs, client flags and password policy. Most fields are private, with a
 * plain getter and setter that check nothing. A second group of public fields, from find_pwd to
 * fingerprintSupport, is read and written directly; of these only find_pwd has a getter, and none
 * has a setter. Nothing ties fields together, so authsvr_count can differ from the size of
 * authsvr_list. The result code reaches getResultStr and toString through Util.toResultHexString.
 */
package com.welvobex.sslvpn.development.model;

import com.welvobex.sslvpn.development.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetPortal implements Serializable {

	/**
	 * Fixed at 1L, so adding or removing a field does not by itself make an older serialized copy
	 * unreadable. Fields absent from the stream come back as 0, false or null. String fields such
	 * as smxAlgCipher come back null, not empty, because field initializers do not run during
	 * deserialization.
	 */
	private static final long serialVersionUID = 1L;

	private String hostname;

	/**
	 * Java's default of 0 stands until setResult runs, so a fresh object reads as failed under
	 * these codes.
	 */
	private int result; // 请求结果： 0 失败 1 成功

	private String errmsg; // 返回结果说明: “result”值不为1时出错原因

	private int auth_type; // 认证类型：2 本地认证 3 RADIUS 4 LDAP 5 中小企业认证 6 私有CA用户证书认证
	
	/**
	 * Set on its own; setAuthsvr_list does not update it, so a caller filling the list sets both.
	 */
	private int authsvr_count; // 认证服务器数量
	
	/**
	 * Null until setAuthsvr_list runs; the getter and setter pass the same list reference, so
	 * later changes made through either show up here.
	 */
	private List<AuthServer> authsvr_list; // 认证服务器列表
	
	private int id; // 资源ID
	
	private String name; // 资源名称
	
	private String host; // 资源IP

	private String before_pic;  // 背景图片LOGO（在用户显示上方） URL百分号转码
	             
	private String after_pic; // 背景图片LOGO（在用户登录输入框上方） URL百分号转码
	             
	private String bg_color; // 背景颜色html颜色码，“#VALUE”

	private String title; //用户登录页标题

	private int vkb; // 虚拟键盘开启控制0 关 1 开 4 前台不显示 5 仅按键、密码框可用 6 全输入框可用

	private int style; // 页面风格1~5
	
	/**
	 * Starts at 0 and has no setter, so isFindPwdEnabled stays false unless a caller writes a
	 * non-zero value into this public field.
	 */
	public int find_pwd = 0; // 找回密码
	
	private String welcome_msg; //欢迎信息，用于页面上方显示，批量导入此字段以gb2312转码urlencode 编码存入

	private String bullet; //公告信息,主要用于页面下方显示，批量导入此字段以gb2312转码urlencode 编码存入

	private int show_authen; // 是否显示认证服务器选择，1显示，0不显示

	private int cert_flag; // 证书登录标识 0：证书登录不验证验证码 1：证书登录需要验证验证码

	private String portal_url;

	private String login_url;

	private String logout_url;

	private int app_download_flag;// 相应客户端程序下载标志
	
	private int  client_autologin_flag;//1 客户端　自动登录标志  0 否  1 是
	
	private String  client_aotologin_authserver; //客户端自动登录认证服名称
	
	private int client_reg; //1 客户端登陆用户名是否注册 0否  1是
	
	private int client_use; //1 客户端有效期开关  0否  1是

	private int global_lang;
	
	private int trans_type;//1 跳转USBKEY  0否  1是
	
	private int terminal_line_type;//1 离线资源授权  0否  1是
	
	private PasswdPolicyClass passwdPolicy;
	
	public int antivirus = 0;               // 杀毒策略
	public int smxAlgID = 0;                // 字符串表示的国密算法ID，0x00000800表示RSA, 0x00010200表示SM2
	public String smxAlgCipher = "";        // 国密算法正在使用的密码算法标识及其密钥长度
	public String smxContainer = "";
	public String smxApp = "";
	public boolean smxCertEnable = false;   // 是否支持证书登录
	/**
	 * Null until assigned, unlike the public strings here that start empty, so reading it without
	 * a null check can throw; toString prints null for it then.
	 */
	public ArrayList<HashMap<String,String>> addrs_alias_list = null;//加入虚拟地址别名
	public boolean is_fixed_ip = false;//是否固定IP
	
	public String passwd_policy_str = "";//密码策略
	public String gateway_version = "";//网关版本
	public boolean fingerprintSupport = false;
	
	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public int getAuth_type() {
		return auth_type;
	}

	public void setAuth_type(int auth_type) {
		this.auth_type = auth_type;
	}

	public int getAuthsvr_count() {
		return authsvr_count;
	}

	public void setAuthsvr_count(int authsvr_count) {
		this.authsvr_count = authsvr_count;
	}

	public List<AuthServer> getAuthsvr_list() {
		return authsvr_list;
	}

	public void setAuthsvr_list(List<AuthServer> authsvr_list) {
		this.authsvr_list = authsvr_list;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getBefore_pic() {
		return before_pic;
	}

	public void setBefore_pic(String before_pic) {
		this.before_pic = before_pic;
	}

	public String getAfter_pic() {
		return after_pic;
	}

	public void setAfter_pic(String after_pic) {
		this.after_pic = after_pic;
	}

	public String getBg_color() {
		return bg_color;
	}

	public void setBg_color(String bg_color) {
		this.bg_color = bg_color;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getVkb() {
		return vkb;
	}

	public void setVkb(int vkb) {
		this.vkb = vkb;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public String getWelcome_msg() {
		return welcome_msg;
	}

	public void setWelcome_msg(String welcome_msg) {
		this.welcome_msg = welcome_msg;
	}

	public String getBullet() {
		return bullet;
	}

	public void setBullet(String bullet) {
		this.bullet = bullet;
	}

	public int getShow_authen() {
		return show_authen;
	}

	public void setShow_authen(int show_authen) {
		this.show_authen = show_authen;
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

	public int getApp_download_flag() {
		return app_download_flag;
	}

	public void setApp_download_flag(int app_download_flag) {
		this.app_download_flag = app_download_flag;
	}
	
	public int getClient_autologin_flag() {
		return client_autologin_flag;
	}

	public void setClient_autologin_flag(int client_autologin_flag) {
		this.client_autologin_flag = client_autologin_flag;
	}

	public String getClient_aotologin_authserver() {
		return client_aotologin_authserver;
	}

	public void setClient_aotologin_authserver(String client_aotologin_authserver) {
		this.client_aotologin_authserver = client_aotologin_authserver;
	}

	public int getClient_reg() {
		return client_reg;
	}

	public void setClient_reg(int client_reg) {
		this.client_reg = client_reg;
	}

	public int getClient_use() {
		return client_use;
	}

	public void setClient_use(int client_use) {
		this.client_use = client_use;
	}

	public int getGlobal_lang() {
		return global_lang;
	}

	public void setGlobal_lang(int global_lang) {
		this.global_lang = global_lang;
	}
	
	public int getTrans_type() {
		return trans_type;
	}

	public void setTrans_type(int trans_type) {
		this.trans_type = trans_type;
	}

	public int getTerminal_line_type() {
		return terminal_line_type;
	}

	public void setTerminal_line_type(int terminal_line_type) {
		this.terminal_line_type = terminal_line_type;
	}
	
	public PasswdPolicyClass getPasswdPolicy() {
		return passwdPolicy;
	}

	public void setPasswdPolicy(PasswdPolicyClass passwdPolicy) {
		this.passwdPolicy = passwdPolicy;
	}

	// decide whether find pwd
	public int getFind_pwd() {
		return find_pwd;
	}

	/**
	 * Any non-zero value counts as on, not only 1: find_pwd = 2 gives true, 0 gives false.
	 */
	public boolean isFindPwdEnabled() {
		return (find_pwd != 0);
	}

	/**
	 * Formats the current result on each call through Util.toResultHexString; nothing is cached,
	 * so a later setResult changes the text.
	 */
	public String getResultHexString() {
		return Util.toResultHexString(result);
	}

	/**
	 * Same text as getResultHexString, under the name toString uses for the result entry.
	 */
	public String getResultStr() {
		return getResultHexString();
	}

	@Override
	public String toString() {
		// Lists all fields, public ones included, with strings in single quotes and null strings
		// printed as null. authsvr_list, addrs_alias_list and passwdPolicy print through their own
		// toString, and passwdPolicy comes last though it is declared before the public fields.
		// Fields are listed by hand, so a new field needs its own entry; nothing is masked.
		return "GetPortal{" +
				"hostname='" + hostname + '\'' +
				", result=" + getResultStr() +
				", errmsg='" + errmsg + '\'' +
				", auth_type=" + auth_type +
				", authsvr_count=" + authsvr_count +
				", authsvr_list=" + authsvr_list +
				", id=" + id +
				", name='" + name + '\'' +
				", host='" + host + '\'' +
				", before_pic='" + before_pic + '\'' +
				", after_pic='" + after_pic + '\'' +
				", bg_color='" + bg_color + '\'' +
				", title='" + title + '\'' +
				", vkb=" + vkb +
				", style=" + style +
				", find_pwd=" + find_pwd +
				", welcome_msg='" + welcome_msg + '\'' +
				", bullet='" + bullet + '\'' +
				", show_authen=" + show_authen +
				", cert_flag=" + cert_flag +
				", portal_url='" + portal_url + '\'' +
				", login_url='" + login_url + '\'' +
				", logout_url='" + logout_url + '\'' +
				", app_download_flag=" + app_download_flag +
				", client_autologin_flag=" + client_autologin_flag +
				", client_aotologin_authserver='" + client_aotologin_authserver + '\'' +
				", client_reg=" + client_reg +
				", client_use=" + client_use +
				", global_lang=" + global_lang +
				", trans_type=" + trans_type +
				", terminal_line_type=" + terminal_line_type +
				", antivirus=" + antivirus +
				", smxAlgID=" + smxAlgID +
				", smxAlgCipher='" + smxAlgCipher + '\'' +
				", smxContainer='" + smxContainer + '\'' +
				", smxApp='" + smxApp + '\'' +
				", smxCertEnable=" + smxCertEnable +
				", addrs_alias_list=" + addrs_alias_list +
				", is_fixed_ip=" + is_fixed_ip +
				", passwd_policy_str='" + passwd_policy_str + '\'' +
				", gateway_version='" + gateway_version + '\'' +
				", fingerprintSupport=" + fingerprintSupport +
				", passwdPolicy=" + passwdPolicy +
				'}';
	}
	
	
}
