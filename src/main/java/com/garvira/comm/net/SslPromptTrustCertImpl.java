/*
 * Lets SslSDK ask the user whether to trust a server certificate by starting SPTrustCertActivity.
 * Both constructors register an Intent for that activity with SslUiDispatcher as the custom
 * prompt. onPromptTrustCert launches the activity with the chain and host and returns whether it
 * did. onNewInstanceMode reports the mode chosen at construction, false unless the two-argument
 * constructor passes true.
 */
package com.garvira.comm.net;

import android.content.Context;
import android.content.Intent;

import com.mobile.emm.ssl.sdk.PromptTrustCertCallback;
import com.mobile.emm.ssl.sdk.ui.SslUiDispatcher;
import com.garvira.sportal.sdk.app.SPTrustCertActivity;

import java.security.cert.X509Certificate;

/**
 * 默认访问证书信任提示
 * <p>
 * SslPromptTrustCertImpl(ctx)为非新实例模式，
 * 如需新实例模式请使用 SslPromptTrustCertImpl(ctx, true)，请参考 {@link #onNewInstanceMode}
 */
public class SslPromptTrustCertImpl implements PromptTrustCertCallback {
    Context mContext;

    public SslPromptTrustCertImpl(Context ctx) {
        mContext = ctx;
        initCustomPromptIntent();
    }

    boolean mNewInstanceMode = false;

    public SslPromptTrustCertImpl(Context ctx, boolean mode) {
        mContext = ctx;
        mNewInstanceMode = mode;
        initCustomPromptIntent();
    }

    @Override
    public boolean onPromptTrustCert(X509Certificate[] x509Certificates, String host) {
        // A null chain starts no prompt and returns false.
        if (null != x509Certificates) {
            SPTrustCertActivity.startPromptTrustCertActivity(mContext, x509Certificates, host);
            return true;
        }
        return false;
    }


    @Override
    public boolean onNewInstanceMode() {
        return mNewInstanceMode;
    }

    void initCustomPromptIntent() {
        // Each construction replaces the dispatcher's custom prompt Intent with one for
        // SPTrustCertActivity.
        Intent promptIntent = new Intent(mContext, SPTrustCertActivity.class);
        SslUiDispatcher.setCustomPromptIntent(promptIntent);
    }
}
