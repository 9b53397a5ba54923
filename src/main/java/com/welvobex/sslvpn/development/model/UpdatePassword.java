package com.welvobex.sslvpn.development.model;

/**
 * 修改/重置密码请求与结果。
 */
public class UpdatePassword {
    private byte[] ticket;
    private String stringTicket;
    private String userName;
    private int userType;
    private int authser_id;
    private String password_old;
    private String password_new;
    private int result;

    public void setTicket(byte[] ticket) {
        this.ticket = ticket;
    }

    public String getStringTicket() {
        return stringTicket;
    }

    public void setStringTicket(String stringTicket) {
        this.stringTicket = stringTicket;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setAuthser_id(int authser_id) {
        this.authser_id = authser_id;
    }

    public String getPassword_old() {
        return password_old;
    }

    public void setPassword_old(String password_old) {
        this.password_old = password_old;
    }

    public String getPassword_new() {
        return password_new;
    }

    public void setPassword_new(String password_new) {
        this.password_new = password_new;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
