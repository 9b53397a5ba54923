package com.welvobex.sslvpn.development.model;

/**
 * 重复登录提示的用户选择(二次会话)。
 */
public class LoginChoice {
    private String stringTicket; // 会话票据
    private int choice; // 用户的选择
    private int result;

    public String getStringTicket() {
        return stringTicket;
    }

    public void setStringTicket(String stringTicket) {
        this.stringTicket = stringTicket;
    }

    public int getChoice() {
        return choice;
    }

    public void setChoice(int choice) {
        this.choice = choice;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
