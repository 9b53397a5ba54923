/*
 * Exposes SslCoreHostnameVerifier in the public sdk package with three constructors: plain, an
 * isDefault flag, or a custom SSLHostnameCallback; all checking is inherited.
 */
package com.mobile.emm.ssl.sdk;

import com.mobile.emm.ssl.sdk.core.SslCoreHostnameVerifier;

/**
 * <b><code>SslHostnameVerifier</code></b>
 * <p>
 * HostnameVerifier 实现
 */
public class SslHostnameVerifier extends SslCoreHostnameVerifier {
    public SslHostnameVerifier() {
    }

    public SslHostnameVerifier(boolean isDefault) {
        super(isDefault);
    }

    public SslHostnameVerifier(SSLHostnameCallback callback) {
        super(callback);
    }
}
