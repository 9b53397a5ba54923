/*
 * Holds the inputs and results of one authentication exchange as a plain serializable bean:
 * credentials going in, and values such as the ticket, user id, timeout, login page settings and
 * follow-up authentication flags coming back. Private fields are reached only through getter and
 * setter pairs, and four public fields are read and written directly. No method checks, converts
 * or links values; each setter overwrites one field only. toString builds a one-line dump with
 * three secret fields masked.
 */
package com.welvobex.sslvpn.development.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * No constructor is declared, so the default no-arg one applies: every int field starts at 0,
 * qr_flag stays 0, and the three key_ strings are ""; every other String and the ticket array
 * start as null.
 */
public class SubAuth implements Serializable {
    /**
     * 认证类型名字
     */
    private String name;
    /**
     * Fixes the serialization version. Changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException. Adding a field while keeping it leaves that field at
     * its default when old data is read.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 颁发给用户的证书类型
     */
    private int credential_type;

    /**
     * Held as plain text. toString prints "***" for any non-null value and "null" only when it is
     * null, so an empty password still prints as "***".
     */
    private String password;
    /**
     * Stored as given; nothing here checks that the path exists or reads the file.
     */
    private String certpath;
    /**
     * Public, with no accessor, so callers read and write it directly, and toString is the only
     * method here that uses it.
     */
    public int qr_flag = 0;
    //用于app 扫描二维码登录
    public String key_container = "";
    /**
     * The "" defaults make toString print '' rather than null until a caller assigns null.
     */
    public String key_app = "";
    /**
     * Like password, toString masks it as "***" whenever it is non-null.
     */
    public String key_pin = "";


    /**
     * 用于多步认证时区别子认证类型
     */
    private int ListAuther_id;
    /**
     * Capitalized, like ListAuther_id and MainUser_id. Their setters assign without "this" only
     * because the lowercase parameter name differs in case; if the parameter is given the field's
     * exact name, the assignment writes the parameter to itself.
     */
    private int Auther_type;
    /**
     * 用来区别用户 输入的密码，是真正的密码 还是 eKey 的PIN码
     */
    private int usertype;
    /**
     * Only stored and returned; nothing here maps values to success or failure.
     */
    private int result;
    /**
     * The setter keeps the caller's array reference and the getter hands the same array back, so
     * changes through either reference show up in this object.
     */
    private byte[] ticket;//认证成功返回的票据
    /**
     * Reached through getStringTicket and setStringTicket rather than a getter and setter named
     * after the field. It is separate from the byte ticket: setting one does not fill or convert
     * the other.
     */
    private String ticketString;
    /**
     * 判断是否可以重复登录
     */
    private int if_login_repeat;
    /**
     * A separate field from mainUser_name and subUserName; each has its own accessors and none is
     * copied into another.
     */
    private String user_name;

    /**
     * A separate field from MainUser_id, auther_id, authID and subAuthID.
     */
    private int user_id;
    /**
     * 登陆资源返回的 公网IP
     */
    private String ipaddr;
    /**
     * 登陆时间
     */
    private String login_time;
    /**
     * 登陆资源返回的超时时间
     */
    private int user_timeout;
    /**
     * 登陆用户的角色权限
     */
    private int admin_role;
    /**
     * 硬件标识
     */
    private String finger;
    /**
     * 是否要求强制接入检测
     */
    private int if_NC;
    /**
     * 请求类型
     */
    private int cred_type;
    /**
     * 返回手机号码
     */
    private String cellPhone;

    //登录界面的自定义标题
    private String clinet_page_title;

    private String bullet_msg;//无线wifi 增加登陆框实现登陆框中scroll功能
    private String client_banner_img;//设置 首页登陆框的背景图片信息
    /**
     * The setter takes any int, so values other than 1 and 0 are stored unchanged.
     */
    private int cert_flag;//是否开启证书认证  1为开启  0为不开启
    /**
     * The three URL fields are kept as raw strings with no format check.
     */
    private String portal_url;
    private String login_url;
    private String logout_url;
    /**
     * Like cert_flag, the setter accepts any int, not only 0 or 1.
     */
    private int lang;    //登录页面语言，英文-0  中文-1
    /**
     * 短信二次认证的标志，值为0时，没有这个功能，为1时需要进行二次认证
     */
    private int sms_auz_flag;
    /**
     * 是否开启硬认证英文标识
     */
    private int vsd_type;//值为0是，不开启，值为-1，则开启
    /**
     * 二次认证返回的id
     */
    private int auther_id;
    /**
     * 二次认证返回的英文标识
     */
    private String auther_name;
    /**
     * 二次认证中转http所用的用户名
     */
    private String transname;
    /**
     * 二次认证中转http所用的密码
     */
    private String transpasswd;
    /**
     * A separate field from ipaddr; the two are never synchronized.
     */
    private String ip;
    /**
     * Any int is stored, including values outside 0 to 65535.
     */
    private int port;
    /**
     * 短信二次认证账号名字
     */
    private String mainUser_name;
    /**
     * 短信二次认证之后的id
     */
    private int MainUser_id;
    /**
     * 改密码所有信息
     */
    private int changePWDMask;
    /**
     * 短信二次认证
     */
    private int sMSAuzFlag;
    /**
     * 一个认证成功后有下一步认证或者转发接口
     */
    private int authNextFlag;
    /**
     * 是否要认证所需的转发接口
     */
    private int authTransFlag;
    /**
     * 召唤短信二次认证功能，需开启短信二次认证
     */
    private int sMSAuthFlag;
    /**
     * 认证成功之后的id，用来区分是哪个认证成功之后召唤的二次认证功能
     */
    private int authID;

    /**
     * 子认证成功后返回id，字符串，name，subAuthType，二次认证的子认证成功后
     * 用来显示第二步认证成功之后的子认证名称
     * 并且有字符串name，用户接收用户名
     */
    private int subAuthID;
    /**
     * Together with subAuthID, subAuthType and subUserName, these form the second-step result
     * group; each is set on its own, so a caller must fill all four to keep them consistent.
     */
    private String subAuthName;
    private int subAuthType;
    private String subUserName;//接收用户名

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCredential_type() {
        return credential_type;
    }

    public void setCredential_type(int credential_type) {
        this.credential_type = credential_type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCertpath() {
        return certpath;
    }

    public void setCertpath(String certpath) {
        this.certpath = certpath;
    }

    public int getListAuther_id() {
        return ListAuther_id;
    }

    /**
     * The parameter is lowercase while the field is capitalized, so this plain assignment targets
     * the field.
     */
    public void setListAuther_id(int listAuther_id) {
        ListAuther_id = listAuther_id;
    }

    public int getAuther_type() {
        return Auther_type;
    }

    public void setAuther_type(int auther_type) {
        Auther_type = auther_type;
    }

    public int getUsertype() {
        return usertype;
    }

    public void setUsertype(int usertype) {
        this.usertype = usertype;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Returns the stored reference itself, not a copy, and null if no ticket was set.
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Keeps the caller's array as is; a null argument clears the ticket, and toString then prints
     * "null" for it.
     */
    public void setTicket(byte[] ticket) {
        this.ticket = ticket;
    }

    /**
     * The getter name does not match the field name ticketString, so tools that infer properties
     * from getter names see a property called stringTicket.
     */
    public String getStringTicket() {
        return ticketString;
    }

    public void setStringTicket(String ticket) {
        this.ticketString = ticket;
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

    /**
     * Reads sms_auz_flag, a separate field from sMSAuzFlag and sMSAuthFlag; setting one of the
     * three leaves the other two unchanged.
     */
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

    /**
     * Writes the capitalized MainUser_id; mainUser_name is independent and is not updated here.
     */
    public void setMainUser_id(int mainUser_id) {
        MainUser_id = mainUser_id;
    }

    public int getChangePWDMask() {
        return changePWDMask;
    }

    public void setChangePWDMask(int changePWDMask) {
        this.changePWDMask = changePWDMask;
    }

    /**
     * Differs from getSMSAuthFlag by a single letter and reads a different field.
     */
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

    /**
     * Writes sMSAuthFlag only; sMSAuzFlag and sms_auz_flag keep their values.
     */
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

    /**
     * Lists every field in declaration order, public ones included, so a field added later appears
     * only if it is appended here as well.
     */
    @Override
    public String toString() {
        // Only password, key_pin and transpasswd are masked, each shown as "***" when non-null and
        // as "null" otherwise. All other fields appear as stored, and the ticket bytes are printed
        // as a signed decimal list by Arrays.toString, for example [1, -2] for the bytes 0x01 and
        // 0xFE.
        return "SubAuth{" +
                "name='" + name + '\'' +
                ", credential_type=" + credential_type +
                ", password='" + (password == null ? "null" : "***") + '\'' +
                ", certpath='" + certpath + '\'' +
                ", qr_flag=" + qr_flag +
                ", key_container='" + key_container + '\'' +
                ", key_app='" + key_app + '\'' +
                ", key_pin='" + (key_pin == null ? "null" : "***") + '\'' +
                ", ListAuther_id=" + ListAuther_id +
                ", Auther_type=" + Auther_type +
                ", usertype=" + usertype +
                ", result=" + result +
                ", ticket=" + Arrays.toString(ticket) +
                ", ticketString='" + ticketString + '\'' +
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
                ", transpasswd='" + (transpasswd == null ? "null" : "***") + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", mainUser_name='" + mainUser_name + '\'' +
                ", MainUser_id=" + MainUser_id +
                ", changePWDMask=" + changePWDMask +
                ", sMSAuzFlag=" + sMSAuzFlag +
                ", authNextFlag=" + authNextFlag +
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
