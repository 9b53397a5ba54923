package com.welvobex.sslvpn.development.tool;

/**
 * 从网关消息中读出的一段字符串及其后的偏移。
 */
public class HelpData {
    private String info;
    private int offset;

    public void setInfo(String info) {
        this.info = info;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
