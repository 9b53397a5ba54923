package com.mobile.emm.ssl.sdk.core;

/**
 * Description: Callback interface representing cert verify around service cert callback
 * <p>
 */
public interface CertVerifyCallback {
    /**
     * Determine whether to enable cert verification
     * @return true to enable or vice versa
     */
    boolean onCertVerifyEnabled();

}
