/*
 * Static facade over server certificate fingerprints. init and the asset loaders feed
 * CertDigestManager, the add methods register trusted SHA-1 fingerprints with it, and the check
 * methods test a received chain against what it holds. The digest getters go to HttpsCertUtils
 * instead and keep no state. This class holds no fields, so every registration and check lands in
 * CertDigestManager's static methods.
 */
package com.mobile.emm.ssl.sdk;

import android.content.Context;

import com.mobile.emm.ssl.sdk.cert.CertDigestManager;
import com.mobile.emm.ssl.sdk.cert.HttpsCertUtils;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * <b><code>SslCertDigestSDK</code></b>
 * <p>
 * 服务端证书指纹管理类 SDK
 * <p>
 * <p>
 * 提供：MD5，SHA-1，SHA-256 的证书指纹。
 */
public class SslCertDigestSDK {
    /**
     * 全局初始化服务端证书指纹
     *
     * @param context application context
     */
    public static void init(Context context) {
        // The context goes straight through; this class keeps no reference to it.
        CertDigestManager.init(context);
    }

    /**
     * @param fileNames Assets 目录下的服务端证书文件名称
     * @return 成功加载的服务端证书数
     */
    public static int initAssetServerCertFileDigest(Context context, String... fileNames) {
        // The varargs and List overloads both forward to CertDigestManager, and the returned count
        // of loaded certificates can be compared with fileNames.length to see whether every file
        // was used.
        return CertDigestManager.initAssetServerCertFileDigest(context, fileNames);
    }

    /**
     * @param assetCertFiles Assets 目录下的服务端证书文件名称
     * @return 成功加载的服务端证书数
     */
    public static int initAssetServerCertFileDigest(Context context, List<String> assetCertFiles) {
        return CertDigestManager.initAssetServerCertFileDigest(context, assetCertFiles);
    }

    /**
     * 校验本地服务端证书是否受信
     *
     * @param certs 服务端证书信任链 1-n
     * @return true：可信任；false：不可信任
     */
    public static boolean checkLocalServerCertTrusted(X509Certificate... certs) {
        // Varargs form of the chain check; calling it with no certificates hands CertDigestManager
        // an empty array, not null.
        return CertDigestManager.checkLocalServerCertTrusted(certs);
    }

    /**
     * 校验本地服务端证书是否受信
     *
     * @param certChain 服务端证书信任链 1-n
     * @return true：可信任；false：不可信任
     */
    public static boolean checkLocalServerCertTrusted(List<X509Certificate> certChain) {
        return CertDigestManager.checkLocalServerCertTrusted(certChain);
    }

    /**
     * 添加受信任的服务端证书 sha1 指纹
     *
     * @param sha1Thumbprints sha1 指纹
     */
    public static void addServerCertSha1Thumbprint(String... sha1Thumbprints) {
        // Same varargs rule for fingerprints: a call with no arguments forwards an empty array.
        CertDigestManager.addServerCertSha1Thumbprint(sha1Thumbprints);
    }

    /**
     * 添加受信任的服务端证书 sha1 指纹
     *
     * @param sha1Thumbprints sha1 指纹
     */
    public static void addServerCertSha1Thumbprints(Collection<String> sha1Thumbprints) {
        CertDigestManager.addServerCertSha1Thumbprints(sha1Thumbprints);
    }


    /**
     * 获取指定算法的证书摘要
     *
     * @param cert      证书
     * @param algorithm 摘要算法，如：MD5，SHA-1，SHA-256
     * @return 证书摘要
     */
    public static String getCertDigest(X509Certificate cert, String algorithm) {
        return HttpsCertUtils.getCertDigest(cert, algorithm);
    }

    /**
     * Gets the MD5 digest of this certificate.
     *
     * @param cert 证书
     * @return MD5 digest
     */
    public static String getCertMD5Thumbprint(X509Certificate cert) {
        // The named getters only fix the algorithm string passed to getCertDigest, so
        // getCertMD5Thumbprint(c) gives the same result as getCertDigest(c, "MD5"), and likewise
        // for "SHA-1" and "SHA-256" below.
        return getCertDigest(cert, "MD5");
    }

    /**
     * Gets the SHA-1 digest of this certificate.
     *
     * @param cert 证书
     * @return SHA-1 digest.
     */
    public static String getCertSHA1Thumbprint(X509Certificate cert) {
        return getCertDigest(cert, "SHA-1");
    }

    /**
     * 服务端证书 SHA-256 指纹
     *
     * @param cert 证书
     * @return 服务端证书 SHA-256 指纹
     */
    public static String getCertSHA256Thumbprint(X509Certificate cert) {
        return getCertDigest(cert, "SHA-256");
    }
}
