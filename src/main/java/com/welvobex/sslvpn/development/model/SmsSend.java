package com.welvobex.sslvpn.development.model;

/**
 * 请求网关下发短信/邮件验证码。
 */
public class SmsSend {
    private String stringTicket;
    private String send_type; // "1" 短信, "257" 邮件
    private String phone; // 手机号或邮箱
    private int result;

    public String getStringTicket() {
        return stringTicket;
    }

    public void setStringTicket(String stringTicket) {
        this.stringTicket = stringTicket;
    }

    public String getSend_type() {
        return send_type;
    }

    public void setSend_type(String send_type) {
        this.send_type = send_type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
