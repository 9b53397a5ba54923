package com.garvira.sportal.gateway.relay;

/**
 * 从 TLV 数据中读出的一个字符串及其后(补齐 4 字节之后)的偏移。
 */
public class SPHelpData {
    private String mInfo = "";
    private int mOffset = 0;

    public void setInfo(String info) {
        mInfo = info;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }
}
