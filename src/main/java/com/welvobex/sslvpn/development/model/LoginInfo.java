/*
 * Holds one saved gateway login record: host and port, login type, password-login fields,
 * certificate-login fields, a time string and a VPN address mask. Every field is private, with a
 * plain getter and setter that check nothing. Four of the is_ flags have accessors that drop the
 * is_ prefix, such as get_save_gatway, while is_cert_use_pwd keeps it in getIs_cert_use_pwd.
 */
package com.welvobex.sslvpn.development.model;

import com.garvira.comm.utils.PwdUtils;

import java.io.Serializable;

public class LoginInfo implements Serializable{
	/**
	 * Fixed value, so adding or removing a field does not by itself reject older serialized
	 * records; fields absent from the stream read back as 0 or null.
	 */
	private static final long serialVersionUID = -377492492491542805L;
	private int id;
	private int type;// 0 密码登陆 1 token登陆 2 证书登陆 3 一键登陆 4 证书intent 5本地认证，证书登陆 6 动态用户名
	// 7 LDAP用户动态口令登录 8 LDAP用户证书登录 9 LDAP用户硬件特征码登录 10动态用户名登录 11获取二维码 12扫描二维码
	private String host;
	private int port;
	/**
	 * This and the other int flags take any value; nothing here limits them to 0 and 1.
	 */
	private int is_save_gatway;
	private int is_auto_connect;
	private int certs_type;//0 User-cert;1 key-cont
	//密码登录结点
	private String username;
	private String userpwd;
	private int is_auto_login;
	private int is_save_pwd;
	//证书登录结点
	private String cert_filename;
	private int is_cert_use_pwd;
	private String servername;
	
	/**
	 * A plain String; nothing here parses it or checks its format.
	 */
	private String add_time;
	
	//IP range addr subnet mask
	private int vpnaddrMask;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	//vpn gatway
	public int get_save_gatway() {
		return is_save_gatway;
	}
	public void set_save_gatway(int is_save_gatway) {
		this.is_save_gatway = is_save_gatway;
	}
	//auto connect
	public int get_auto_connect() {
		return is_auto_connect;
	}
	public void set_auto_connect(int is_auto_connect) {
		this.is_auto_connect = is_auto_connect;
	}
	//Certs type
	public int getCerts_type() {
		return certs_type;
	}

	public void setCerts_type(int certs_type) {
		this.certs_type = certs_type;
	}
	
	//Pass login node
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserpwd() {
		return userpwd;
	}
	public void setUserpwd(String userpwd) {
		// Keeps the text as given, and getUserpwd returns it unchanged; only toString alters it
		// for output.
		this.userpwd = userpwd;
	}
	//auto login
	public int get_auto_login() {
		return is_auto_login;
	}
	public void set_auto_login(int is_auto_login) {
		this.is_auto_login = is_auto_login;
	}
	//save pass
	public int get_save_pwd() {
		return is_save_pwd;
	}
	public void set_save_pwd(int is_save_pwd) {
		this.is_save_pwd = is_save_pwd;
	}
	
	//Cert login node
	public String getCert_filename() {
		return cert_filename;
	}
	public void setCert_filename(String cert_filename) {
		this.cert_filename = cert_filename;
	}
	public int getIs_cert_use_pwd() {
		return is_cert_use_pwd;
	}
	public void setIs_cert_use_pwd(int is_cert_use_pwd) {
		this.is_cert_use_pwd = is_cert_use_pwd;
	}
	public String getServername() {
		return servername;
	}
	public void setServername(String servername) {
		this.servername = servername;
	}
	//add time
	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}
	
	// alias vpn addr mask
	public int getVpnaddrMask(){
		return vpnaddrMask;
	}
	
	public void setVpnaddrMask(int vpnaddrMask){
		this.vpnaddrMask = vpnaddrMask;
	}


	@Override
	public String toString() {
		// userpwd is the only field passed through PwdUtils.toStarsStr. username, host,
		// cert_filename and the rest print as stored, with null strings shown as null.
		return "LoginInfo{" +
				"id=" + id +
				", type=" + type +
				", host='" + host + '\'' +
				", port=" + port +
				", is_save_gatway=" + is_save_gatway +
				", is_auto_connect=" + is_auto_connect +
				", certs_type=" + certs_type +
				", username='" + username + '\'' +
				", userpwd='" + PwdUtils.toStarsStr(userpwd) + '\'' +
				", is_auto_login=" + is_auto_login +
				", is_save_pwd=" + is_save_pwd +
				", cert_filename='" + cert_filename + '\'' +
				", is_cert_use_pwd=" + is_cert_use_pwd +
				", servername='" + servername + '\'' +
				", add_time='" + add_time + '\'' +
				", vpnaddrMask=" + vpnaddrMask +
				'}';
	}
	
	
	
}
