package com.welvobex.sslvpn.development.tool;

import com.garvira.comm.utils.PwdUtils;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.model.PasswdPolicyClass;
import com.welvobex.sslvpn.development.model.ServiceRDP;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 登录过程与登录后的用户上下文：网关地址、登录结果、主账号、密码策略，以及当前打开的服务。
 */
public class UserData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ip;
    private int port;
    private String domain;
    private LoginResponse loginResponse;
    private String mainUser;            // 主认证的用户名
    private int mainAutherId;           // 主认证的认证id
    private boolean firstLogin = true;  // 第一次进入登录界面时尝试自动登录
    private boolean allowUserCert;
    private boolean firstLoadResource;
    private PasswdPolicyClass passwdPolicy;
    // 需要修改密码的登录用户(UserName、UserType、AutherId、AutherType、AutherName)
    private ArrayList<HashMap<String, Object>> lstLoginUserInfo;
    // 本地用户名和密码，用于单点登录(SSO)
    private boolean localUserLogin;
    private String localUserLoginName;
    private String localUserLoginPasswd;

    private ServiceRDP serviceRDP;      // 当前打开的服务
    public String its_sso_url;          // 单点登录地址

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

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    public String getMainUser() {
        return mainUser;
    }

    public void setMainUser(String mainUser) {
        this.mainUser = mainUser;
    }

    public void setMainAutherId(int mainAutherId) {
        this.mainAutherId = mainAutherId;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public void setAllowUserCert(boolean allowUserCert) {
        this.allowUserCert = allowUserCert;
    }

    public void setFirstLoadResource(boolean firstLoadResource) {
        this.firstLoadResource = firstLoadResource;
    }

    public PasswdPolicyClass getPasswdPolicy() {
        return passwdPolicy;
    }

    public void setPasswdPolicy(PasswdPolicyClass passwdPolicy) {
        this.passwdPolicy = passwdPolicy;
    }

    public ArrayList<HashMap<String, Object>> getLstLoginUserInfo() {
        return lstLoginUserInfo;
    }

    public void setLstLoginUserInfo(ArrayList<HashMap<String, Object>> lstLoginUserInfo) {
        this.lstLoginUserInfo = lstLoginUserInfo;
    }

    public void setlocalUserLogin(boolean localUserLogin) {
        this.localUserLogin = localUserLogin;
    }

    public String getlocalUserLoginName() {
        return localUserLoginName;
    }

    public void setlocalUserLoginName(String localUserLoginName) {
        this.localUserLoginName = localUserLoginName;
    }

    public String getlocalUserLoginPasswd() {
        return localUserLoginPasswd;
    }

    public void setlocalUserLoginPasswd(String localUserLoginPasswd) {
        this.localUserLoginPasswd = localUserLoginPasswd;
    }

    /**
     * 已有登录结果且结果为成功(0)。
     */
    public boolean isLoginSuccessful() {
        return loginResponse != null && loginResponse.getResult() == 0;
    }

    public ServiceRDP getServiceRDP() {
        return serviceRDP;
    }

    public void setServiceRDP(ServiceRDP serviceRDP) {
        this.serviceRDP = serviceRDP;
    }

    public boolean isServiceValid() {
        return serviceRDP != null;
    }

    @Override
    public String toString() {
        return "UserData{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", domain='" + domain + '\'' +
                ", mainUser='" + mainUser + '\'' +
                ", mainAutherId=" + mainAutherId +
                ", firstLogin=" + firstLogin +
                ", allowUserCert=" + allowUserCert +
                ", firstLoadResource=" + firstLoadResource +
                ", localUserLogin=" + localUserLogin +
                ", localUserLoginName='" + localUserLoginName + '\'' +
                ", localUserLoginPasswd='" + PwdUtils.toStarsStr(localUserLoginPasswd) + '\'' +
                ", loginResult=" + (loginResponse == null ? "null" : loginResponse.getResult()) +
                ", serviceRDP=" + (serviceRDP == null ? "null" : serviceRDP.getId()) +
                ", its_sso_url='" + its_sso_url + '\'' +
                '}';
    }
}
