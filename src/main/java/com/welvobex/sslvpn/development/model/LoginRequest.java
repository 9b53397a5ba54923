package com.welvobex.sslvpn.development.model;

import com.garvira.comm.utils.PwdUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录请求参数，交给 JsonLoginAction.msg_sac_login 组成网关认证请求。
 */
public class LoginRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name = "";   // 口令类认证(12/20)不填用户名
    private String password;
    private String certpath;
    /**
     * 用来区别用户输入的密码是真正的密码还是 eKey 的PIN码
     */
    private int usertype;
    private int ListAuther_id;   // 认证服务ID
    private int Auther_id;       // 认证子服务ID
    private int Auther_type;     // 认证子服务类型
    private String Auther_name;  // 认证服务名称
    private String ipaddr;       // 客户端ip
    private String interface_port;
    private int accessm;
    private String login_desc;
    private String vpn_ip;       // 网关地址

    public int qrcode_flag = 0;  // 非0时密码作为验证码
    public String emark;
    public String service_url;
    public String dingding_code;
    public String zsszCode;
    // TF key 数字签名登录
    public String key_pin;
    public String key_app;
    public String key_container;
    public String wifi_address;
    public String extra_token = "";
    public Map<String, String> extra_map = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getUsertype() {
        return usertype;
    }

    public void setUsertype(int usertype) {
        this.usertype = usertype;
    }

    public int getListAuther_id() {
        return ListAuther_id;
    }

    public void setListAuther_id(int listAuther_id) {
        ListAuther_id = listAuther_id;
    }

    public int getAuther_id() {
        return Auther_id;
    }

    public void setAuther_id(int auther_id) {
        Auther_id = auther_id;
    }

    public int getAuther_type() {
        return Auther_type;
    }

    public void setAuther_type(int auther_type) {
        Auther_type = auther_type;
    }

    public String getAuther_name() {
        return Auther_name;
    }

    public void setAuther_name(String auther_name) {
        Auther_name = auther_name;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public void setInterface_port(String interface_port) {
        this.interface_port = interface_port;
    }

    public void setAccessm(int accessm) {
        this.accessm = accessm;
    }

    public void setLogin_desc(String login_desc) {
        this.login_desc = login_desc;
    }

    public void setVpn_ip(String vpn_ip) {
        this.vpn_ip = vpn_ip;
    }

    /**
     * 密码、PIN码与令牌以星号输出。
     */
    @Override
    public String toString() {
        return "LoginRequest{" +
                "name='" + name + '\'' +
                ", password='" + PwdUtils.toStarsStr(password) + '\'' +
                ", certpath='" + certpath + '\'' +
                ", usertype=" + usertype +
                ", ListAuther_id=" + ListAuther_id +
                ", Auther_id=" + Auther_id +
                ", Auther_type=" + Auther_type +
                ", Auther_name='" + Auther_name + '\'' +
                ", ipaddr='" + ipaddr + '\'' +
                ", interface_port='" + interface_port + '\'' +
                ", accessm=" + accessm +
                ", login_desc='" + login_desc + '\'' +
                ", vpn_ip='" + vpn_ip + '\'' +
                ", qrcode_flag=" + qrcode_flag +
                ", emark='" + emark + '\'' +
                ", service_url='" + service_url + '\'' +
                ", dingding_code='" + dingding_code + '\'' +
                ", zsszCode='" + zsszCode + '\'' +
                ", key_pin='" + PwdUtils.toStarsStr(key_pin) + '\'' +
                ", key_app='" + key_app + '\'' +
                ", key_container='" + key_container + '\'' +
                ", wifi_address='" + wifi_address + '\'' +
                ", extra_token='" + PwdUtils.toStarsStr(extra_token) + '\'' +
                ", extra_map=" + extra_map +
                '}';
    }
}
