package com.mobile.emm.ssl.sdk.core;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Description:  Represents wrapper around service callback and core callback
 * <p>
 */
public interface ConnectionCallback {
    /**
     *  Returns the SSL socket factory to use for connections
     * 
     */
    SSLSocketFactory getSSLSocketFactory();
    /**
     *  Returns the hostname verifier to use for connections
     * 
     */
    HostnameVerifier getHostnameVerifier();
}
