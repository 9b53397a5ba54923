/*
 * Keeps a process-wide set of trusted server certificate SHA-1 thumbprints and answers whether a
 * presented certificate chain has at least one certificate whose thumbprint is in that set. The
 * set is filled either directly with thumbprint strings or by reading certificate files from the
 * app's assets and hashing them through HttpsCertUtils. Asset file names come from a built-in name
 * set plus a custom list, which is supplied by a registered CustomServerCertCallback or, failing
 * that, by a semicolon-separated config string. The bulk init paths clear the set before loading,
 * so they replace earlier entries rather than adding to them.
 */
package com.mobile.emm.ssl.sdk.cert;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.log.Log;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertDigestManager {

    private static final String TAG = "CertDigestManager";

    // Server 证书 SHA1 字符串集合
    private static final Set<String> SERVER_CERT_SHA1_THUMBPRINT_SET = Collections.synchronizedSet(new HashSet<String>());

    // Assets目录 Server 证书文件名称集合，用于从 Assets 目录读取证书
    private static final Set<String> ASSET_SERVER_CERT_FILE_SET = Collections.synchronizedSet(new HashSet<String>());

    /**
     * When true, the check logs every computed thumbprint and, on a miss, dumps the presented
     * certs and the whole trusted set.
     */
    private static boolean DEBUG = false;

    public static boolean checkLocalServerCertTrusted(final X509Certificate... localServerCerts) {
        return checkLocalCertSha1Thumbprint(localServerCerts);
    }

    public static boolean checkLocalServerCertTrusted(List<X509Certificate> serverCerts) {
        // A null list throws a NullPointerException here; an empty list becomes an empty array,
        // which the varargs check rejects with IllegalArgumentException.
        return checkLocalCertSha1Thumbprint(serverCerts.toArray(new X509Certificate[serverCerts.size()]));
    }

    public static boolean isLocalCertThumbprint(X509Certificate... localServerCerts) {
        return isLocalCertSha1Thumbprint(localServerCerts);
    }

    public static boolean isLocalCertSha1Thumbprint(final X509Certificate... certs) {
        return checkLocalCertSha1Thumbprint(certs);
    }

    /**
     * 检查证书的 SHA1 签名是否在本地证书的 SHA1 签名集合中。
     */
    public static boolean checkLocalCertSha1Thumbprint(final X509Certificate... localServerCerts) {
        // Missing input throws instead of returning false, so callers must pass at least one
        // certificate.
        if (localServerCerts == null || localServerCerts.length == 0) {
            Log.e(TAG, "checkLocalCertSha1Thumbprint: " + localServerCerts);
            throw new IllegalArgumentException("Invalid certs " + localServerCerts);
        }
        boolean match = false;
        // One match anywhere in the chain is enough: for a chain of leaf, intermediate and root
        // where only the root's thumbprint is registered, the loop returns true on its third pass.
        for (X509Certificate cert : localServerCerts) {
            String certSha1 = HttpsCertUtils.getCertSHA1Thumbprint(cert);

            if (DEBUG) {
                Log.w(TAG, "checkLocalCertSha1Thumbprint: cert sha1=" + certSha1);
            }

            // Each pass overwrites match, so the result reflects only the last certificate
            // checked, and the break keeps it true at the first hit.
            match = isLocalCertSha1Thumbprint(certSha1);
            if (match) {
                Log.i(TAG, "checkLocalCertSha1Thumbprint: Exists local cert thumbprint");
                break;
            }
        }

        if (!match && DEBUG) {
            Log.w(TAG, "checkLocalCertSha1Thumbprint: Not exists local cert thumbprint.");
            Log.w(TAG, "checkLocalCertSha1Thumbprint: certs=" + Arrays.toString(localServerCerts));
            Log.w(TAG, "checkLocalCertSha1Thumbprint: LOCAL_CERT_SHA1_THUMBPRINT_SET=" + SERVER_CERT_SHA1_THUMBPRINT_SET);
        }

        return match;
    }

    public static boolean isLocalCertSha1Thumbprint(String cert) {
        return containsCertSha1Thumbprint(cert);
    }

    public static boolean containsCertSha1Thumbprint(String sha1Thumbprint) {
        // Null or empty thumbprints never match, even if an empty string was added to the set.
        if (TextUtils.isEmpty(sha1Thumbprint)) {
            return false;
        }
        return SERVER_CERT_SHA1_THUMBPRINT_SET.contains(sha1Thumbprint);
    }

    public static void addServerCertSha1Thumbprint(String... sha1Thumbprint) {
        if (sha1Thumbprint == null || sha1Thumbprint.length == 0) {
            Log.w(TAG, "addServerCertSha1Thumbprint: Invalid " + Arrays.toString(sha1Thumbprint));
            return;
        }
        addServerCertSha1Thumbprints(Arrays.asList(sha1Thumbprint));
    }

    public static void addServerCertSha1Thumbprints(Collection<String> sha1Thumbprints) {
        if (sha1Thumbprints == null || sha1Thumbprints.isEmpty()) {
            Log.w(TAG, "addServerCertSha1Thumbprints: Invalid sha1Thumbprints= " + sha1Thumbprints);
            return;
        }
        // Set semantics drop duplicates, so adding the same thumbprint twice keeps one entry and
        // one removal clears it.
        SERVER_CERT_SHA1_THUMBPRINT_SET.addAll(sha1Thumbprints);
    }

    public static void removeLocalCertSha1Thumbprint(String sha1Thumbprint) {
        if (TextUtils.isEmpty(sha1Thumbprint)) {
            return;
        }
        SERVER_CERT_SHA1_THUMBPRINT_SET.remove(sha1Thumbprint);
    }

    public static void clearLocalCertSha1Thumbprints() {
        Log.w(TAG, "clearLocalCertSha1Thumbprints");
        SERVER_CERT_SHA1_THUMBPRINT_SET.clear();
    }

    /**
     * 加载 Assets 目录证书文件，并获取其 SHA1 签名。
     */
    public static String loadAssertFileCertThrumbprint(Context context, String fileName) {
        Log.w(TAG, "loadAssertFileCertThrumbprint: filename=" + fileName);
        // An empty or null result is not added but is still returned, so callers can tell that the
        // file yielded no thumbprint.
        String certSha1 = HttpsCertUtils.getAssertFileCertSHA1(context, fileName);

        if (!TextUtils.isEmpty(certSha1)) {
            Log.w(TAG, "loadAssertFileCertThrumbprint: add cert sha1=" + certSha1);
            addServerCertSha1Thumbprint(certSha1);
        } else {
            Log.w(TAG, "loadAssertFileCertThrumbprint: Failed to get cert Sha1.");
        }
        return certSha1;
    }

    public static void init(Context context) {
        // Throwable is caught so that a failing asset read or callback never escapes init;
        // failures only appear in the log.
        try {
            initAssetServerCertFileDigest(context);
        } catch (Throwable e) {
            Log.e(TAG, "init failed: " + e, e);
        }
    }

    public static void initAssetServerCertFileDigest(Context context) {
        // Works on a copy so that appending the custom names does not grow the built-in name set.
        Set<String> fileSet = new HashSet<String>(ASSET_SERVER_CERT_FILE_SET);
        Log.w(TAG, "initAssetServerCertFile: Constant fileSet=" + fileSet);
        appendCustomAssetServerCertFileList(fileSet);
        // Goes through the Set overload, which clears the trusted set before loading, but only
        // when the merged name set is non-empty.
        initAssetServerCertFileDigest(context, fileSet);
        Log.w(TAG, "initAssetServerCertFile: LOCAL_CERT_SHA1_THUMBPRINT_SET=" + SERVER_CERT_SHA1_THUMBPRINT_SET);
    }

    public static int initAssetServerCertFileDigest(Context context, List<String> assetCertList) {
        if (assetCertList == null || assetCertList.isEmpty()) {
            Log.w(TAG, "initAssetServerCertFile: Invalid assetCertList=" + assetCertList);
            return 0;
        }
        // Converting to a set drops repeated file names, so each file is loaded once.
        return initAssetServerCertFileDigest(context, new HashSet<String>(assetCertList));
    }

    public static int initAssetServerCertFileDigest(Context context, String... assertCerts) {
        if (assertCerts == null || assertCerts.length == 0) {
            Log.w(TAG, "initAssetServerCertFile: Invalid assetCerts=" + assertCerts);
            return 0;
        }
        Set<String> fileSet = new HashSet<String>();
        fileSet.addAll(Arrays.asList(assertCerts));
        return initAssetServerCertFileDigest(context, fileSet);
    }

    public static int initAssetServerCertFileDigest(Context context, Set<String> assertFileSet) {
        return initAssetFileCertThrumbprint(context, assertFileSet);
    }

    /**
     * 从 Assets 获取的指定目录下的证书获取 SHA1 签名集合
     */
    public static int initAssetFileCertThrumbprint(Context context, Set<String> assetCertFileSet) {
        if (assetCertFileSet == null || assetCertFileSet.isEmpty()) {
            Log.w(TAG, "initAssetFileCertThrumbprint: Invalid fileSet=" + assetCertFileSet);
            return 0;
        }
        // Clearing also discards thumbprints added by addServerCertSha1Thumbprint; an empty or
        // null file set returns 0 earlier and leaves the current entries untouched.
        clearLocalCertSha1Thumbprints();
        Log.w(TAG, "initAssetFileCertThrumbprint: assetCertFileSet=" + assetCertFileSet);
        int fileCount = 0;
        for (String certFile : assetCertFileSet) {
            try {
                loadAssertFileCertThrumbprint(context, certFile);
                // The count covers every file that did not throw, including files whose thumbprint
                // came back empty and was not added, so it can exceed the number of new entries.
                fileCount++;
            } catch (Exception e) {
                Log.w(TAG, "initAssetFileCertThrumbprint: Failed load cert sha1 for file " + certFile);
            }
        }
        return fileCount;
    }

    public static void initConstantAssetFileCert(Context context) {
        Log.w(TAG, "initConstantAssetFileCert: " + ASSET_SERVER_CERT_FILE_SET);
        // Uses the built-in name set directly without the custom list; if that set is empty
        // nothing is cleared or loaded.
        initAssetFileCertThrumbprint(context, ASSET_SERVER_CERT_FILE_SET);
    }

    /**
     * Unlike the set-based init, this does not clear first, so custom files are added on top of
     * the existing thumbprints.
     */
    public static void initCustomAssetServerCertFileList(Context context) {
        String[] fileArray = getCustomAssetServerCertFileList();
        if (fileArray == null || fileArray.length == 0) {
            Log.w(TAG, "initCustomAssetServerCertFileList: No file list config.");
            return;
        }
        Log.w(TAG, "initCustomAssetServerCertFileList: " + Arrays.toString(fileArray));
        for (String cert : fileArray) {
            try {
                loadAssertFileCertThrumbprint(context, cert);
            } catch (Exception e) {
                Log.w(TAG, "initCustomAssetServerCertFileList: Failed load cert sha1 for file " + cert);
            }
        }
    }

    public static void appendCustomAssetServerCertFileList(Set<String> certFileSet) {
        String[] fileArray = getCustomAssetServerCertFileList();
        if (fileArray == null || fileArray.length == 0) {
            Log.w(TAG, "appendCustomAssetServerCertFileList: No file list config.");
            return;
        }
        Log.w(TAG, "appendCustomAssetServerCertFileList: " + Arrays.toString(fileArray));
        certFileSet.addAll(Arrays.asList(fileArray));
    }

    public static String[] getCustomAssetServerCertFileList() {
        // A registered callback wins outright: if it returns null or an empty array, the config
        // string is not consulted.
        CustomServerCertCallback callback = sCustomServerCertCallback;
        if (callback != null) {
            return callback.getCustomAssetServerCertFileList();
        }
        return getCustomConfigAssetServerCertFileList();
    }

    public static String[] getCustomConfigAssetServerCertFileList() {
        String config = getCustomAssetServerCertFileListConfig();
        if (TextUtils.isEmpty(config)) {
            Log.w(TAG, "getCustomConfigAssetServerCertFileList: Invalid config=" + config);
            return null;
        }
        try {
            Log.w(TAG, "getCustomConfigAssetServerCertFileList: config=" + config);
            // For example, "a.cer;b.cer" yields two names and "a.cer" yields one. Names are not
            // trimmed, and "a.cer;;b.cer" produces an empty name between them.
            return config.contains(";") ? config.split(";") : new String[]{config};
        } catch (Exception e) {
            Log.e(TAG, "getCustomConfigAssetServerCertFileList failed: " + e, e);
        }
        return null;
    }

    public static String getCustomAssetServerCertFileListConfig() {
        return sAssetServerCertFileListConfig;
    }

    public static void setAssetServerCertFileListConfig(String config) {
        sAssetServerCertFileListConfig = config;
    }

    /**
     * 用户设置自定义方式获取证书文件集合时调用
     */
    public static void setCustomAssetServerCertCallback(CustomServerCertCallback callback) {
        sCustomServerCertCallback = callback;
    }

    /**
     * 设置是否开启 DEBUG 模式
     */
    public static void setDebugMode(boolean isDebug) {
        DEBUG = isDebug;
    }

    /**
     * The empty default makes the custom list lookup return null until a config is set.
     */
    private static String sAssetServerCertFileListConfig = "";

    private static CustomServerCertCallback sCustomServerCertCallback;

}
