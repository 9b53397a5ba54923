package com.garvira.comm.entry;

/**
 * 连通性探测的结果回调: 每个地址一次。
 */
public interface SPMessageCallbackEx {
    void onMessageCallback(String url, String status);
}
