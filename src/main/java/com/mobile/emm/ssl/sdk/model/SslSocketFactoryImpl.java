/*
 * Process-wide SSL socket factory built on SslSocketFactoryBase and held as a lazily created
 * singleton in the Holder class. Each get method returns that same instance after calling init on
 * it with a trust manager. That trust manager is either the one passed in or an
 * SslCoreTrustManager built from the Context and SslCoreFactory's server-certificate-verification
 * flag. sInit records that getInstance has run, so getRequestHostName can answer without creating
 * the singleton.
 */
package com.mobile.emm.ssl.sdk.model;

import android.content.Context;

import com.mobile.emm.ssl.sdk.core.SslCoreFactory;
import com.mobile.emm.ssl.sdk.core.SslCoreTrustManager;
import com.mobile.emm.ssl.sdk.core.SslSocketFactoryBase;
import com.mobile.emm.ssl.sdk.log.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.X509TrustManager;

public class SslSocketFactoryImpl extends SslSocketFactoryBase {
    /**
     * Set by every getInstance call and never cleared.
     */
    static boolean sInit;

    public static SslSocketFactoryImpl getInstance() {
        sInit = true;
        return Holder.INSTANCE;
    }

    public static SslSocketFactoryImpl get(X509TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException {
        SslSocketFactoryImpl factory = getInstance();
        factory.init(trustManager);

        return factory;
    }

    /**
     * Builds a new trust manager on each call, so the shared instance is initialised again with it
     * each time.
     */
    public static SslSocketFactoryImpl get(Context context) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, IOException{
        boolean serverCertVerifyEnabled = SslCoreFactory.isServerCertVerifyEnabled();

        return get(new SslCoreTrustManager(context, serverCertVerifyEnabled));
    }

    /**
     * Returns "" until getInstance has been called at least once; after that it returns the host
     * name reported by the base class's getHostName.
     */
    public static String getRequestHostName() {
        if (!sInit) {
            return "";
        }
        return getInstance().getHostName();
    }

    /**
     * Private, so the Holder field is the only place an instance is created. The identity hash in
     * the log lets separate runs tell instances apart.
     */
    private SslSocketFactoryImpl() {
        Log.d("SslSocketFactoryBase", "SslSocketFactoryImpl: identityHashCode=" + System.identityHashCode(this));
    }

    @Override
    public Socket createSocket() throws IOException {
        return super.createSocket();
    }


    /**
     * Logs the host and port before delegating to the base class.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Log.d("SslSocketFactoryBase", "createSocket hostname: host=" + host + ", port=" + port);
        return super.createSocket(s, host, port, autoClose);
    }

    /********************************
     *
     * Holder
     *
     ********************************/
    private static class Holder {
        /**
         * The instance is created when Holder is first accessed, and the JVM's class
         * initialization makes that happen exactly once even across threads.
         */
        private static SslSocketFactoryImpl INSTANCE = new SslSocketFactoryImpl();
    }

}
