/*
 * Builds and sends HTTP and HTTPS requests over java.net connections, with the TLS socket factory
 * and hostname verifier resolved lazily and cached in static fields shared by every caller. For
 * each of the two, the resolution order is an explicit setter, then a registered
 * ConnectionCallback, then SslCertManager. reset() clears the cached pair so the next HTTPS
 * connection looks both up again. A full request runs sendRequest → request → connect →
 * getHttpsConnection or getHttpConnection → the open methods, which hand off to
 * SslHttpProxyManager when it reports a proxy. The connection is configured, connected, given any
 * body, asked for its status, read only on 200, and then disconnected.
 */
package com.mobile.emm.ssl.sdk.http;

import com.mobile.emm.ssl.sdk.cert.SslCertManager;
import com.mobile.emm.ssl.sdk.core.ConnectionCallback;
import com.mobile.emm.ssl.sdk.log.Log;
import com.mobile.emm.ssl.sdk.proxy.SslHttpProxyManager;
import com.mobile.emm.ssl.sdk.util.HttpUrlUtils;
import com.mobile.emm.ssl.sdk.util.StreamTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * 封装HttpsURLConnection，处理证书相关设置，生成句柄并返回。
 */
public class SslHttpManager {
    public static final String TAG = "SslHttpManager";
    public static final String HTTPS = "https";
    public static final String HTTP = "http";

    public static final int HTTP_OK = 200;
    /**
     * Thirty seconds in milliseconds, used for both the connect and read timeouts when the caller
     * passes none.
     */
    public static final int REQUEST_TIMEOUT = 30 * 1000;
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";

    /**
     * Read only through getRequestTimeout, which puts REQUEST_TIMEOUT back whenever this holds
     * zero or less.
     */
    private static int sRequestTimeout = REQUEST_TIMEOUT;// 设置请求默认超时时间
    /**
     * Cached factory; null means not yet resolved, and getSSLSocketFactory fills it on the next
     * HTTPS connection. A value placed here by the setter wins over the callback and
     * SslCertManager.
     */
    private static SSLSocketFactory sSSLSocketFactory;
    private static HostnameVerifier sHostnameVerifier;
    /**
     * Consulted only while the matching cached value is null, so a callback registered after a
     * factory or verifier was cached has no effect until reset() runs.
     */
    private static ConnectionCallback sConnectionCallback;

    /**
     * Passing null clears the override, so the next getSSLSocketFactory call resolves from the
     * callback or SslCertManager again.
     */
    public static void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        sSSLSocketFactory = sslSocketFactory;
    }

    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        sHostnameVerifier = hostnameVerifier;
    }

    public static void setConnectionCallback(ConnectionCallback callback) {
        sConnectionCallback = callback;
    }

    public static ConnectionCallback getConnectionCallback() {
        return sConnectionCallback;
    }

    /**
     * Checks the cached value first, then the callback's factory, then SslCertManager's. If both
     * sources give null, the field stays null and the lookup repeats on the next call, where
     * setHttpsSSLSocketFactory turns it into a NullPointerException.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        if (sSSLSocketFactory == null) {
            SSLSocketFactory factory = null;
            if (sConnectionCallback != null) {
                factory = sConnectionCallback.getSSLSocketFactory();
                Log.i(TAG, "getSSLSocketFactory: sConnectionCallback.factory=" + factory);
            }
            if (factory == null) {
                factory = SslCertManager.getSSLSocketFactory();
                Log.i(TAG, "getSSLSocketFactory: SslCertManager factory=" + factory);
            }
            sSSLSocketFactory = factory;
        }
        return sSSLSocketFactory;
    }

    /**
     * Same lazy order as getSSLSocketFactory: the cached verifier, then the callback, then
     * SslCertManager. A null result is not cached.
     */
    public static HostnameVerifier getHostnameVerifier() {
        if (sHostnameVerifier == null) {
            HostnameVerifier verifier = null;
            if (sConnectionCallback != null) {
                verifier = sConnectionCallback.getHostnameVerifier();
            }
            if (verifier == null) {
                verifier = SslCertManager.getHostnameVerifier();
            }
            sHostnameVerifier = verifier;
        }
        return sHostnameVerifier;
    }

    /**
     * Clears only the two cached TLS objects and keeps the callback and timeout. The next HTTPS
     * connection therefore repeats the callback-then-SslCertManager lookup and picks up a newly
     * registered callback.
     */
    public static void reset() {
        sSSLSocketFactory = null;
        sHostnameVerifier = null;
    }

    /**
     * 默认生成 HttpsURLConnection 方法 <br>
     * 当为 https 地址时，设置 SSLSocketFactory 及 HostnameVerifier
     *
     * @param urlStr              请求url
     * @param method              请求方法，GET, POST, 等等
     * @param connectTimeout      连接超时时间
     * @param readTimeout         读入数据超时时间
     * @param doInput             设置是否输入InputStream
     * @param doOutput            设置是否输出OutputStream
     * @return HttpsURLConnection
     * @throws IOException
     */
    public static HttpsURLConnection getHttpsConnection(String urlStr, String method, int connectTimeout,
            int readTimeout, boolean doInput, boolean doOutput) throws IOException {
        final URL url = new URL(urlStr);
        // The object comes from openHttpsURLConnection, which may go through the proxy manager.
        // The SSL settings are applied only when HttpUrlUtils.isHttpsUrl accepts the string.
        HttpsURLConnection connection = openHttpsURLConnection(url);
        if (HttpUrlUtils.isHttpsUrl(urlStr)) {
            setHttpSslProperty(connection);
        }

        // 设置连接超时时间
        connection.setConnectTimeout(connectTimeout);
        // 设置读取远程返回的数据时间
        connection.setReadTimeout(readTimeout);
        // 设置是否输入InputStream
        connection.setDoInput(doInput);
        // 设置是否输出OutputStream
        connection.setDoOutput(doOutput);
        // 设置请求方法
        connection.setRequestMethod(method);
        // Returned unconnected. The caller, for example connect(), must call connect() or a stream
        // getter. All setters above must run before that, because HttpURLConnection rejects them
        // once connected, and setRequestMethod throws ProtocolException for a method it does not
        // accept.
        return connection;
    }

    /**
     * 设置 SSLSocketFactory 及 HostnameVerifier
     *
     * @param connection  HttpsURLConnection
     * @throws NullPointerException if SSLSocketFactory or HostnameVerifier is null
     */
    private static void ensureHttpsRequired(HttpsURLConnection connection) {
        setHttpSslProperty(connection);
    }

    /**
     * Sets the factory first, then the verifier. Either step throws NullPointerException when its
     * source resolves to null, and a failing verifier leaves the factory already set on the
     * connection.
     */
    public static void setHttpSslProperty(HttpsURLConnection connection) {
        setHttpsSSLSocketFactory(connection);
        setHttpsHostnameVerifier(connection);
    }

    public static void setHttpsSSLSocketFactory(HttpsURLConnection connection) {
        SSLSocketFactory factory = getSSLSocketFactory();
        if (factory == null) {
            Log.v(TAG, "setHttpsSSLSocketFactory: " +
                    "The current SSLSocketFactory is null, " +
                    "You can set your custom SSLSocketFactory by setSSLSocketFactory()");
            throw new NullPointerException("The current SSLSocketFactory is null, " +
                    "You can set your custom SSLSocketFactory by setSSLSocketFactory()");
        }
        connection.setSSLSocketFactory(factory);
    }

    public static void setHttpsHostnameVerifier(HttpsURLConnection connection) {
        HostnameVerifier verifier = getHostnameVerifier();
        if (verifier == null) {
            Log.e(TAG, "setHttpsHostnameVerifier: " +
                    "The current HostnameVerifier is null, " +
                    "You can set your custom HostnameVerifier by setHostnameVerifier()");
            throw new NullPointerException("The current HostnameVerifier is null, " +
                    "You can set your custom HostnameVerifier by setHostnameVerifier()");
        }
        connection.setHostnameVerifier(verifier);
    }

    /**
     * 此方法使用默认 connectTimeout
     *
     * @see {@link #getRequestTimeout()}
     */
    public static HttpsURLConnection getHttpsConnection(String urlStr, String method, boolean doInput,
            boolean doOutput) throws IOException {
        // One value serves as both the connect and read timeout, e.g. 30000 ms each by default.
        int timeout = getRequestTimeout();
        return getHttpsConnection(urlStr, method, timeout, timeout, doInput, doOutput);
    }

    /**
     * 此方法使用默认 connectTimeout
     *
     * @see {@link #getRequestTimeout()}
     */
    public static HttpsURLConnection getHttpsConnection(String urlStr, String method) throws IOException {
        // Both input and output are enabled, so the connection can carry a request body.
        return getHttpsConnection(urlStr, method, true, true);
    }

    /**
     * 此方法使用默认 connectTimeout 及 GET 方法
     *
     * @see {@link #getRequestTimeout()}
     */
    public static HttpsURLConnection getHttpsGetConnection(String urlStr) throws IOException {
        // doOutput is false because a GET here sends no body.
        return getHttpsConnection(urlStr, METHOD_GET, true, false);
    }

    /**
     * 此方法使用默认 connectTimeout 及 POST 方法
     *
     * @see {@link #getRequestTimeout()}
     */
    public static HttpsURLConnection getHttpsPostConnection(String urlStr) throws IOException {
        return getHttpsConnection(urlStr, METHOD_POST, true, true);
    }

    /**
     * 默认生成 HttpURLConnection 方法
     *
     * @param urlStr              请求url
     * @param method              请求方法，GET, POST, 等等
     * @param connectTimeout      连接超时时间
     * @param readTimeout         读入数据超时时间
     * @param doInput             设置是否输入InputStream
     * @param doOutput            设置是否输出OutputStream
     * @return HttpURLConnection
     * @throws IOException
     */
    public static HttpURLConnection getHttpConnection(String urlStr, String method, int connectTimeout,
                                                      int readTimeout, boolean doInput, boolean doOutput) throws IOException {
        final URL url = new URL(urlStr);
        HttpURLConnection connection = openHttpURLConnection(url);

        // 设置连接超时时间
        connection.setConnectTimeout(connectTimeout);
        // 设置读取远程返回的数据时间
        connection.setReadTimeout(readTimeout);
        // 设置是否输入InputStream
        connection.setDoInput(doInput);
        // 设置是否输出OutputStream
        connection.setDoOutput(doOutput);
        // 设置请求方法
        connection.setRequestMethod(method);
        return connection;
    }

    /**
     * 此方法使用默认 connectTimeout
     *
     * @see {@link #getRequestTimeout()}
     */
    public static HttpURLConnection getHttpConnection(String urlStr, String method, boolean doInput,
            boolean doOutput) throws IOException {
        int timeout = getRequestTimeout();
        return getHttpConnection(urlStr, method, timeout, timeout, doInput, doOutput);
    }

    /**
     * 此方法使用默认 connectTimeout 及 GET 方法
     *
     * @see {@link #getRequestTimeout()}
     */
    public static HttpURLConnection getHttpGetConnection(String urlStr) throws IOException {
        return getHttpConnection(urlStr, METHOD_GET, true, false);
    }

    /**
     * 此方法使用默认 connectTimeout 及 POST 方法
     *
     * @see {@link #getRequestTimeout()}
     */
    public static HttpURLConnection getHttpPostConnection(String urlStr) throws IOException {
        return getHttpConnection(urlStr, METHOD_POST, true, true);
    }

    /**
     * If sRequestTimeout held 0 or -5, it is rewritten to 30000 and 30000 is returned; a positive
     * value passes through unchanged.
     */
    public static int getRequestTimeout() {
        if (sRequestTimeout <= 0) {
            sRequestTimeout = REQUEST_TIMEOUT;
        }
        return sRequestTimeout;
    }

    /**
     * 执行连接操作
     *
     * @param urlStr  请求url
     * @param method  请求方法，GET, POST, 等等
     * @param writeable  是否向远端写数据，有请求数据时为 true
     */
    public static HttpURLConnection connect(String urlStr, String method,
            boolean writeable) throws IOException {
        HttpURLConnection connection;
        Log.d(TAG, "connect: url=" + urlStr + ", method=" + method);
        try {
            if (isHttps(urlStr)) {
                Log.i(TAG, "connect: https url request");
                connection = getHttpsConnection(urlStr, method, true, writeable);
            } else {
                Log.i(TAG, "connect: http url request");
                connection = getHttpConnection(urlStr, method, true, writeable);
            }
            // Connecting here fixes doOutput and the method before request() obtains the output
            // stream.
            connection.connect();
        } catch (IOException e) {
            // Logged and rethrown unchanged, so callers still see the original IOException
            // subtype.
            Log.e(TAG, "connect failed: throw IOException=" + e);
            throw e;
        }
        return connection;
    }

    /**
     * 向服务器发送请求
     *
     * @param urlStr  请求url
     * @param method  请求方法，GET, POST, 等等
     * @param requestData  Post数据  当GET方法时为null
     * @throws IOException 请求异常
     */
    public static HttpURLConnection request(String urlStr, String method, byte[] requestData) throws IOException {
        Log.d(TAG, "request: url=" + urlStr + ", method=" + method);
        // 数据长度不为空判断为POST请求
        boolean isPost = (requestData != null);
        OutputStream outputStream = null;
        HttpURLConnection connection;
        try {
            connection = connect(urlStr, method, isPost);
            if (isPost) {
                outputStream = connection.getOutputStream();
                Log.d(TAG, "request: write request Data length=" + requestData.length);
                outputStream.write(requestData);
                outputStream.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "request failed: throw IOException=" + e);
            throw e;
        } finally {
            // Closing the stream ends the body. Close failures are swallowed, so a failing close
            // cannot replace an exception thrown by the write.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Returned still open. The caller reads the response and must disconnect, as sendRequest
        // does.
        return connection;
    }

    /**
     * 根据URL和method及Post数据向服务器发送请求
     *
     * @param urlStr  请求url
     * @param method  请求方法，GET, POST, 等等
     * @param requestData  Post数据  当GET方法时为null
     * @throws IOException 请求异常
     */
    public static SspHttpResponse sendRequest(String urlStr, String method, byte[] requestData) throws IOException {
        Log.d(TAG, "sendRequest: url=" + urlStr + ", method=" + method);
        HttpURLConnection connection = null;
        int responseCode;
        String responseMessage;
        SspHttpResponse sspHttpResponse;
        try {
            connection = request(urlStr, method, requestData);
            // getResponseCode waits for the server's reply and may itself throw IOException, which
            // propagates after the finally block disconnects.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            sspHttpResponse = new SspHttpResponse(responseCode, responseMessage);
            String responseInfo = "code=" + responseCode + ", message=" + responseMessage
                    + ", for url=" + urlStr + ", method=" + method;
            byte[] resData = null;
            // Only exactly 200 reads the body. Any other code, including 201 or 204 that
            // isSuccessful accepts, leaves data null, and an error status throws no exception.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "sendRequest: response code=" + responseCode + ", message=" + responseMessage);
                resData = readInputData(connection);
            } else {
                Log.i(TAG, "sendRequest: Not OK " + responseInfo);
            }
            if (resData != null) {
                Log.d(TAG, "sendRequest: resData.length is " + resData.length);
            } else {
                Log.w(TAG, "sendRequest: read response data is null for " + responseInfo);
            }
            // dataStr keeps its default empty string; only data is filled.
            sspHttpResponse.data = resData;
        } catch (IOException e) {
            Log.e(TAG, "sendRequest failed: " + e, e);
            throw e;
        } finally {
            // Runs on success and failure alike. The returned object already holds the code,
            // message and bytes read, so it stays usable after disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sspHttpResponse;
    }

    /**
     * 读取服务器返回数据
     *
     * @return 服务器返回的数据
     * @throws IOException 读数据异常
     */
    public static byte[] readInputData(HttpURLConnection connection) throws IOException {
        byte[] inputData;
        InputStream inputStream = null;
        try {
            // Opening the stream may throw IOException; the finally block still closes any stream
            // that was obtained.
            inputStream = connection.getInputStream();
            // StreamTool.read may yield null, which is returned as is and becomes a null data
            // field in sendRequest.
            inputData = StreamTool.read(inputStream);
            if (inputData != null) {
                Log.d(TAG, "readInputData: resData.length is " + inputData.length);
            } else {
                Log.w(TAG, "readInputData: read response data is null");
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return inputData;
    }

    /**
     * 根据URL及Post数据向服务器发送请求，根据有无发送数据 自动判断GET/POST请求方式，并获取返回数据
     *
     * @param urlStr  请求url
     * @param requestData  Post数据  当GET方法时为null
     * @throws IOException 请求异常
     *
     * @see {@link #sendRequest(String, String, byte[])}
     */
    public static SspHttpResponse sendRequestCommon(String urlStr, byte[] requestData) throws IOException {
        // Null data gives GET; a non-null array, even of length 0, gives POST.
        String method = requestData == null ? METHOD_GET : METHOD_POST;
        return sendRequest(urlStr, method, requestData);
    }

    /**
     * 根据URL向服务器发送GET请求，并获取返回数据
     *
     * @param urlStr  请求url
     * @throws IOException 请求异常
     *
     * @see {@link #sendRequest(String, String, byte[])}
     */
    public static SspHttpResponse sendGetRequest(String urlStr) throws IOException {
        return sendRequest(urlStr, METHOD_GET, null);
    }

    /**
     * 根据URL向服务器发送GET请求，并获取返回数据
     *
     * @param urlStr  请求url
     * @throws IOException 请求异常
     *
     * @see {@link #sendGetRequest(String)}
     */
    public static String sendGetRequestStr(String urlStr) throws IOException {
        SspHttpResponse sspHttpResponse = sendGetRequest(urlStr);
        if (sspHttpResponse != null && sspHttpResponse.data != null) {
            // Decoded as UTF-8. A non-200 response has null data, so it reaches the null return
            // below instead of an exception.
            return new String(sspHttpResponse.data, "utf-8");
        }
        Log.w(TAG, "sendGetRequestStr: Invalid response=" + sspHttpResponse);
        return null;
    }

    /**
     * 根据URL及Post数据向服务器发送POST请求，并获取返回数据
     *
     * @param urlStr  请求url
     * @param httpPostData  Post数据
     * @throws IOException 请求异常
     * @see {@link #sendRequest(String, String, byte[])}
     */
    public static SspHttpResponse sendPostRequest(String urlStr, byte[] httpPostData) throws IOException {
        return sendRequest(urlStr, METHOD_POST, httpPostData);
    }

    /**
     * 根据URL及Post数据向服务器发送POST请求，并获取返回数据
     *
     * @param urlStr  请求url
     * @param httpPostData  Post数据
     * @throws IOException 请求异常
     * @see {@link #sendPostRequest(String, byte[])}
     */
    public static String sendPostRequestStr(String urlStr, byte[] httpPostData) throws IOException {
        SspHttpResponse sspHttpResponse = sendPostRequest(urlStr, httpPostData);
        if (sspHttpResponse != null && sspHttpResponse.data != null) {
            return new String(sspHttpResponse.data, "utf-8");
        }
        Log.w(TAG, "sendPostRequestStr: Invalid response=" + sspHttpResponse);
        return null;
    }

    /**
     * A case-insensitive prefix test only; null returns false.
     */
    public static boolean isHttps(String urlStr) {
        if (urlStr == null) {
            return false;
        }
        final String newUrlStr = urlStr.toLowerCase();
        return newUrlStr.startsWith(HTTPS);
    }

    public static HttpsURLConnection openHttpsURLConnection(URL url) throws IOException {
        // When SslHttpProxyManager reports a proxy, opening is handed to it. Otherwise the URL's
        // own handler opens the connection and the result is cast.
        if (SslHttpProxyManager.hasProxy()) {
            Log.i(TAG, "openHttpsURLConnection from HttpProxyManager for has proxy");
            return SslHttpProxyManager.openHttpsURLConnection(url);
        } else {
            return (HttpsURLConnection) url.openConnection();
        }
    }

    public static HttpURLConnection openHttpURLConnection(URL url) throws IOException {
        if (SslHttpProxyManager.hasProxy()) {
            Log.i(TAG, "openHttpsURLConnection from HttpProxyManager for has proxy .");
            return SslHttpProxyManager.openHttpURLConnection(url);
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * Accepts the whole 2xx range: 200 and 204 give true, 199 and 300 give false.
     */
    public static boolean isSuccessful(int code) {
        return code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
    }
}
