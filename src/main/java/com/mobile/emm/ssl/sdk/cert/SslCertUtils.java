/*
 * Builds X.509 certificates from app assets or certificate text, stores them in a KeyStore, and
 * turns that store into an X509TrustManager, a TLS SSLSocketFactory or a list of accepted issuers.
 * Asset names or certificate strings, often parsed from JSON arrays by fromJsonStrList, pass
 * through generateCert into KeyStore entries via loadAssetFileCertList and loadCertStrList.
 * loadX509TrustManager then initialises a TrustManagerFactory from that store, and
 * getX509TrustManager picks its first X509TrustManager. The static flag sCustomCertDataRequired is
 * shared state: set it before calling loadX509TrustManager to choose whether loading zero
 * certificates throws or falls back to the reject-all server manager. The callback-driven managers
 * from createTrustManager leave every server and client decision to an SSLTrustCallback.
 */
package com.mobile.emm.ssl.sdk.cert;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.SSLTrustCallback;
import com.mobile.emm.ssl.sdk.log.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SslCertUtils {

    private static final String TAG = "SslCertUtils";

    /**
     * Read only by loadX509TrustManager when no certificate loaded. When true it throws
     * CertificateException; when false, the default, it returns the manager from
     * createNoneTrustManager. It is static, so a value set once applies to every later load in the
     * process.
     */
    private static boolean sCustomCertDataRequired;

    public static void setCustomCertDataRequired(boolean customCertDataRequired) {
        sCustomCertDataRequired = customCertDataRequired;
    }

    /**
     * Generate cert from inputStream.
     *
     * @param isCloseInputStream When you have read all the data or no longer need it, please close it.
     */
    public static X509Certificate generateCert(InputStream inputStream, boolean isCloseInputStream)
            throws CertificateException {
        // generateCertificate reads one certificate from the stream. The finally block runs after
        // parsing whether it succeeds or throws. It closes the stream only when isCloseInputStream
        // is true and the stream is non-null, and it swallows close errors so they never replace
        // the parse result or its exception.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
            return cert;
        } finally {
            if (isCloseInputStream && inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    public static X509Certificate generateCertFromAssetFile(Context context, String asset) {
        try {
            // The opened asset stream is handed to generateCert with close set to true, so no
            // stream is left open on any path.
            final X509Certificate cert = generateCert(context.getAssets().open(asset), true);
            return cert;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "generateCertFromAssetFile FileNotFoundException: " + e + ", filename=" + asset);
        } catch (CertificateException e) {
            Log.e(TAG, "generateCertFromAssetFile CertificateException: " + e + ", filename=" + asset, e);
        } catch (IOException e) {
            Log.e(TAG, "generateCertFromAssetFile IOException: " + e + ", filename=" + asset, e);
        }

        //return null not throw Exception;
        return null;
    }

    /**
     * @param certStr {@code certStr.getBytes()} as X509Certificate byte[]
     */
    public static X509Certificate generateCertFromStr(String certStr) {
        X509Certificate cert = null;

        // A null or empty string is logged and yields null without parsing.
        if (!TextUtils.isEmpty(certStr)) {
            try {
                // getBytes uses the platform default charset, which reproduces ASCII PEM text byte
                // for byte.
                InputStream certStream = new ByteArrayInputStream(certStr.getBytes());
                cert = generateCert(certStream, true);
            } catch (Exception e) {
                Log.e(TAG, "generateCertFromStr: " + e, e);
            }
            // return null not throw Exception
            return cert;
        } else {
            Log.w(TAG, "generateCertFromStr: certStr is empty");
            return null;
        }
    }

    /**
     * Load cert file from asset.
     *
     * @return true When the certificates loaded successfully.
     * @throws KeyStoreException
     */
    public static boolean loadAssetFileCert(Context context, KeyStore keyStore, String asset, String alias)
            throws KeyStoreException {
        // Bad input returns false rather than throwing. Only setCertificateEntry can raise
        // KeyStoreException here.
        if (keyStore == null) {
            Log.w(TAG, "loadAssetFileCert: keyStore is null");
            return false;
        }

        if (TextUtils.isEmpty(asset)) {
            Log.w(TAG, "loadAssetFileCert: filename is empty");
            return false;
        }

        // A missing alias falls back to the asset name; for example asset "ca.crt" with alias null
        // is stored under "ca.crt".
        if (TextUtils.isEmpty(alias)) {
            Log.w(TAG, "loadAssetFileCert: alias is empty, will use " + asset);
            alias = asset;
        }

        Log.w(TAG, "loadAssetFileCert: " + asset + ", alias=" + alias);
        X509Certificate cert = generateCertFromAssetFile(context, asset);
        if (cert != null) {
            Log.i(TAG, "loadAssetFileCert: generated cert:\n" + cert);
            // setCertificateEntry replaces any trusted-certificate entry already under this alias.
            keyStore.setCertificateEntry(alias, cert);
            return true;
        } else {
            Log.w(TAG, "loadAssetFileCert: The cert is null for filename: " + asset);
            return false;
        }
    }

    /**
     * Load cert file from asset.
     *
     * @return Loaded entry count
     * @throws KeyStoreException
     */
    public static int loadAssetFileCertList(Context context, KeyStore keyStore, Collection<String> assetCertList)
            throws KeyStoreException {

        if (keyStore == null) {
            Log.w(TAG, "loadAssetFileCertList: keyStore is null");
            return 0;
        }

        if (assetCertList == null) {
            Log.w(TAG, "loadAssetFileCertList: Invalid certFileList is null");
            return 0;
        } else if (assetCertList.isEmpty()) {
            Log.w(TAG, "loadAssetFileCertList: Invalid certFileList: " + assetCertList);
            return 0;
        }

        Log.w(TAG, "loadAssetFileCertList: size is " + assetCertList.size());
        int count = 0;
        // Each asset name is also its alias. With a List holding "a.crt" twice, both loads succeed
        // and 2 is returned, yet only one entry exists, so the count is successful loads, not
        // distinct entries. A KeyStoreException stops the loop and propagates.
        for (String asset : assetCertList) {
            if (loadAssetFileCert(context, keyStore, asset, asset)) {
                count++;
            }
        }

        return count;
    }

    /**
     * The same as LoadAssetFileCertList
     * Not throw Exception but log
     */
    public static int loadAssetFileCertListWithoutExc(Context context, KeyStore keyStore,
                                                      Collection<String> assetCertList) {
        // Any exception gives 0, even when some certificates were already stored in keyStore
        // before the failure.
        try {
            return loadAssetFileCertList(context, keyStore, assetCertList);
        } catch (Exception e) {
            Log.e(TAG, "loadAssetFileCertListWithoutExc failed: " + e, e);
        }
        return 0;
    }

    /**
     * KeyStore must not be null
     *
     * @return keyStore certificate entry count
     * @throws KeyStoreException
     */
    public static int loadCertStrList(KeyStore keyStore, Collection<String> certStrList)
            throws KeyStoreException {
        // keyStore is not checked, so a null store fails on the first successful certificate.
        if (certStrList == null) {
            Log.w(TAG, "loadCertStrList: certStrList is null");
            return 0;
        } else if (certStrList.isEmpty()) {
            Log.w(TAG, "loadCertStrList: certStrList is Empty");
            return 0;
        }

        int size = certStrList.size();
        // The array copy gives each string a stable position, and that position becomes its alias.
        String[] items = certStrList.toArray(new String[size]);

        int count = 0;
        for (int i = 0; i < size; i++) {
            String certStr = items[i];
            if (!TextUtils.isEmpty(certStr)) {
                X509Certificate cert = generateCertFromStr(certStr);
                if (cert != null) {
                    // Aliases are positions as text: "0", "1" and so on. Empty or unparseable
                    // items are skipped but still use up their index, so ["", certA, certB] stores
                    // entries "1" and "2" and returns 2.
                    keyStore.setCertificateEntry(String.valueOf(i), cert);
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * The same as loadCertStrList()
     * Not throw Exception but log
     */
    public static int loadCertStrListWithoutExc(KeyStore keyStore, Collection<String> certStrList) {
        // Any exception, including one thrown after some entries were stored, yields 0.
        try {
            return loadCertStrList(keyStore, certStrList);
        } catch (Exception e) {
            Log.e(TAG, "loadCertStrListWithoutExc: " + e, e);
        }
        return 0;
    }

    public static List<String> getCustomSslCertStrList(String customSslCertStrListJson) {
        // Both an empty argument and malformed JSON give null, while a valid "[]" gives an empty
        // list. Callers must therefore treat null and empty separately.
        if (TextUtils.isEmpty(customSslCertStrListJson)) {
            Log.w(TAG, "getCustomSslCertStrList: json is empty");
            return null;
        }

        try {
            // fromJsonStrList wraps JSONException in RuntimeException, which the catch below turns
            // into a logged null.
            return fromJsonStrList(customSslCertStrListJson);
        } catch (Exception e) {
            Log.e(TAG, "getCustomSslCertStrList: " + e, e);
        }

        return null;
    }

    public static List<String> getCustomAssetSslCertFileList(String assetCertFileJson) {
        if (TextUtils.isEmpty(assetCertFileJson)) {
            Log.w(TAG, "getCustomAssetSslCertFileList: json is empty");
            return null;
        }

        try {
            return fromJsonStrList(assetCertFileJson);
        } catch (Exception e) {
            Log.e(TAG, "getCustomAssetSslCertFileList: " + e, e);
        }

        return null;
    }

    /**
     * Accepts only a JSON array text; anything else throws RuntimeException wrapping the
     * JSONException.
     */
    public static List<String> fromJsonStrList(String json) {
        List<String> strList = new ArrayList<>();

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                // opt returns null only when the index is out of range. JSON null elements are
                // dropped, so [null, "x"] gives ["x"].
                Object obj = jsonArray.opt(i);
                if (obj != null && obj != JSONObject.NULL) {
                    // Non-string elements are kept as their text: 5 becomes "5" and a nested
                    // object becomes its JSON text.
                    String str = obj.toString();
                    strList.add(str);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return strList;
    }

    /**
     * Does the reverse of fromJsonStrList. A null list throws NullPointerException from the loop.
     */
    public static String toJsonStr(List<String> strList) {
        JSONArray jsonArray = new JSONArray();
        for (String json : strList) {
            try {
                // Strings that parse as JSON objects are stored as objects and all others as plain
                // strings. For example ["{\"a\":1}", "abc"] becomes [{"a":1},"abc"], which
                // fromJsonStrList turns back into object text and "abc".
                jsonArray.put(new JSONObject(json));
            } catch (JSONException e) {
                jsonArray.put(json);
            }
        }

        return jsonArray.toString();
    }

    /**
     * create a X509TrustManager which will trust certificates that are trusted by the given SSLTrustCallback.
     *
     * @param trustCallback provider your checkClientTrusted and checkServerTrusted result.
     */
    //return null when Exception
    public static X509TrustManager createTrustManager(final SSLTrustCallback trustCallback) {
        X509TrustManager trustManager = null;

        try {
            trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The client check passes silently when the callback is null or returns false;
                    // true only changes the log line. A CertificateException thrown by the
                    // callback propagates and rejects the client.
                    if (trustCallback == null || !trustCallback.onClientTrusted(chain, authType)) {
                        // trust client cert by default
                        Log.i(TAG, "checkClientTrusted: Trust any client cert");
                    } else {
                        Log.i(TAG, "checkClientTrusted: handled by " + trustCallback);
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The server check succeeds only when the callback returns true. A null
                    // callback or a false result throws CertificateException, which fails the
                    // handshake. Exceptions from the callback propagate unchanged.
                    if (trustCallback == null || !trustCallback.onServerTrusted(chain, authType)) {
                        // not trust the default server cert
                        Log.i(TAG, "checkServerTrusted: " + "Server cert verify failed, please pass callback in your app");
                        throw new CertificateException("Server cert verify failed, please pass callback in your app");
                    } else {
                        Log.i(TAG, "checkServerTrusted: handled by " + trustCallback);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Delegates to the callback; without one, an empty array means no issuer is
                    // advertised.
                    if (trustCallback != null) {
                        return trustCallback.getAcceptedIssuers();
                    } else {
                        //accept nothing
                        Log.i(TAG, "getAcceptedIssuers: default return empty array.");
                        return new X509Certificate[0];
                    }
                }
            };
        } catch (Exception e) {
            Log.e(TAG, "createTrustManager failed: " + e);
        }

        return trustManager;
    }

    public static X509TrustManager createNoneTrustManager() {
        // onServerTrusted always throws, so every server chain is rejected. Any non-null client
        // chain is accepted.
        final SSLTrustCallback trustCallback = new SSLTrustCallback() {
            @Override
            public boolean onServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                //not trust the default server cert, You have to pass SSLTrustCallBack to trust invalid cert.
                Log.i(TAG, "onServerTrusted: Not trust default");
                throw new CertificateException("Not trust default");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public boolean onClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                //trust client cert by default
                return chain != null;
            }
        };

        return createTrustManager(trustCallback);
    }

    public static X509TrustManager createAllTrustManager() {
        // Any non-null server chain is accepted without examining its certificates. A null chain
        // returns false, so checkServerTrusted throws.
        final SSLTrustCallback trustCallback = new SSLTrustCallback() {
            @Override
            public boolean onServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null) {
                    Log.w(TAG, "onServerTrusted: chain == null");
                    return false;
                }
                Log.d(TAG, "onServerTrusted: trust all default" + Arrays.toString(chain) + ", authType=" + authType);
                return true;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public boolean onClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                return chain != null;
            }
        };

        return createTrustManager(trustCallback);
    }

    /**
     * create a SSLSocketFactory containing an X509TrustManager which do none trusting SSL Certificate by default.
     *
     * @return SSL SocketFactory for Certificate which will trust nothing, or null when creation failed.
     */
    public static SSLSocketFactory createNoneTrustSocketFactory() {
        // Returns null after logging if the TLS context cannot be built.
        SSLSocketFactory sslSocketFactory = null;

        try {
            X509TrustManager noneTrustManager = createNoneTrustManager();
            sslSocketFactory = createSSLSocketFactory(noneTrustManager);
        } catch (Exception e) {
            Log.e(TAG, "createNoneTrustSSLSocketFactory failed: " + e);
        }

        return sslSocketFactory;
    }

    public static SSLSocketFactory createAllTrustSocketFactory() {
        SSLSocketFactory allTrustSocketFactory = null;
        try {
            X509TrustManager allTrustManager = createAllTrustManager();
            allTrustSocketFactory = createSSLSocketFactory(allTrustManager);
        } catch (Exception e) {
            Log.e(TAG, "createAllTrustSSLSocketFactory failed: " + e);
        }

        return allTrustSocketFactory;
    }

    public static SSLSocketFactory createSSLSocketFactory(X509TrustManager trustManager)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLSocketFactory sslSocketFactory;
        // The context is initialised with null key managers, so no client certificate is offered,
        // and only the given trust manager is used, with a fresh SecureRandom. Unlike the two
        // wrappers above, this method lets its exceptions propagate.
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        sslSocketFactory = sslcontext.getSocketFactory();
        return sslSocketFactory;
    }

    /**
     * The three wrappers turn every Throwable into RuntimeException. That includes the
     * CertificateException for zero loaded certificates when sCustomCertDataRequired is true. Set
     * and List callers share loadX509TrustManager through its Collection parameters.
     */
    public static X509TrustManager loadAssertCertSetTrustManager(Context context, Set<String> assetCertList) {
        try {
            return loadX509TrustManager(context, assetCertList, null);
        } catch (Throwable e) {
            Log.e(TAG, "loadAssertCertSetTrustManager failed:" + e);
            throw new RuntimeException(e);
        }
    }

    public static X509TrustManager loadAssertCertTrustManager(Context context, List<String> assetCertList) {
        try {
            return loadX509TrustManager(context, assetCertList, null);
        } catch (Throwable e) {
            Log.e(TAG, "loadAssertCertTrustManager failed:" + e);
            throw new RuntimeException(e);
        }
    }

    public static X509TrustManager loadCertStrTrustManager(Context context, List<String> certStrList) {
        try {
            return loadX509TrustManager(context, null, certStrList);
        } catch (Throwable e) {
            Log.e(TAG, "loadCertStrTrustManager failed:" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Load cert from context assets or SSl cert string.
     * <p>
     * Called by {@link #loadAssertCertSetTrustManager(Context, Set)},{@link #loadAssertCertTrustManager(Context, List)}
     * and {@link #loadCertStrTrustManager(Context, List)}.
     *
     * @param context       ctx
     * @param assetCertList can be null.
     * @param certStrList   can be null.
     * @throws CertificateException     If no cert was loaded and custom cert data is required
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     */
    public static X509TrustManager loadX509TrustManager(Context context, Collection<String> assetCertList,
                                                        Collection<String> certStrList)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // context is checked even when only certificate strings are given.
        if (context == null) {
            Log.e(TAG, "loadX509TrustManager: context == null");
            throw new NullPointerException("context == null");
        }

        // At least one source must be non-null. Two empty but non-null collections pass here and
        // end in the zero-count branch below.
        if (assetCertList == null && certStrList == null) {
            Log.e(TAG, "loadX509TrustManager: assetCertList == null && certStrList == null");
            throw new NullPointerException("assetCertList == null && certStrList == null");
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // load(null) initialises an empty store of the default type. A KeyStore must be loaded
        // before setCertificateEntry, which otherwise throws KeyStoreException.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null);

        // Counts from both sources add up. For example, two asset names with one missing plus one
        // valid string give 1 + 1 = 2, and a trust manager is built.
        int loadedCount = 0;
        //Method 1: Load asset cert list. Support set and list
        if (assetCertList != null && !assetCertList.isEmpty()) {
            int size = assetCertList.size();
            Log.i(TAG, "loadX509TrustManager: assetCertList size is " + size);
            int certCount = loadAssetFileCertListWithoutExc(context, keyStore, assetCertList);
            Log.i(TAG, "loadX509TrustManager: loaded asset cert count " + certCount);
            loadedCount += certCount;
        } else {
            Log.w(TAG, "loadX509TrustManager: Invalid assetCertList " + assetCertList);
        }

        //Method 2: Load strings list of cert string, each cert handled by SslCertUtils.generateCertFromStr()
        //for multi cert Str
        if (certStrList != null && !certStrList.isEmpty()) {
            int size = certStrList.size();
            Log.i(TAG, "loadX509TrustManager: certStrList size is " + size);
            int certCount = loadCertStrListWithoutExc(keyStore, certStrList);
            Log.i(TAG, "loadX509TrustManager: loaded cert str count " + certCount);
            loadedCount += certCount;
        } else {
            Log.w(TAG, "loadX509TrustManager: Invalid certStrList " + certStrList);
        }

        //check loaded cert count, throw Exception for empty,from user input
        if (loadedCount <= 0) {
            final String errorHint = "Invalid loaded cert count " + loadedCount + ". Please add your ssl cert if needed";
            //no cert data
            Log.e(TAG, "loadX509TrustManager: " + errorHint);

            // Whether zero certificates is an error depends on the flag set by
            // setCustomCertDataRequired.
            if (sCustomCertDataRequired) {
                final CertificateException e = new CertificateException(errorHint);
                Log.e(TAG, "loadX509TrustManager: throw " + e);
                throw e;
            }

            //return none trust manager
            X509TrustManager noneTrustManager = createNoneTrustManager();
            Log.i(TAG, "loadX509TrustManager: return None Trust Manager=" + noneTrustManager);
            return noneTrustManager;
        }

        Log.i(TAG, "loadX509TrustManager: init factory and get X509TrustManager for loaded cert entry count is " + loadedCount);
        // The factory trusts only the certificates loaded into this store, not the platform CAs.
        // getX509TrustManager returns null if the factory yields no X509TrustManager.
        trustManagerFactory.init(keyStore);
        return getX509TrustManager(trustManagerFactory);
    }

    public static X509TrustManager getX509TrustManager(TrustManagerFactory trustManagerFactory) {
        // Returns the first X509TrustManager in the factory's order, or null if there is none. The
        // factory must already be initialised.
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }

        return null;
    }

    /**
     * get System Default X509TrustManager system ca, user ca and so on
     *
     * @return system CA certs TrustManager
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public static X509TrustManager getSystemDefaultManager()
            throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory
                = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // use keyStore default, which will include all system level cert and verify logic
        trustManagerFactory.init((KeyStore) null);

        return getX509TrustManager(trustManagerFactory);
    }

    /**
     * Appends the manager's accepted issuers to list and returns how many were added; a null or
     * empty issuer array adds nothing and returns 0. Neither argument is null-checked here;
     * getAcceptedIssuersList guards the manager.
     */
    public static int addToAccepted(ArrayList<X509Certificate> list, X509TrustManager x509TrustManager) {
        X509Certificate[] trustAcceptedIssuers = x509TrustManager.getAcceptedIssuers();
        if (trustAcceptedIssuers == null || trustAcceptedIssuers.length == 0) {
            Log.w(TAG, "addToAccepted: trustAcceptedIssuers is null from " + x509TrustManager);
            return 0;
        }

        int count = 0;
        for (X509Certificate acceptedIssuer : trustAcceptedIssuers) {
            list.add(acceptedIssuer);
            count++;
        }

        Log.i(TAG, "addToAccepted: count=" + count);
        return count;
    }

    public static ArrayList<X509Certificate> getAcceptedIssuersList(X509TrustManager x509TrustManager) {
        // A null manager gives null, while a manager with no issuers gives an empty list.
        if (x509TrustManager == null) {
            Log.w(TAG, "getAcceptedIssuersList: trustManager == null");
            return null;
        }

        ArrayList<X509Certificate> acceptedIssuersList = new ArrayList<>();
        addToAccepted(acceptedIssuersList, x509TrustManager);
        return acceptedIssuersList;
    }

    public static X509Certificate[] getAcceptedIssuers(X509TrustManager x509TrustManager) {
        List<X509Certificate> certList = getAcceptedIssuersList(x509TrustManager);
        if (certList == null) {
            Log.w(TAG, "getAcceptedIssuers: acceptedIssuersList is null");
            return null;
        }

        X509Certificate[] x509Certificates = new X509Certificate[certList.size()];
        // toArray fills the presized array and returns it. A null list from above is passed on as
        // null, not as an empty array.
        X509Certificate[] array = certList.toArray(x509Certificates);
        return array;
    }

    public static void printCertInfoLog(X509Certificate[] chain) {
        // A null chain is logged and skipped. Otherwise the output records device make, model, SDK
        // level and current time, then each certificate's full text, to help diagnose
        // validity-period and platform-dependent failures.
        if (chain == null) {
            Log.w(TAG, "printCertInfoLog: ### certificates is null");
            return;
        }
        Log.w(TAG, "printCertInfoLog: ======================================");
        Log.w(TAG, "printCertInfoLog: MANUFACTURER:" + Build.MANUFACTURER);
        Log.w(TAG, "printCertInfoLog: MODEL:" + Build.MODEL);
        Log.w(TAG, "printCertInfoLog: SDK_INT:" + Build.VERSION.SDK_INT);

        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis);
        Log.w(TAG, "Current Time Millis" + currentTimeMillis + ", Date:" + date.toLocaleString());

        Log.w(TAG, "certificates length: " + chain.length);
        for (X509Certificate c : chain) {
            Log.w(TAG, "certificate:\n" + c);
        }
        Log.w(TAG, "printCertInfoLog: ======================================");
    }
}
