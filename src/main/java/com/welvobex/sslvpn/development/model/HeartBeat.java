package com.welvobex.sslvpn.development.model;

/**
 * 心跳结果。
 */
public class HeartBeat {
    private int result;

    public void setResult(int result) {
        this.result = result;
    }
}
