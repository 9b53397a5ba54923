package com.garvira.comm.net;

import android.content.Context;
import android.os.Build;

import com.mobile.emm.ssl.sdk.PromptTrustCertCallback;
import com.mobile.emm.ssl.sdk.SSLHostnameCallback;
import com.mobile.emm.ssl.sdk.SslHostnameVerifier;
import com.mobile.emm.ssl.sdk.SslSDK;
import com.mobile.emm.ssl.sdk.SslTrustManagerBase;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public class SPHttpClient {
    public final static String TAG = "SPHttpClient";
    /**
     * Connect and read timeouts in milliseconds (8 seconds each), applied to every connection in
     * pretreatmentConn.
     */
    public final static int TIMEOUT_CONN = 8000;
    public final static int TIMEOUT_READ = 8000;
    /**
     * Cookie name to value; buildCookie writes an entry with an empty value as the bare name.
     */
    private static Map<String, String> cookies = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Created on first use by the two getters below; the same objects go to SslSDK and to every
     * HTTPS connection opened here.
     */
    private static SPX509TrustManager sDefaultTrustManager = null;
    private static SPHostnameVerifier sDefaultHostnameVerifier = null;


    /**
     * 获取自定义的 HttpHostnameVerifier 实例
     */
    public static SPHostnameVerifier getDefaultHostnameVerifier() {
        // Built with allowAllHostnames set to false, so the base verifier's host checking stays
        // on.
        if (null == sDefaultHostnameVerifier) {
            sDefaultHostnameVerifier = new SPHostnameVerifier(false);
            PLog.i("getDefaultHostnameVerifier: " + sDefaultHostnameVerifier);
        }
        return sDefaultHostnameVerifier;
    }

    /**
     * 获取自定义的TrustManager
     */
    public static SPX509TrustManager getsDefaultTrustManager(Context ctx) {
        // The context of the first caller is kept inside the trust manager; later calls return the
        // same instance and ignore their ctx.
        if (sDefaultTrustManager == null) {
            sDefaultTrustManager = new SPX509TrustManager(ctx, false);
            PLog.i("getsDefaultTrustManager: " + sDefaultTrustManager);
        }
        return sDefaultTrustManager;
    }


    /**
     * 初始化SslSDK
     */
    public static void initSslSDK(Context ctx) {
        initSslSDK(ctx, new SslPromptTrustCertImpl(ctx));
    }

    /**
     * 初始化SslSDK
     */
    public static void initSslSDK(Context ctx, PromptTrustCertCallback promptTrustCertCallback) {
        // Catching Throwable means any SDK setup failure is only logged and never reaches the
        // caller. The trust manager and verifier are registered before SslSDK.init runs.
        try {
            SPX509TrustManager trustManager = getsDefaultTrustManager(ctx);
            SPHostnameVerifier hostnameVerifier = getDefaultHostnameVerifier();
            PLog.i("initSslSDK: trustManager=" + trustManager + ", hostnameVerifier=" + hostnameVerifier);
            SslSDK.setCustomTrustManager(trustManager);
            SslSDK.setHostnameVerifier(hostnameVerifier);
            // A null callback just skips registration; the SDK is still initialised.
            if (null != promptTrustCertCallback) {
                PLog.i("initSslSDK: promptTrustCertCallback=" + promptTrustCertCallback);
                SslSDK.setPromptTrustCertCallback(promptTrustCertCallback);
            }
            SslSDK.init(ctx);
            PLog.i("initSslSDK: Finished");
        } catch (Throwable e) {
            PLog.e("initSslSDK failed: " + e, e);
        }
    }

    /**
     * 下载
     *
     * @param rangeStart   分段下载时，请求的开始
     * @param rangeEnd     分段下载时，请求的结束。仅在rangeStart大于0时有效
     */
    static public SPHttpResponse download(String url, long lastmodified, long rangeStart, long rangeEnd) {
        // rsp is returned even when opening or connecting fails; its conn may then be null or
        // unconnected, so callers check isOK() first.
        SPHttpResponse rsp = new SPHttpResponse();
        rsp.url = url;
        try {

            pretreatmentConn(rsp, url);
            // A Range header is sent only for rangeStart > 0; for example, 1024 and 2047 give
            // "bytes=1024-2047". A start of 0 requests the whole body.
            if (rangeStart > 0) {
                String s = "bytes=" + rangeStart + "-" + rangeEnd;
                rsp.conn.setRequestProperty("Range", s);
            }
            // The server may answer 304 when the resource is unchanged since this time in
            // milliseconds.
            if (lastmodified > 0) {
                rsp.conn.setIfModifiedSince(lastmodified);
            }
            rsp.conn.connect();
            // The connection stays open in rsp.conn so the caller can read the body and must close
            // it afterwards.
            return parseResponseHeader(rsp, rsp.conn);
        } catch (Exception ex) {
            PLog.i("SPHttpClient.download failed: " + ex);
        }
        return rsp;
    }

    /**
     * Fire-and-forget: the response is parsed but not returned, and failures only print a stack
     * trace.
     */
    static public void post(String url, String string) {
        SPHttpResponse rsp = new SPHttpResponse();
        rsp.url = url;
        try {
            pretreatmentConn(rsp, url);
            rsp.conn.setRequestMethod("POST");
            rsp.conn.setDoOutput(true);
            rsp.conn.connect();

            // The body is encoded with the platform default charset.
            rsp.conn.getOutputStream().write(string.getBytes());
            rsp.conn.getOutputStream().flush();
            rsp.conn.getOutputStream().close();
            // Reading the response code waits for the server's reply before the connection is
            // dropped.
            parseResponseHeader(rsp, rsp.conn);
            rsp.conn.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static public String getPage(String url) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        SPHttpResponse rsp = download(url, 0, 0, 0);
        if (rsp.isOK()) {
            long recvBytes = 0;
            try {
                byte buffer[] = new byte[100 * 1024];
                int offset = 0;
                InputStream is = rsp.conn.getInputStream();
                while (true) {
                    // With a known length (contentLength ≥ 1), reading stops once that many bytes
                    // arrived. With -1 (unknown), it runs until read returns 0 or -1.
                    if (recvBytes >= rsp.contentLength && rsp.contentLength >= 1) {
                        break;
                    }
                    int read = is.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    recvBytes += read;
                    bos.write(buffer, offset, read);
                }
                rsp.conn.getInputStream().close();
                rsp.conn.disconnect();
            } catch (Exception ex) {
                PLog.i("SPHttpClient.getPage failed: " + ex);
            }
        }
        // Decoded with the platform default charset, not rsp.charset; failures give whatever was
        // read so far, possibly an empty string.
        return bos.toString();
    }

    private static void pretreatmentConn(SPHttpResponse rsp, String url) throws Exception {
        Context ctx = SPApplication.appContext();
        if (ctx == null) {
            throw new IllegalStateException("pretreatmentConn: context is null");
        }
        int port = SPLibBridge.getProxyPort();
        if (SPOEM.oemName().equals("main_cntls") || SPOEM.isOEM_MPolicyZJ() || SPLibBridge.isNetHooking() || url.indexOf("127.0.0.1") > 0) {
            if (SPOEM.isOEM_MPolicyZJ() || SPOEM.oemName().equals("main_cntls")) {
                JSONObject jRequest = new JSONObject();
                SPJSONUtil.put(jRequest, "url", url);
                // Wraps the target as {"url": …} JSON, hex-encodes its bytes and puts them in the
                // path, the same form getProxyUrl builds.
                url = "http://127.0.0.1:" + port + "/_proxy/" + SPStringUtil.byte2Hex(jRequest.toString().getBytes());
            }
            rsp.conn = (HttpURLConnection) new URL(url).openConnection();
        } else {
            // The same local port serves as a classic HTTP proxy for all other traffic.
            InetSocketAddress sockAddress = new InetSocketAddress("127.0.0.1", port);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, sockAddress);
            rsp.conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        }
        rsp.conn.setConnectTimeout(TIMEOUT_CONN);
        rsp.conn.setReadTimeout(TIMEOUT_READ);
        rsp.conn.setRequestProperty("Connection", "Keep-Alive");

        // Tested on the possibly rewritten URL, so a URL turned into the http proxy form gets no
        // TLS setup here; the cast relies on the https scheme.
        if (url.startsWith("https")) {
            HttpsURLConnection sslConn = (HttpsURLConnection) rsp.conn;
            TrustManager[] tm = {getsDefaultTrustManager(ctx)};
            // setup the socket factory
            SSLContext sslContext = SSLContext.getInstance(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? "TLS" : "SSL");
            // No key managers means no client certificate; server trust is decided only by the
            // shared SPX509TrustManager.
            sslContext.init(null, tm, new SecureRandom());
            sslConn.setSSLSocketFactory(sslContext.getSocketFactory());
            sslConn.setHostnameVerifier(getDefaultHostnameVerifier());
        }
    }


    /**
     * Joins entries as "name=value; " and trims the trailing space, so {a:"1", b:""} becomes "a=1;
     * b;". The map is locked while iterating because a synchronizedMap's iterator is not guarded
     * by the map itself.
     */
    static private void buildCookie(HttpURLConnection con) {
        if (con == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        synchronized (cookies) {
            Iterator<Map.Entry<String, String>> iterator = cookies.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                builder.append(entry.getKey());
                if (entry.getValue().length() > 0) {
                    builder.append("=");
                    builder.append(entry.getValue());
                }
                builder.append(";").append(" ");
            }
        }
        String cookie = builder.toString().trim();
        if (cookie.length() > 0) {
            con.setRequestProperty("Cookie", cookie);
        }
    }

    /**
     * A failing getResponseCode is logged and leaves rsp.code unchanged. contentLength is -1 when
     * the server sends no length, and charset is changed only when the content type mentions
     * utf-8.
     */
    static private SPHttpResponse parseResponseHeader(SPHttpResponse rsp, HttpURLConnection con) {
        if (rsp == null) {
            rsp = new SPHttpResponse();
        }
        rsp.conn = con;
        try {
            rsp.code = con.getResponseCode();
        } catch (Exception ex) {
            PLog.i(ex);
        }
        rsp.lastModified = con.getLastModified();
        rsp.contentLength = con.getContentLength();

        String contentType = con.getContentType();
        if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).indexOf("utf-8") >= 0) {
            rsp.charset = "UTF-8";
        }
        // Starts at 1 because index 0 of HttpURLConnection's header list is the status line with a
        // null key; the first null key after it ends the scan.
        int i = 1;
        for (; ; ) {
            String key = con.getHeaderFieldKey(i);
            if (key == null) {
                break;
            }
            String value = con.getHeaderField(i);
            if (key.equalsIgnoreCase("Content-Disposition")) {
                parseFilename(rsp, value); // Content-Disposition: attachment; filename=aaaa.xxx
            }
            i++;
        }
        return rsp;
    }

    /**
     * Uses the first "filename=" or "filename*=" parameter found and returns right after handling
     * it, even if no name was set.
     */
    static private void parseFilename(SPHttpResponse rsp, String cd) {
        PLog.i("SPHttpClient parseFilename " + cd);
        String[] strs = cd.split(";");
        for (String str : strs) {
            str = str.trim();
            if (str.startsWith("filename=")) {
                String filename = str.substring("filename=".length());
                // Counted with quotes still present, so filename="a" (3 chars) is ignored and
                // rsp.filename stays unset.
                if (filename.length() > 3) {
                    rsp.filename = filename.replaceAll("\"", "");
                    try {
                        // Header text is treated as raw ISO-8859-1 bytes and decoded again, as
                        // UTF-8 when the bytes are valid UTF-8, otherwise as GBK.
                        byte b[] = rsp.filename.getBytes("ISO-8859-1");
                        rsp.filename = new String(b, SPStringUtil.isUTF8(b) ? "UTF-8" : "GBK"); // 默认GBK
                    } catch (Exception ex) {
                        PLog.v(ex);
                        return;
                    }
                    // A "?" in the decoded name is taken as an undecodable name, so the request
                    // URL's query is searched instead.
                    if (rsp.url != null && rsp.filename.indexOf("?") >= 0) {
                        try {
                            URL url = new URL(rsp.url);
                            String query = url.getQuery(); // id=123456&no=987654&name=11222&desc=abc.jpg
                            String[] items = query.split("&");
                            // The last parameter whose GBK-decoded value has a dot after position
                            // 0 wins; "id=1&desc=abc.jpg" gives "abc.jpg". Undecodable items are
                            // skipped, and a URL without a query fails here and is logged.
                            for (int i = items.length - 1; i >= 0; i--) { // 从最后面往前找
                                try {
                                    int eq = items[i].indexOf("=");
                                    if (eq >= 0) {
                                        String name = URLDecoder.decode(items[i].substring(eq + 1), "GBK");
                                        if (name.indexOf(".") > 0) { // 大于0，像a.jpg、test.jpg，象.jpg这样就不要了
                                            rsp.filename = name;
                                            return;
                                        }
                                    }
                                } catch (Exception ex2) {
                                }
                            }
                        } catch (Exception ex) {
                            PLog.v(ex);
                        }
                    }
                    return;
                }
                return;
            } else if (str.startsWith("filename*=")) { // UTF-8 -> (filename*=UTF-8''xxx.xlsx)
                // Keeps what follows the first "''" after the prefix;
                // "filename*=UTF-8''a%20b.xlsx" gives "a%20b.xlsx", which the next step decodes to
                // "a b.xlsx".
                rsp.filename = str.substring(str.indexOf("''", "filename*=".length()) + 2);
                try {
                    rsp.filename = URLDecoder.decode(rsp.filename, "UTF-8");
                } catch (Exception ex) {
                    PLog.i("SPHttpClient.parseFilename failed: " + ex);
                }
                return;
            }
        }
    }

    static public String getProxyUrl(String url) {
        int port = SPLibBridge.getProxyPort();
        JSONObject jRequest = new JSONObject();
        SPJSONUtil.put(jRequest, "url", url);
        return "http://127.0.0.1:" + port + "/_proxy/" + SPStringUtil.byte2Hex(jRequest.toString().getBytes());
    }

    /**
     * Only passes calls on to SslHostnameVerifier; the no-arg constructor keeps hostname checking
     * on.
     */
    public static class SPHostnameVerifier extends SslHostnameVerifier {

        public SPHostnameVerifier() {
            super(false);
        }

        public SPHostnameVerifier(boolean allowAllHostnames) {
            super(allowAllHostnames);
        }

        public SPHostnameVerifier(SSLHostnameCallback sslHostnameCallback) {
            super(sslHostnameCallback);
        }

        @Override
        public boolean verify(String ssl, SSLSession session) {
            return super.verify(ssl, session);
        }
    }

    /**
     * Trust decisions come from SslTrustManagerBase; the synchronized override makes concurrent
     * handshakes take turns on the shared instance.
     */
    public static class SPX509TrustManager extends SslTrustManagerBase {

        public SPX509TrustManager(Context ctx) {
            super(ctx, false);
        }

        public SPX509TrustManager(Context ctx, boolean allowAllSSL) {
            super(ctx, allowAllSSL);
        }

        @Override
        public synchronized void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            super.checkServerTrusted(x509Certificates, s);
        }

    }
}
