package com.mobile.emm.ssl.sdk;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 *
 * <b><code>SSLTrustCallback</code></b>
 * <p>
 * The certificate verifies the interface and customizes the certificate verification logic via this interface.
 * <p/>
 * It is similar to {@link javax.net.ssl.X509TrustManager}.
 */
public interface SSLTrustCallback {

    /**
     * Given the partial or complete certificate chain provided by the peer,
     * build a certificate path to a trusted root and return if it can be validated and is trusted for client SSL authentication based on the authentication type.
     *
     * @param chain    certificate list
     * @param authType certificate type
     * @return Whether the certificate is valid and is trusted
     * @throws CertificateException
     */
    boolean onClientTrusted(X509Certificate[] chain, String authType) throws CertificateException;

    /**
     * Given the partial or complete certificate chain provided by the peer,
     * build a certificate path to a trusted root and return if it can be validated and is trusted for server SSL authentication based on the authentication type.
     *
     * @param chain    certificate list
     * @param authType certificate type
     * @return Whether the certificate is valid and is trusted
     * @throws CertificateException
     */
    boolean onServerTrusted(X509Certificate[] chain, String authType) throws CertificateException;


    /**
     * @return certificate issuer
     */
    X509Certificate[] getAcceptedIssuers();
}
