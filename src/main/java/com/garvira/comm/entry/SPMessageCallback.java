package com.garvira.comm.entry;

/**
 * 网关请求(修改密码、自定义错误等)的结果回调: msgid 为错误码, 0 表示成功。
 */
public interface SPMessageCallback {
    void onMessageCallback(int msgid, String msg);
}
