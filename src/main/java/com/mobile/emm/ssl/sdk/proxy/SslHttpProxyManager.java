/*
 * Keeps one global HttpProxy and uses it to open URL connections. The setters create that
 * HttpProxy on demand and change its proxy or authenticator. openHttpURLConnection reads the
 * current HttpProxy and connects through its Proxy when one is set, opening a direct connection
 * otherwise. It also installs the HttpProxy's authenticator as the JVM-wide default through
 * Authenticator.setDefault. resetProxy drops the HttpProxy and clears that default again.
 */
package com.mobile.emm.ssl.sdk.proxy;

import com.mobile.emm.ssl.sdk.log.Log;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * For  proxy config.
 */
public class SslHttpProxyManager {
    final public static String TAG = "SslHttpProxyManager";

    public static final String LOCAL_PROXY_HOST = "127.0.0.1";

    static HttpProxy sHttpProxy;

    /**
     * The last authenticator installed with Authenticator.setDefault. It is not cleared on
     * removal, so every later removal calls setDefault(null) again.
     */
    static Authenticator sDefaultHttpProxyAuthenticator;

    public static HttpProxy getHttpProxy() {
        return sHttpProxy;
    }

    /**
     * Sets global http proxy.
     *
     * @param httpProxy
     */
    public static void setHttpProxy(HttpProxy httpProxy) {
        sHttpProxy = httpProxy;
    }

    /**
     * For additional setProxy
     *
     * @param proxy
     */
    public static void setProxy(Proxy proxy) {
        Log.w(TAG, "setProxy: " + proxy);
        ensureHttpProxy();
        sHttpProxy.setProxy(proxy);
        resetHttp();
    }

    public static boolean hasProxy() {
        // Read once into a local so a concurrent resetProxy cannot null it between the check and
        // the use.
        HttpProxy httpProxy = sHttpProxy;
        return httpProxy != null && httpProxy.hasProxy();
    }

    public static Proxy getProxy() {
        HttpProxy httpProxy = sHttpProxy;
        return httpProxy != null ? httpProxy.getProxy() : null;
    }


    private static void ensureHttpProxy() {
        if (sHttpProxy == null) {
            sHttpProxy = new HttpProxy();
        }
    }

    /**
     * Sets global http client proxy.
     *
     * @param address
     */
    public static void setHttpProxyAddress(InetSocketAddress address) {
        Log.w(TAG, "setHttpProxyAddress: " + address);

        Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
        setProxy(proxy);
        resetHttp();
    }


    /**
     * @param host
     * @param port
     */
    public static void setHttpProxyAddress(String host, int port) {
        // A null host is rejected here. An out-of-range port is rejected by the InetSocketAddress
        // constructor with IllegalArgumentException.
        String checkedHost = checkHost(host);

        Log.i(TAG, "setHttpProxyAddress: host=" + checkedHost + ", port=" + port);

        setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(checkedHost, port)));
        resetHttp();
    }

    /**
     * Sets http proxy port for main http client
     *
     * @param port range 0-65535
     */
    public static void setHttpLocalProxyPort(int port) {
        Log.i(TAG, "setHttpLocalProxyPort: " + port);
        setHttpProxyAddress(LOCAL_PROXY_HOST, port);
    }

    /**
     * Drops the stored proxy together with its authenticator. The JVM default authenticator is
     * cleared only if this class has installed one.
     */
    public static void resetProxy() {
        Log.i(TAG, "resetProxy");
        sHttpProxy = null;
        removeDefaultHttpProxyAuthenticator();
    }

    public static void reset() {
        Log.i(TAG, "reset");
        resetProxy();
        resetHttp();
    }

    /**
     * Only logs the http client reset.
     */
    private static void resetHttp() {
        Log.w(TAG, "resetHttp: reset OkHttpManager");

    }


    /**
     * Opens a connection to the url, through the configured proxy if one is set.
     * <p>
     * If it opens http connection, it returns HttpURLConnection, or else
     * HttpsURLConnection is returned.
     */
    public static HttpURLConnection openHttpURLConnection(URL url) throws IOException {
        HttpProxy httpProxy = sHttpProxy;

        HttpURLConnection conn = null;
        if (httpProxy != null) {
            Log.i(TAG, "openHttpURLConnection: " + httpProxy);
            Proxy proxy = httpProxy.getProxy();
            if (proxy != null) {
                // The cast holds for http and https URLs; other schemes such as file: would throw
                // ClassCastException here.
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                Log.i(TAG, "openHttpURLConnection: proxy is null");
            }

            // Authenticators set through this class only take effect here, when a connection is
            // opened. Until then the JVM default is left unchanged.
            Authenticator defaultProxyAuthenticator = httpProxy.getDefaultProxyAuthenticator();
            if (defaultProxyAuthenticator != null) {
                setDefaultHttpProxyAuthenticator(defaultProxyAuthenticator);
            } else {
                Log.i(TAG, "openHttpURLConnection: proxy authenticator is null");
            }
        }

        // Covers both a missing HttpProxy and an HttpProxy with no Proxy. The connection then
        // follows the JVM's default proxy selection.
        if (conn == null) {
            conn = (HttpURLConnection) url.openConnection();
        }

        return conn;
    }

    /**
     * For additional open https connection.
     *
     * @param url
     * @return
     * @throws IOException if the opened connection is not https
     */
    public static HttpsURLConnection openHttpsURLConnection(URL url) throws IOException {
        HttpURLConnection conn = openHttpURLConnection(url);

        // An http URL yields a plain HttpURLConnection, which is rejected with IOException so
        // callers always receive a TLS connection.
        if (!(conn instanceof  HttpsURLConnection)) {
            Log.e(TAG, "openHttpsURLConnection: Not https connection: " + conn);
            throw new IOException("Not https connection: " + conn);
        }

        Log.i(TAG, "openHttpsURLConnection: " + conn);
        HttpsURLConnection sslConn = (HttpsURLConnection) conn;

        return sslConn;
    }


    /**
     * Sets proxy auth.
     *
     * @param auth
     */
    public static void setDefaultProxyAuthenticator(Authenticator auth) {
        // Only stores the authenticator; it is installed as the JVM default at the next
        // openHttpURLConnection.
        ensureHttpProxy();
        sHttpProxy.setDefaultProxyAuthenticator(auth);
    }

    /**
     * @param auth
     */
    public static void setHttpProxyAuthenticator(Authenticator auth) {
        ensureHttpProxy();
        sHttpProxy.setHttpProxyAuthenticator(auth);
    }


    /**
     * @param authenticator
     */
    public static void setDefaultHttpProxyAuthenticator(Authenticator authenticator) {
        Log.w(TAG, "setHttpDefaultProxyAuthenticator: " + authenticator);
        sDefaultHttpProxyAuthenticator = authenticator;
        // Authenticator.setDefault is process-wide, so every connection in the JVM that asks for
        // credentials uses this authenticator.
        Authenticator.setDefault(authenticator);
    }


    /**
     * For remove all auth proxy
     *
     * @see #setDefaultHttpProxyAuthenticator(Authenticator)
     */
    public static void removeDefaultHttpProxyAuthenticator() {
        if (sDefaultHttpProxyAuthenticator != null) {
            Log.w(TAG, "removeHttpDefaultProxyAuthenticator");
            Authenticator.setDefault(null);
        }
    }


    /**
     * Builds an HttpProxy without installing it. It becomes active only once passed to
     * setHttpProxy.
     */
    public static HttpProxy createHttpProxy(Proxy proxy, Authenticator authenticator) {
        HttpProxy httpProxy = new HttpProxy(proxy);
        httpProxy.setHttpProxyAuthenticator(authenticator);

        return httpProxy;
    }


    /**
     * Accepts 0 through 65535 inclusive and returns the port unchanged; 70000, for example,
     * throws.
     */
    public static int checkPort(int port) {
        if (port < 0 || port > 65535) { // unsigned short
            throw new IllegalArgumentException("port out of range:" + port);
        }
        return port;
    }

    public static String checkHost(String hostname) {
        if (hostname == null) {
            throw new IllegalArgumentException("hostname can't be null");
        }
        return hostname;
    }

}
