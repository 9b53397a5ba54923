/*
 * Supplies ConnectionCallback with the SSL socket factory and hostname verifier by forwarding to
 * SslSDK, using the Context given at construction to obtain the factory.
 */
package com.mobile.emm.ssl.sdk.model;

import android.content.Context;

import com.mobile.emm.ssl.sdk.SslSDK;
import com.mobile.emm.ssl.sdk.core.ConnectionCallback;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class SslConnectionImpl implements ConnectionCallback {

    Context context;
    public SslConnectionImpl(Context context) {
        this.context = context;
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return SslSDK.getSSLSocketFactory(context);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return SslSDK.getHostnameVerifier();
    }
}
