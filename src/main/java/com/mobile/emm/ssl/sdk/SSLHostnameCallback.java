/*
 * Custom host name check for a TLS session; SslHostnameVerifier passes one to its
 * SslCoreHostnameVerifier base constructor.
 */
package com.mobile.emm.ssl.sdk;

import javax.net.ssl.SSLSession;

/**
 *
 * <b><code>SSLHostnameCallback</code></b>
 * <p>
 * This is an interface only intended to verify the hostName of the client or server.
 * <p/>
 *  This is an extension for hostName verification.
 * <p/>
 * <p/>
 * is similar to {@link javax.net.ssl.HostnameVerifier},
 * it is mainly used to verify the hostName of the client or server.
 */
public interface SSLHostnameCallback {
    /**
     * Returns true when hostName is accepted for the given session.
     */
    boolean verify(String hostName, SSLSession session);
}
