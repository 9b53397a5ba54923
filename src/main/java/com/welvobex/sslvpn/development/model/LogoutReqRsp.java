package com.welvobex.sslvpn.development.model;

/**
 * 注销请求与结果。
 */
public class LogoutReqRsp {
    private String stringTicket;
    private int errno; // 主机检查结果(hostcheck_result)
    private int result;

    public String getStringTicket() {
        return stringTicket;
    }

    public void setStringTicket(String stringTicket) {
        this.stringTicket = stringTicket;
    }

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
