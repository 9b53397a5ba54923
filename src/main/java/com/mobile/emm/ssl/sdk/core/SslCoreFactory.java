/*
 * Builds the process-wide trust manager and SSL socket factory and caches them in static fields.
 * getSSLSocketFactory returns the cached factory if one is present. Otherwise it gets the trust
 * manager through getCustomTrustManager, which caches the result of createCustomTrustManager, and
 * wraps it with SslSocketFactoryImpl. Because the cached factory is checked first, a trust manager
 * replaced with setCustomTrustManager takes effect only after the factory is cleared with
 * setSSLSocketFactory(null). The server verification flag is kept by SslCertManager and read when
 * a trust manager is created.
 */
package com.mobile.emm.ssl.sdk.core;

import android.content.Context;

import com.mobile.emm.ssl.sdk.cert.SslCertManager;

import com.mobile.emm.ssl.sdk.log.Log;
import com.mobile.emm.ssl.sdk.model.SslSocketFactoryImpl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The core factory that caches the SSL socket factory and the trust manager. For example, in the
 * application, call {@link #getSSLSocketFactory(Context)} to initialize all the certificates and the
 * trust manager; later calls return the cached instance.
 */
public class SslCoreFactory {
    private static final String TAG = "SslCoreFactory";

    /**
     * Both caches start as null and are filled lazily; null means the object is built on the next
     * request.
     */
    static SSLSocketFactory sSSLSocketFactory;
    static X509TrustManager sCustomTrustManager;

    /**
     * Enables or disables the server certificate verification
     */
    public static void setServerCertVerifyEnabled(boolean isEnabled) {
        SslCertManager.setServerCertVerifyEnabled(isEnabled);
    }

    public static boolean isServerCertVerifyEnabled() {
        return SslCertManager.isServerCertVerifyEnabled();
    }

    /**
     * Passing null clears the cache, so the next getSSLSocketFactory call rebuilds the factory
     * from the current trust manager.
     */
    public static void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        SslCoreFactory.sSSLSocketFactory = sslSocketFactory;
    }

    /**
     * check whether the SSLSocketFactory is null, return the value if sslSocketFactory is valid
     * otherwise try to getCustomTrustManager() and get new sslSocketFactory
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        if (context == null) {
            Log.e(TAG, "getSSLSocketFactory: context is null");
            throw new NullPointerException("context is null");
        }
        SSLSocketFactory sslSocketFactory = sSSLSocketFactory;
        if (sslSocketFactory != null) {
            return sslSocketFactory;
        } // end of if
        X509TrustManager trustManager = getCustomTrustManager(context);
        if (trustManager != null) {
            try {
                // Only a successful build is cached. If SslSocketFactoryImpl throws, the error is
                // logged, the platform default factory is returned without caching, and the next
                // call tries again.
                sslSocketFactory = SslSocketFactoryImpl.get(trustManager);
                sSSLSocketFactory = sslSocketFactory;// refresh the ssl socket factory
                return sSSLSocketFactory;
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "getSSLSocketFactory NoSuchAlgorithmException: " + e, e);
            } catch (KeyManagementException e) {
                Log.e(TAG, "getSSLSocketFactory KeyManagementException: " + e, e);
            } catch (Throwable e) {
                Log.e(TAG, "getSSLSocketFactory failed: " + e, e);
            } // end of try-catch
        }
        else {
            // A null trust manager means createCustomTrustManager failed. This path throws instead
            // of falling back to the default factory.
            Log.e(TAG, "getSSLSocketFactory: trust manager is null");
            throw new NullPointerException("trust manager is null");
        }
        Log.w(TAG, "getSSLSocketFactory: use default SSLSocketFactory");
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Creates the trust manager from the asset cert files and the cert strings,
     * returns null if the creation failed
     */
    public static X509TrustManager createCustomTrustManager(Context context) {
        if (context == null) {
            Log.e(TAG, "createCustomTrustManager: context is null");
            throw new NullPointerException("context == null");
        }
        X509TrustManager tempManager = null;
        try {
            // Collects the verify flag, the asset certificate file names and the certificate
            // strings from SslCertManager and passes them to SslCoreTrustManager. Any Throwable
            // along the way is logged and turned into a null return rather than an exception.
            boolean isServerCertVerifyEnabled = isServerCertVerifyEnabled();
            List<String> defaultAssetCertList = SslCertManager.getAssetSslCertFileList(context);
            List<String> sslCertStrList = SslCertManager.getSslCertStrList(context);
            tempManager = new SslCoreTrustManager(context, defaultAssetCertList, sslCertStrList,
                    isServerCertVerifyEnabled);
        } catch (Throwable e) {
            Log.e(TAG, "createCustomTrustManager failed: " + e, e);
            Log.e(TAG, "createCustomTrustManager: Failed, return null");
        } // end of try-catch
        return tempManager;
    }

    /**
     * Returns the cached trust manager if it has been initialized, otherwise creates a new one
     */
    public static X509TrustManager getCustomTrustManager(Context context) {
        X509TrustManager trustManager = sCustomTrustManager;
        if (trustManager != null) {
            return trustManager;
        }
        // A null result is stored too, but since null counts as not cached, the next call retries
        // creation.
        sCustomTrustManager = createCustomTrustManager(context);
        return sCustomTrustManager;
    }

    /**
     * sCustomTrustManager is mainly used to refresh the trust manager to be effective when there is
     * a new ssl cert
     */
    public static void setCustomTrustManager(X509TrustManager customTrustManager) {
        SslCoreFactory.sCustomTrustManager = customTrustManager;
    }
}
