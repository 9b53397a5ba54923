/*
 * Lets the host app ask the user whether to trust a certificate chain that the system roots do not
 * verify; SslSDK.setPromptTrustCertCallback registers an implementation with SslUiDispatcher.
 */
package com.mobile.emm.ssl.sdk;

import java.security.cert.X509Certificate;

/**
 *
 * <b><code>PromptTrustCertCallback</code></b>
 * <p>
 * If the certificate cannot be verified by the root certificate preset by the system,
 * then a certificate verification prompt can be popped up through this callback.
 * <p/>
 * Users can choose whether to trust the certificates via this prompt.
 */
public interface PromptTrustCertCallback {
    /**
     * @param chain    certificate list
     * @param authType certificate type
     * @return Ask the user via a popup alert, "Whether to trust the certificate"
     */
    boolean onPromptTrustCert(X509Certificate[] chain, String authType);

    /**
     * Answers, without any input, whether the prompt runs in its new-instance mode.
     */
    boolean onNewInstanceMode();
}
