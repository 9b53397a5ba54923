package com.garvira.comm.net;

import java.net.HttpURLConnection;

/**
 * SPHttpClient 的一次请求结果: 连接与已解析的响应头。
 */
public class SPHttpResponse {
    public HttpURLConnection conn;
    public String url;
    public int code;
    public long lastModified;
    /** 服务器未给出时为 -1 */
    public long contentLength = -1;
    public String charset;
    public String filename;

    /**
     * 2xx 为成功(含分段下载的 206)。
     */
    public boolean isOK() {
        return code >= 200 && code < 300;
    }
}
