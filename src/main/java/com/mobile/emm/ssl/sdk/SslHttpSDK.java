/*
 * Static facade over HTTP(S) connections and proxy settings. Connection hooks and request helpers
 * forward to SslHttpManager, proxy setup to SslHttpProxyManager. This class holds no state of its
 * own, so its setters configure those managers through their static methods. The request helpers
 * range from opening a configured connection, through connect and request, which return the open
 * connection, to the send methods that return an SspHttpResponse or the reply body as a string.
 */
package com.mobile.emm.ssl.sdk;

import com.mobile.emm.ssl.sdk.core.ConnectionCallback;
import com.mobile.emm.ssl.sdk.http.SslHttpManager;
import com.mobile.emm.ssl.sdk.http.SspHttpResponse;
import com.mobile.emm.ssl.sdk.proxy.HttpProxy;
import com.mobile.emm.ssl.sdk.proxy.SslHttpProxyManager;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * <b><code>SslHttpSDK</code></b>
 * <p>
 * Http SDK
 */
public class SslHttpSDK {

    /**
     * 注入 HttpUrlConnection ConnectionCallback
     *
     * @param callback ConnectionCallback
     */
    public static void setHttpConnectionCallback(ConnectionCallback callback) {
        // Same call as SslSDK.setHttpConnectionCallback, so both entry points reach the same
        // SslHttpManager setter.
        SslHttpManager.setConnectionCallback(callback);
    }

    /**
     * 设置 HttpsURLConnection HostnameVerifier
     *
     * @param verifier HostnameVerifier
     */
    public static void setHttpHostnameVerifier(HostnameVerifier verifier) {
        // SslSDK.setHttpHostnameVerifier reaches the same setter; SslSDK.setHostnameVerifier does
        // not, since it only stores a field in SslSDK.
        SslHttpManager.setHostnameVerifier(verifier);
    }

    /**
     * 获取 HTTPS 连接
     *
     * @param url    请求的 URL
     * @param method 提交方式："GET" or "POST"
     * @return HttpsURLConnection 对象
     * @throws IOException
     */
    public static HttpsURLConnection getHttpsConnection(String url, String method) throws IOException {
        // Shortest overload: timeouts, output and fingerprint checking are left to SslHttpManager.
        return SslHttpManager.getHttpsConnection(url, method);
    }

    /**
     * 获取 HTTPS 连接
     *
     * @param url                     请求的 URL
     * @param method                  提交方式："GET" or "POST"
     * @param connectTimeout          连接超时时长
     * @param readTimeout             读取超时时长
     * @param outputEnable            conn.setDoOutput(true)
     * @param isVerifyKnownCertDigest 是否校验已知证书指纹
     * @return HttpsURLConnection 对象
     * @throws IOException
     */
    public static HttpsURLConnection getHttpsConnection(String url,
                                                        String method,
                                                        int connectTimeout,
                                                        int readTimeout,
                                                        boolean outputEnable,
                                                        boolean isVerifyKnownCertDigest) throws IOException {
        // All six values go through unchanged; use this overload when the defaults of the shorter
        // ones do not fit.
        return SslHttpManager.getHttpsConnection(url, method, connectTimeout, readTimeout, outputEnable, isVerifyKnownCertDigest);
    }

    /**
     * 获取 HTTPS 连接
     *
     * @param url                     请求的 URL
     * @param method                  提交方式："GET" or "POST"
     * @param outputEnable            conn.setDoOutput(true)
     * @param isVerifyKnownCertDigest 是否校验已知证书指纹
     * @return HttpsURLConnection 对象
     * @throws IOException
     */
    public static HttpsURLConnection getHttpsConnection(String url,
                                                        String method,
                                                        boolean outputEnable,
                                                        boolean isVerifyKnownCertDigest) throws IOException {
        // Leaves only the timeouts to SslHttpManager.
        return SslHttpManager.getHttpsConnection(url, method, outputEnable, isVerifyKnownCertDigest);
    }

    /**
     * 获取 HTTP 连接
     *
     * @param url                     请求的 URL
     * @param method                  提交方式："GET" or "POST"
     * @param connectTimeout          连接超时时长
     * @param readTimeout             读取超时时长
     * @param doOutput                conn.setDoOutput(true)
     * @param isVerifyKnownCertDigest 是否校验已知证书指纹
     * @return HttpURLConnection 对象
     * @throws IOException
     */
    public static HttpURLConnection getHttpConnection(String url,
                                                      String method,
                                                      int connectTimeout,
                                                      int readTimeout,
                                                      boolean doOutput,
                                                      boolean isVerifyKnownCertDigest) throws IOException {
        // Same parameters as the full getHttpsConnection but returns the HttpURLConnection
        // supertype, so a cast is needed before HTTPS-only calls such as setSSLSocketFactory.
        return SslHttpManager.getHttpConnection(url, method, connectTimeout, readTimeout, doOutput, isVerifyKnownCertDigest);
    }

    /**
     * 建立连接
     *
     * @param url        请求的 URL
     * @param method     提交方式
     * @param outputData 是否输出数据
     * @return HttpURLConnection 对象
     * @throws IOException
     */
    public static HttpURLConnection connect(String url,
                                            String method,
                                            boolean outputData) throws IOException {
        // Here outputData is a flag, not a body; in request the same name carries the bytes to
        // send.
        return SslHttpManager.connect(url, method, outputData);
    }


    /**
     * 发起请求
     *
     * @param url        请求的 URL
     * @param method     提交方式
     * @param outputData 请求数据
     * @return HttpURLConnection 对象
     * @throws IOException
     */
    public static HttpURLConnection request(String url, String method, byte[] outputData) throws IOException {
        // Returns the connection rather than the response, so the caller still reads the reply,
        // for example with readInputData.
        return SslHttpManager.request(url, method, outputData);
    }


    /**
     * 发送请求
     *
     * @param url        URL
     * @param method     GET 或 POST 请求
     * @param dataToSend POST 请求时必传
     * @return SspHttpResponse 报文返回内容
     * @throws IOException
     */
    public static SspHttpResponse sendRequest(String url,
                                              String method,
                                              byte[] dataToSend) throws IOException {
        // Returns the whole reply as an SspHttpResponse instead of the open connection.
        return SslHttpManager.sendRequest(url, method, dataToSend);
    }

    /**
     * @return 读取的报文数据
     */
    public static byte[] readInputData(HttpURLConnection conn) throws IOException {
        // Reads from a connection the caller already opened, such as one returned by connect or
        // request.
        return SslHttpManager.readInputData(conn);
    }

    /**
     * @param url 请求地址 URL
     * @return SspHttpResponse 报文返回内容
     */
    public static SspHttpResponse sendRequestCommon(String url, byte[] outputData) throws IOException {
        // Takes no method argument; the method is chosen inside SslHttpManager.
        return SslHttpManager.sendRequestCommon(url, outputData);
    }

    public static SspHttpResponse sendGetRequest(String url) throws IOException {
        // GET shortcut that returns the full SspHttpResponse; sendGetRequestStr returns only the
        // body text.
        return SslHttpManager.sendGetRequest(url);
    }

    /**
     * @param url 请求地址 URL
     * @return 返回报文内容
     */
    public static String sendGetRequestStr(String url) throws IOException {
        return SslHttpManager.sendGetRequestStr(url);
    }

    public static SspHttpResponse sendPostRequest(String url, byte[] outputData) throws IOException {
        // POST counterpart of sendGetRequest; outputData is the request body.
        return SslHttpManager.sendPostRequest(url, outputData);
    }


    /**
     * 发送指定报文数据
     *
     * @param url        请求地址 URL
     * @param outputData 请求报文数据
     * @return 返回报文内容
     * @throws IOException
     */
    public static String sendPostRequestStr(String url,
                                            byte[] outputData) throws IOException {
        return SslHttpManager.sendPostRequestStr(url, outputData);
    }

    /**
     * 创建 HTTP 代理
     *
     * @param proxy    代理
     * @param authUser 代理使用的认证
     * @return 返回 HttpProxy 实例
     */
    public static HttpProxy createHttpProxy(Proxy proxy, Authenticator authUser) {
        // Pair with setHttpProxy to make the result the default proxy.
        return SslHttpProxyManager.createHttpProxy(proxy, authUser);
    }

    /**
     * 设置默认的 HttpProxy
     */
    public static void setHttpProxy(HttpProxy httpProxy) {
        SslHttpProxyManager.setHttpProxy(httpProxy);
    }

    /**
     * 设置全局 Proxy
     *
     * @param proxy 代理
     */
    public static void setProxy(Proxy proxy) {
        // Takes a java.net.Proxy directly, without the Authenticator that createHttpProxy accepts.
        SslHttpProxyManager.setProxy(proxy);
    }

    /**
     * 设置代理地址
     *
     * @param proxyHost 代理服务器地址
     * @param proxyPort 代理服务器端口
     */
    public static void setHttpProxyAddress(String proxyHost, int proxyPort) {
        // Host and port form; proxyPort is passed through as an int with no range check here.
        SslHttpProxyManager.setHttpProxyAddress(proxyHost, proxyPort);
    }

    public static void reset() {
        // SslSDK.reset calls this, so a full SDK reset also runs SslHttpProxyManager.reset.
        SslHttpProxyManager.reset();
    }
}
