package com.welvobex.secmobi.activity;

/**
 * The gateway and user of the current login (GlobalApp.login_data), e.g. for log upload.
 */
public class LoginDatas {
    public String username = "";
    public String server_addrs = "";
    public int server_port;
}
