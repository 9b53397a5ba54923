/*
 * Static facade for certificate handling: parsing X509 certificates from streams, asset files and
 * strings, loading them into a KeyStore, building X509TrustManager and SSLSocketFactory instances,
 * and reading digests and fields of one certificate. Parsing, loading and trust-manager methods go
 * to SslCertUtils, the inspection getters to HttpsCertUtils. The class holds no state, so each
 * call stands alone. A typical path parses or loads certificates, turns them into a trust manager,
 * then passes that manager to createSSLSocketFactory.
 */
package com.mobile.emm.ssl.sdk;

import android.content.Context;

import com.mobile.emm.ssl.sdk.cert.HttpsCertUtils;
import com.mobile.emm.ssl.sdk.cert.SslCertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <b><code>SslCertSDK</code></b>
 * <p>
 * 证书工具 SDK
 * <p>
 * <p>
 * 提供证书加载、信任管理者创建及 MD5，SHA-1，SHA-256 证书指纹。
 */
public class SslCertSDK {

    /**
     * 使用指定的输入流生成 X509 证书
     *
     * @param inStream  证书文件流
     * @param isBase64  证书文件是否是 base64 编码
     * @return 兼容并返回 X509 证书对象
     * @throws CertificateException
     */
    public static X509Certificate generateCert(InputStream inStream,
                                               boolean isBase64) throws CertificateException {
        // isBase64 is passed on unchanged; a parse failure arrives as the declared
        // CertificateException.
        return SslCertUtils.generateCert(inStream, isBase64);
    }

    /**
     * 从 assets 文件夹下的证书文件中生成 {@link X509Certificate}
     *
     * @param context
     * @param fileName 文件名称，*.crt, *.cer 类型的证书文件
     * @return 兼容并返回 X509 证书对象
     */
    public static X509Certificate generateCertFromAssetFile(Context context, String fileName) {
        // Unlike generateCert, this declares no checked exception, so callers cannot catch a
        // CertificateException from it.
        return SslCertUtils.generateCertFromAssetFile(context, fileName);
    }

    /**
     * 将证书内容字符串转换成证书
     * <p>
     * base64 与 BEGIN CERTIFICATE/END CERTIFICATE 两种创建证书的方式
     *
     * @param certStr certStr
     * @return X509Certificate
     */
    public static X509Certificate generateCertFromStr(String certStr) {
        return SslCertUtils.generateCertFromStr(certStr);
    }

    /**
     * 将一个证书添加到 keyStore 中
     *
     * @param context   Application context
     * @param keyStore  将证书添加到该 KeyStore 存储区中
     * @param fileName  证书文件名称
     * @param certAlias 证书别名
     * @return 成功返回 true，否则返回 false
     * @throws KeyStoreException
     */
    public static boolean loadAssetFileCert(Context context, KeyStore keyStore, String fileName, String certAlias) throws KeyStoreException {
        // Works on the caller's keyStore in place rather than building a new one, and certAlias
        // names the entry it is stored under.
        return SslCertUtils.loadAssetFileCert(context, keyStore, fileName, certAlias);
    }

    /**
     * 从 assets 文件夹下加载证书文件到 keyStore 中
     *
     * @param context     Application context
     * @param keyStore    证书存储 KeyStore
     * @param fileNameSet assets 目录下的证书文件名称列表，*.crt, *.cer 类型的证书文件
     * @return 加载的证书数
     * @throws KeyStoreException
     */
    public static int loadAssetFileCertList(Context context, KeyStore keyStore, Collection<String> fileNameSet) throws KeyStoreException {
        // The returned count can be compared with fileNameSet.size() to tell whether every file
        // went into the keyStore.
        return SslCertUtils.loadAssetFileCertList(context, keyStore, fileNameSet);
    }

    /**
     * 将证书内容列表加载到 keyStore 中
     *
     * @param keyStore    证书存储 KeyStore
     * @param certStrList 证书内容列表
     * @return 加载的证书数
     * @throws KeyStoreException
     */
    public static int loadCertStrList(KeyStore keyStore, Collection<String> certStrList) throws KeyStoreException {
        // Same count contract as loadAssetFileCertList, with certificate text instead of asset
        // file names.
        return SslCertUtils.loadCertStrList(keyStore, certStrList);
    }

    /**
     * @param sslTrustCallback 自定义证书验证回调接口
     * @return 返回信任证书
     */
    public static X509TrustManager createTrustManager(SSLTrustCallback sslTrustCallback) {
        // Wraps the callback as an X509TrustManager so it can be handed to createSSLSocketFactory
        // or any TLS API that expects a trust manager.
        return SslCertUtils.createTrustManager(sslTrustCallback);
    }

    /**
     * 不信任任何证书
     *
     * @return 信任管理者
     */
    public static X509TrustManager createNoneTrustManager() {
        // Pairs with createNoneTrustSocketFactory, which returns a ready factory instead of a
        // manager.
        return SslCertUtils.createNoneTrustManager();
    }

    /**
     * 信任所有证书
     *
     * @return 全信任管理者
     */
    public static X509TrustManager createAllTrustManager() {
        return SslCertUtils.createAllTrustManager();
    }

    /**
     * 不信任任何证书
     *
     * @return SSLSocketFactory
     */
    public static SSLSocketFactory createNoneTrustSocketFactory() {
        return SslCertUtils.createNoneTrustSocketFactory();
    }

    /**
     * 信任所有证书类型
     *
     * @return 全信任工厂
     */
    public static SSLSocketFactory createAllTrustSocketFactory() {
        return SslCertUtils.createAllTrustSocketFactory();
    }

    /**
     * 根据信任管理者，创建 SSLSocketFactory
     *
     * @param trustManager 信任管理者
     * @return SSLSocketFactory
     */
    public static SSLSocketFactory createSSLSocketFactory(X509TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException {
        // Unlike the none and all factory helpers, this one declares NoSuchAlgorithmException and
        // KeyManagementException, so the caller handles setup failures.
        return SslCertUtils.createSSLSocketFactory(trustManager);
    }

    /**
     * 加载 assets 目录下的证书和证书内容到信任库中，生成信任管理者，用于验证服务端证书的合法性
     *
     * @param context           Application context
     * @param fileNames         assets 目录下的证书文件名称
     * @param certBase64List    证书 base64内容
     * @return 信任管理者
     */
    public static X509TrustManager loadX509TrustManager(Context context,
                                                        Collection<String> fileNames,
                                                        Collection<String> certBase64List) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // Combines both sources, asset file names and base64 text, into one trust manager, and
        // declares the checked exceptions of that setup instead of hiding them as
        // loadAssertCertTrustManager and loadCertStrTrustManager do.
        return SslCertUtils.loadX509TrustManager(context, fileNames, certBase64List);
    }

    /**
     * 加载 assets 目录下的证书到信任库中，生成信任管理者，用于验证服务端证书的合法性
     *
     * @param context   Application context
     * @param assertCertFiles assets 目录下的证书文件名称
     * @return 信任管理者
     */
    public static X509TrustManager loadAssertCertTrustManager(Context context, List<String> assertCertFiles) {
        // Asset-only counterpart of loadX509TrustManager with no checked exceptions declared.
        return SslCertUtils.loadAssertCertTrustManager(context, assertCertFiles);
    }

    /**
     * 使用证书内容加载证书，生成信任管理者，用于验证服务端证书的合法性
     *
     * @param context Application context
     * @param certStrList "base64编码的证书内容"
     *                    "-----BEGIN CERTIFICATE-----"     标准证书format
     * @return 信任管理者
     */
    public static X509TrustManager loadCertStrTrustManager(Context context, List<String> certStrList) {
        // String-only counterpart; the context is still passed on even though the certificates
        // come from text.
        return SslCertUtils.loadCertStrTrustManager(context, certStrList);
    }

    /**
     * 获取 X509TrustManager
     *
     * @param tf TrustManagerFactory
     * @return X509TrustManager 信任管理者
     */
    public static X509TrustManager getX509TrustManager(TrustManagerFactory tf) {
        // Picks the X509TrustManager out of a TrustManagerFactory, which must already be
        // initialised for it to hold any trust managers.
        return SslCertUtils.getX509TrustManager(tf);
    }

    /**
     * 获取系统默认的证书管理者
     *
     * @return 系统默认证书管理者
     */
    public static X509TrustManager getSystemDefaultManager() throws KeyStoreException, NoSuchAlgorithmException {
        // Declares KeyStoreException and NoSuchAlgorithmException, which the caller must handle.
        return SslCertUtils.getSystemDefaultManager();
    }

    /**
     * @param cert 证书
     * @return 证书主题中的 CN
     */
    public static String[] getCertSubjectCNs(X509Certificate cert) {
        // Returns an array because a certificate subject can carry more than one CN.
        return HttpsCertUtils.getCertSubjectCNs(cert);
    }

    /**
     * @param cert 证书
     * @return MD5 指纹
     */
    public static String getCertMD5Thumbprint(X509Certificate cert) {
        // These three thumbprint getters go to HttpsCertUtils' own named methods, while
        // SslCertDigestSDK builds the same ones from getCertDigest with an algorithm string.
        return HttpsCertUtils.getCertMD5Thumbprint(cert);
    }

    /**
     * @param cert 证书
     * @return SHA-1 指纹
     */
    public static String getCertSHA1Thumbprint(X509Certificate cert) {
        return HttpsCertUtils.getCertSHA1Thumbprint(cert);
    }

    /**
     * @param cert 证书
     * @return SHA-256 指纹
     */
    public static String getCertSHA256Thumbprint(X509Certificate cert) {
        return HttpsCertUtils.getCertSHA256Thumbprint(cert);
    }

    /**
     * 获取指定算法的证书摘要
     *
     * @param cert      证书
     * @param algorithm 摘要算法
     * @return 证书摘要
     */
    public static String getCertDigest(X509Certificate cert, String algorithm) {
        return HttpsCertUtils.getCertDigest(cert, algorithm);
    }

    /**
     * 获取指定算法的证书签名摘要
     *
     * @param cert      证书
     * @param algorithm 摘要算法
     * @return 证书签名摘要
     */
    public static String getCertSignatureDigest(X509Certificate cert, String algorithm) {
        // Takes the same algorithm parameter as getCertDigest but hashes the signature rather than
        // the whole certificate.
        return HttpsCertUtils.getCertSignatureDigest(cert, algorithm);
    }

    /**
     * 获取指定算法的证书公钥摘要
     *
     * @param cert      证书
     * @param algorithm 摘要算法
     * @return 证书公钥摘要
     */
    public static String getCertPublicKeyDigest(X509Certificate cert, String algorithm) {
        // Same algorithm parameter again, applied to the public key.
        return HttpsCertUtils.getCertPublicKeyDigest(cert, algorithm);
    }

    /**
     * @param cert 证书
     * @return 证书签名的十六进制字符串
     */
    public static String getCertSignatureHex(X509Certificate cert) {
        // Hex form of the raw signature without hashing; compare getCertSignatureDigest.
        return HttpsCertUtils.getCertSignatureHex(cert);
    }

    /**
     * @param cert 证书
     * @return 证书公钥的十六进制字符串
     */
    public static String getCertPublicKeyHex(X509Certificate cert) {
        return HttpsCertUtils.getCertPublicKeyHex(cert);
    }

    /**
     * @param cert 证书
     * @return 证书签名算法名称
     */
    public static String getCertSigAlgName(X509Certificate cert) {
        return HttpsCertUtils.getCertSigAlgName(cert);
    }
}
