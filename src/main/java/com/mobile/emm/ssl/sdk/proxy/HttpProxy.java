package com.mobile.emm.ssl.sdk.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * Data class for proxy
 */
public class HttpProxy {
    /**
     * Null means a direct connection; hasProxy reports this.
     */
    private Proxy proxy = null;
    /**
     * Held only on this object. SslHttpProxyManager installs it as the process-wide default when a
     * connection is opened.
     */
    Authenticator defaultProxyAuthenticator;

    public HttpProxy() {}

    public HttpProxy(Proxy proxy) {
        this.proxy = proxy;
    }


    public HttpProxy(Proxy proxy, final String userName, final String password) {
        this.proxy = proxy;
        this.defaultProxyAuthenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, password.toCharArray());
            }
        };
    }

    /**
     * Returns the proxy that should be used to make the connection.
     *
     * @return the proxy; may be null.
     */
    public Proxy getProxy() {
        return proxy;
    }

    /**
     * Sets the proxy that should be used to make the connection.
     *
     * @param proxy may be null.
     */
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }


    /**
     * Returns the auth instance that should be used to make the connection.
     *
     * @return the authenticator; may be null.
     */
    public Authenticator getDefaultProxyAuthenticator() {
        return defaultProxyAuthenticator;
    }

    /**
     * Sets the authentication instance that should be used to make the
     * connection;
     *
     *
     * @param defaultProxyAuthenticator may be null.
     */
    public void setDefaultProxyAuthenticator(Authenticator defaultProxyAuthenticator) {
        this.defaultProxyAuthenticator = defaultProxyAuthenticator;
    }

    /**
     * Sets proxy auth.
     *
     * @param auth
     */
    public void setHttpProxyAuthenticator(Authenticator auth) {
        // Writes the same field as setDefaultProxyAuthenticator, so the two setters are
        // interchangeable.
        setDefaultProxyAuthenticator(auth);
    }

    public boolean hasDefaultProxyAuthenticator() {
        return defaultProxyAuthenticator != null;
    }

    /**
     * True only means an authenticator object is set; it says nothing about the credentials it
     * supplies.
     */
    public boolean isAuthorizationAvailable() {
        return hasDefaultProxyAuthenticator();
    }

    public boolean hasProxy() {
        return proxy != null;
    }

    @Override
    public String toString() {
        return "HttpProxy{" + "proxy=" + proxy + ", defaultProxyAuthenticator=" + defaultProxyAuthenticator
                + '}';
    }
}
