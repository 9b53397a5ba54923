package com.garvira.sportal.entry;

/**
 * 带解析结果的消息应答；data 只在成功时设置。
 */
public class SPMsgRsp<T> extends SPMsgRspEmpty {
    private T data = null;

    public void setData(T data) {
        this.data = data;
    }

    public T data() {
        return data;
    }
}
