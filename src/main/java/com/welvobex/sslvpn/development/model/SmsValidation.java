package com.welvobex.sslvpn.development.model;

/**
 * 提交用户输入的验证码。
 */
public class SmsValidation {
    private String stringTicket;
    private String rand_pass; // 用户输入的验证码
    private int result;

    public String getStringTicket() {
        return stringTicket;
    }

    public String getRand_pass() {
        return rand_pass;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
