/*
 * Adapts SslSDK's static configuration to the SslCertCallback interface. Each method forwards to
 * an SslSDK getter and passes the stored Context where the SDK needs one, for the socket factory
 * and the custom trust manager. The class keeps no state besides that Context, so every call
 * returns whatever SslSDK gives at that moment.
 */
package com.mobile.emm.ssl.sdk.model;

import android.content.Context;

import com.mobile.emm.ssl.sdk.SslSDK;
import com.mobile.emm.ssl.sdk.core.SslCertCallback;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SslCertImpl implements SslCertCallback {

    Context context;
    public SslCertImpl(Context context) {
        this.context = context;
    }

    @Override
    public List<String> getDefaultAssetCertList() {
        return SslSDK.getCustomAssetCertFiles();
    }

    @Override
    public List<String> getCustomSslCertStrList() {
        return SslSDK.getCustomCertStrList();
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return SslSDK.getSSLSocketFactory(context);
    }

    @Override
    public X509TrustManager getCustomTrustManager() {
        return SslSDK.getCustomTrustManager(context);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return SslSDK.getHostnameVerifier();
    }

}
