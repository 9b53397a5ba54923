package com.mobile.emm.ssl.sdk.core;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Description: SslCertCallback
 * <p>
 */
public interface SslCertCallback {
    /**
     * get trust manager
     */
    X509TrustManager getCustomTrustManager();

    /**
     * get trust factory
     */
    SSLSocketFactory getSSLSocketFactory();

    /**
     * get asset certificates file list
     */
    List<String> getDefaultAssetCertList();

    /**
     * get hostname verifier
     */
    HostnameVerifier getHostnameVerifier();

    /**
     * get ssl cert str list
     */
    List<String> getCustomSslCertStrList();
}
