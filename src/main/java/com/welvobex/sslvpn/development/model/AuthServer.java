package com.welvobex.sslvpn.development.model;

import java.io.Serializable;

/**
 * 门户(portal)返回的一个认证服务器，也用于多步认证中由登录结果拼出的下一步认证服务器。
 */
public class AuthServer implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;             // AuthID
    private String name;        // AuthName
    private int subId;          // SubAuthID
    private String subName;     // SubAuthName
    private int subType;        // SubAuthType
    private String subUserName;
    private int authTransFlag;  // 是否需要中转接口
    private String transName;
    private String transPwd;
    private int sMSAuthFlag;    // 短信二次认证
    private String cellPhone;
    private int smsSend;
    private String ip;          // 获取portal的网关地址
    private int port;

    public int qrcode_flag;     // QrFlag
    public int secid_flag;      // IamFlag
    public int one_step_type;
    public String sub_auth_key_container = "";
    public String sub_auth_key_app = "";
    public String sub_auth_cert_type = "";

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

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getSubUserName() {
        return subUserName;
    }

    public void setSubUserName(String subUserName) {
        this.subUserName = subUserName;
    }

    public int getAuthTransFlag() {
        return authTransFlag;
    }

    public void setAuthTransFlag(int authTransFlag) {
        this.authTransFlag = authTransFlag;
    }

    public String getTransName() {
        return transName;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

    public String getTransPwd() {
        return transPwd;
    }

    public void setTransPwd(String transPwd) {
        this.transPwd = transPwd;
    }

    public int getSMSAuthFlag() {
        return sMSAuthFlag;
    }

    public void setSMSAuthFlag(int sMSAuthFlag) {
        this.sMSAuthFlag = sMSAuthFlag;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public int getSmsSend() {
        return smsSend;
    }

    public void setSmsSend(int smsSend) {
        this.smsSend = smsSend;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * IamFlag 标志
     */
    public int getOpt_flag() {
        return secid_flag;
    }

    @Override
    public String toString() {
        return "AuthServer{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", subId=" + subId +
                ", subName='" + subName + '\'' +
                ", subType=" + subType +
                ", subUserName='" + subUserName + '\'' +
                ", authTransFlag=" + authTransFlag +
                ", transName='" + transName + '\'' +
                ", sMSAuthFlag=" + sMSAuthFlag +
                ", smsSend=" + smsSend +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", qrcode_flag=" + qrcode_flag +
                ", secid_flag=" + secid_flag +
                ", one_step_type=" + one_step_type +
                ", sub_auth_key_container='" + sub_auth_key_container + '\'' +
                ", sub_auth_key_app='" + sub_auth_key_app + '\'' +
                ", sub_auth_cert_type='" + sub_auth_cert_type + '\'' +
                '}';
    }
}
