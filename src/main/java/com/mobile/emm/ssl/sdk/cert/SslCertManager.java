/*
 * Holds the process-wide SSL setup as static state: a socket factory, an X509 trust manager and a
 * hostname verifier, each built on first request and then cached until reset. Each getter asks the
 * registered SslCertCallback first; only the trust manager has a fallback, built by SslCertUtils
 * from asset certificate file names and certificate strings merged from the callback and
 * PrefCertManager. The socket factory is made from that trust manager, and the fallback path reads
 * the static context, so init should run before any getter. The two synchronized lists are a
 * separate store of certificate names and strings that callers can add to and remove from.
 */
package com.mobile.emm.ssl.sdk.cert;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.core.CertVerifyCallback;
import com.mobile.emm.ssl.sdk.core.PrefCertManager;
import com.mobile.emm.ssl.sdk.core.SslCertCallback;
import com.mobile.emm.ssl.sdk.log.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SslCertManager {
    private static final String TAG = "SslCertManager";

    /**
     * Set only by init; the fallback trust manager and the socket factory read it, and
     * getSSLSocketFactory(Context) throws when it is still null.
     */
    private static Context sContext;

    private static SslCertCallback sSslCertCallback;

    /**
     * Wrapped with Collections.synchronizedList, so single add or remove calls are atomic, but a
     * caller iterating the list returned by the getter must synchronize on it.
     */
    private static final List<String> CUSTOM_ASSET_CERT_FILES =

            Collections.synchronizedList(new ArrayList<String>());

    private static final List<String> CUSTOM_CERT_STR_LIST =

            Collections.synchronizedList(new ArrayList<String>());

    /**
     * Defaults to true and is read only when no CertVerifyCallback is registered.
     */
    private static boolean sServerCertVerifyEnabled = true;

    /**
     * Package-private caches; null means "not built yet", and the lazy getters below rebuild any
     * field left null.
     */
    static SSLSocketFactory sSSLSocketFactory = null;
    static X509TrustManager sCustomTrustManager = null;
    static HostnameVerifier sHostnameVerifier = null;
    static CertVerifyCallback sCertVerifyCallback;

    /**
     * Calls reset so objects cached from an earlier callback or context are not reused with the
     * new ones.
     */
    public static void init(Context context, SslCertCallback sslCertCallback) {
        sContext = context;
        sSslCertCallback = sslCertCallback;
        reset();
    }

    /**
     * Does not reset, so objects already cached from the previous callback stay in use until reset
     * or init runs.
     */
    public static void setCallback(SslCertCallback sslCertCallback) {
        sSslCertCallback = sslCertCallback;
    }

    public static void setCertVerifyCallback(
            CertVerifyCallback certVerifyCallback) {
        sCertVerifyCallback = certVerifyCallback;
    }

    public static CertVerifyCallback getCertVerifyCallback() {
        return sCertVerifyCallback;
    }

    public static void reset() {
        sSSLSocketFactory = null;
        sCustomTrustManager = null;
        sHostnameVerifier = null;
    }

    /**
     * The context argument is only null-checked; the trust manager comes from
     * getCustomTrustManager, which uses the static context. If building the factory throws
     * NoSuchAlgorithmException or KeyManagementException, the error is logged and the platform
     * default factory is returned instead.
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        if (context == null) {
            final String errMsg = "context is null";
            Log.e(TAG, "getSSLSocketFactory: " + errMsg + ", please init at first");
            throw new NullPointerException(errMsg);
        }
        X509TrustManager tm = getCustomTrustManager();
        if (tm != null) {
            try {
                return SslCertUtils.createSSLSocketFactory(tm);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "getSSLSocketFactory NoSuchAlgorithmException: " + e, e);
            } catch (KeyManagementException e) {
                Log.e(TAG, "getSSLSocketFactory KeyManagementException: " + e, e);
            }
        } else {
            String errMsg = "trust manager is null";
            Log.e(TAG, "getSSLSocketFactory: " + errMsg);
            throw new NullPointerException(errMsg);
        }
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Lookup order is callback first, then a factory built from the custom trust manager. A null
     * from the callback falls through to that path. The result is cached, so later changes to the
     * certificate lists take effect only after reset.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        if (sSSLSocketFactory == null) {
            SSLSocketFactory factory = null;
            if (sSslCertCallback != null) {
                factory = sSslCertCallback.getSSLSocketFactory();
                Log.i(TAG, "getSSLSocketFactory: sSslCertCallback factory=" + factory);
            }
            if (factory == null) {
                factory = getSSLSocketFactory(sContext);
                Log.i(TAG, "getSSLSocketFactory: Got factory=" + factory);
            }
            if (factory == null) {
                String errStr = "Custom SSLSocketFactory is null, please return it from sSslCertCallback";
                Log.e(TAG, "getSSLSocketFactory: " + errStr);
                throw new IllegalArgumentException(errStr);
            }
            sSSLSocketFactory = factory;
        }
        return sSSLSocketFactory;
    }

    /**
     * A null from the callback makes this build a trust manager from the merged asset files and
     * certificate strings. Load errors are swallowed there and turn into a null, which is reported
     * here as IllegalArgumentException, so callers see one exception type for both cases.
     */
    public static X509TrustManager getCustomTrustManager() {
        if (sCustomTrustManager == null) {
            X509TrustManager tm = null;
            if (sSslCertCallback != null) {
                tm = sSslCertCallback.getCustomTrustManager();
            }
            if (tm == null) {
                Log.w(TAG, "get local TrustManager without exc");
                tm = getLocalTrustManagerWithoutExc(sContext);
            }

            if (tm == null) {
                String errStr = "Custom X509TrustManager is null, please return it from your sSslCertCallback";
                Log.e(TAG, "getCustomTrustManager: " + errStr);
                throw new IllegalArgumentException(errStr);
            }
            sCustomTrustManager = tm;
        }
        return sCustomTrustManager;
    }

    /**
     * Unlike the trust manager there is no local fallback, so a callback that returns a verifier
     * must be registered or every call throws.
     */
    public static HostnameVerifier getHostnameVerifier() {
        if (sHostnameVerifier == null) {
            HostnameVerifier verifier = null;
            if (sSslCertCallback != null) {
                verifier = sSslCertCallback.getHostnameVerifier();
            }
            if (verifier == null) {
                String errStr = "Custom HostnameVerifier is null, please return it from your sSslCertCallback";
                Log.e(TAG, "getHostnameVerifier: " + errStr);
                throw new IllegalArgumentException(errStr);
            }
            sHostnameVerifier = verifier;
        }
        return sHostnameVerifier;
    }

    /**
     * Callback defaults come first, then the preference entries, and duplicates are kept: defaults
     * [a.crt] plus prefs [b.crt, a.crt] give [a.crt, b.crt, a.crt]. A new list is returned on each
     * call, so editing it changes no stored state.
     */
    public static List<String> getAssetSslCertFileList(Context context) {
        final List<String> fileList = new ArrayList<>();
        final List<String> certList1 = getDefaultAssetCertList();
        if (certList1 != null && !certList1.isEmpty()) {
            fileList.addAll(certList1);
        }
        final List<String> certList2 = PrefCertManager.getPrefAssetSslCertFileList(context);
        if (!certList2.isEmpty()) {
            fileList.addAll(certList2);
        }
        return fileList;
    }

    /**
     * Merges the same way as the file list, callback strings before preference strings, with a
     * null or empty part skipped.
     */
    public static List<String> getSslCertStrList(Context context) {
        final List<String> sslCertStrList = new ArrayList<>();
        final List<String> certList1 = getCustomSslCertStrList();
        if (certList1 != null && !certList1.isEmpty()) {
            sslCertStrList.addAll(certList1);
        }
        final List<String> certList2 = PrefCertManager.getPrefSslCertStrList(context);
        if (certList2 != null && !certList2.isEmpty()) {
            sslCertStrList.addAll(certList2);
        }
        return sslCertStrList;
    }

    /**
     * Returns null when no callback is set; the merge methods above check for that.
     */
    public static List<String> getDefaultAssetCertList() {
        if (sSslCertCallback != null) {
            return sSslCertCallback.getDefaultAssetCertList();
        }
        return null;
    }

    public static List<String> getCustomSslCertStrList() {
        if (sSslCertCallback != null) {
            return sSslCertCallback.getCustomSslCertStrList();
        }
        return null;
    }

    public static void setServerCertVerifyEnabled(boolean serverCertVerifyEnabled) {
        sServerCertVerifyEnabled = serverCertVerifyEnabled;
    }

    /**
     * A registered CertVerifyCallback overrides the stored flag entirely, so
     * setServerCertVerifyEnabled has no effect while one is set.
     */
    public static boolean isServerCertVerifyEnabled() {
        if (sCertVerifyCallback != null) {
            return sCertVerifyCallback.onCertVerifyEnabled();
        }
        return sServerCertVerifyEnabled;
    }

    /**
     * Catches every Exception, including runtime ones from the loaders, logs it and returns null
     * rather than propagating.
     */
    public static X509TrustManager getLocalTrustManagerWithoutExc(Context context) {
        try {
            return getLocalTrustManager(context);
        } catch (Exception e) {
            Log.e(TAG, "getLocalTrustManagerWithoutExc failed: " + e);
        }
        return null;
    }

    /**
     * Uses the merged lists from both sources, so any entry stored in preferences is trusted along
     * with the callback defaults.
     */
    public static X509TrustManager getLocalTrustManager(Context context)
            throws CertificateException,
            NoSuchAlgorithmException,
            KeyStoreException, IOException {
        final List<String> fileList = SslCertManager.getAssetSslCertFileList(context);
        final List<String> sslCertStrList = SslCertManager.getSslCertStrList(context);
        return getLocalTrustManager(context, fileList, sslCertStrList);
    }

    public static X509TrustManager getLocalTrustManager(Context context,
                                                        final Collection<String> certFileList,
                                                        final Collection<String> sslCertStrList)
            throws CertificateException,
            NoSuchAlgorithmException,
            KeyStoreException, IOException {
        return SslCertUtils.loadX509TrustManager(context, certFileList, sslCertStrList);
    }

    /**
     * Passes null for the asset file list, so only the given certificate strings feed
     * SslCertUtils.
     */
    public static X509TrustManager getLocalStrCertTrustManager(Context context,
                                                               final Collection<String> sslCertStrList)
            throws CertificateException,
            NoSuchAlgorithmException,
            KeyStoreException, IOException {
        return SslCertUtils.loadX509TrustManager(context, null, sslCertStrList);
    }

    /**
     * Passes null for the certificate strings, so only the named asset files feed SslCertUtils.
     */
    public static X509TrustManager getLocalAssertTrustManager(Context context,
                                                              final Collection<String> certFileList)
            throws CertificateException,
            NoSuchAlgorithmException,
            KeyStoreException, IOException {
        return SslCertUtils.loadX509TrustManager(context, certFileList, null);
    }

    /**
     * Returns the live synchronized list, not a copy, so changes made through it are seen by every
     * caller.
     */
    public static List<String> getCustomAssetCertFiles() {
        return CUSTOM_ASSET_CERT_FILES;
    }

    public static void addAssetCertFiles(List<String> certFiles) {
        if (certFiles != null) {
            CUSTOM_ASSET_CERT_FILES.addAll(certFiles);
        }
    }

    public static void addCustomAssetCertFile(String certFileName) {
        // Null or empty names are ignored. Adding the same name twice stores it twice, and remove
        // deletes only the first match.
        if (!TextUtils.isEmpty(certFileName)) CUSTOM_ASSET_CERT_FILES.add(certFileName);
    }

    public static void removeAssetCertFile(String certFileName) {
        if (!TextUtils.isEmpty(certFileName)) CUSTOM_ASSET_CERT_FILES.remove(certFileName);
    }

    public static List<String> getCustomCertStrList() {
        return CUSTOM_CERT_STR_LIST;
    }

    public static void addCertStrList(List<String> certStrList) {
        if (certStrList != null) {
            CUSTOM_CERT_STR_LIST.addAll(certStrList);
        }
    }

    public static void addCustomCertStr(String certStr) {
        // Null or empty strings are ignored, matching the file-name methods; duplicates are
        // allowed here too.
        if (!TextUtils.isEmpty(certStr)) {
            CUSTOM_CERT_STR_LIST.add(certStr);
        }
    }

    public static void removeCertStr(String certStr) {
        // List.remove(Object) matches by equals and drops only the first equal entry.
        if (!TextUtils.isEmpty(certStr)) {
            CUSTOM_CERT_STR_LIST.remove(certStr);
        }
    }
}
