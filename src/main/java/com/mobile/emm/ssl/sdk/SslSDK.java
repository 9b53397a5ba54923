/*
 * Entry point that wires the certificate and connection layers together. init(context) lazily
 * creates one SslCertImpl and one SslConnectionImpl, then hands the certificate callback to
 * SslCertManager and the connection callback to SslHttpManager; the list overload first registers
 * asset certificate file names so they are in place before that step. The static fields cache
 * those defaults plus a HostnameVerifier until reset clears them, and a DefLogInterceptor is
 * installed as the log interceptor when the class loads. The remaining methods forward certificate
 * lists, trust managers, socket factories and callbacks to their managers.
 */
package com.mobile.emm.ssl.sdk;

import android.content.Context;

import com.mobile.emm.ssl.sdk.cert.SslCertManager;
import com.mobile.emm.ssl.sdk.core.ConnectionCallback;
import com.mobile.emm.ssl.sdk.core.SslAddressManager;
import com.mobile.emm.ssl.sdk.core.SslCertCallback;
import com.mobile.emm.ssl.sdk.core.SslCoreFactory;
import com.mobile.emm.ssl.sdk.core.SslDebugHelper;
import com.mobile.emm.ssl.sdk.http.SslHttpManager;
import com.mobile.emm.ssl.sdk.log.DefLogInterceptor;
import com.mobile.emm.ssl.sdk.log.HulkLogger;
import com.mobile.emm.ssl.sdk.log.Log;
import com.mobile.emm.ssl.sdk.model.SslCertImpl;
import com.mobile.emm.ssl.sdk.model.SslConnectionImpl;
import com.mobile.emm.ssl.sdk.ui.SslUiDispatcher;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <b><code>SslSDK</code></b>
 * <p>
 * SDK
 */
public class SslSDK {
    private static final String TAG = "SslHttpFactory";

    /**
     * Created here and installed by the static block below, so logging goes through it until
     * setLogInterceptor is called with another interceptor.
     */
    static DefLogInterceptor sRuntimeLogInterceptor = new DefLogInterceptor();

    static {
        // Runs once, when the class is first used, before any init call.
        setLogInterceptor(sRuntimeLogInterceptor);
    }

    /**
     * Lazy caches filled by getSslCertImpl, getConnectionImpl and getHostnameVerifier; reset sets
     * all three back to null so the next getter call builds a fresh instance.
     */
    static SslCertImpl sSslCertImpl;
    static ConnectionCallback sConnectionImpl;
    static HostnameVerifier sHostnameVerifier;

    /**
     * 初始化证书等
     *
     * @param context        Application context
     * @param assetCertFiles 预置证书文件列表
     */
    public static void init(Context context, List<String> assetCertFiles) {
        Log.i(TAG, "init: context=" + context);
        Log.v(TAG, "init: assetCertFiles=" + assetCertFiles);

        // Registering the file names first means SslCertManager.addAssetCertFiles has already run
        // when SslCertManager.init receives the callback.
        addAssetCertFiles(assetCertFiles);

        init(context);
    }

    /**
     * Initialize the certificate, etc.
     *
     * @param context
     */
    public static void init(Context context) {
        // Reuses cached implementations when they exist, so an instance built by an earlier call
        // keeps the context it was created with, even if a different context is passed now.
        SslCertCallback sslCertCallback = getSslCertImpl(context);
        ConnectionCallback connectionImpl = getConnectionImpl(context);
        Log.i(TAG, "init: sslCertCallback=" + sslCertCallback + ", connectionImpl=" + connectionImpl);

        init(context, sslCertCallback, connectionImpl);
    }


    /**
     * Initialize the certificate, etc.
     */
    public static void init(Context context, SslCertCallback sslCertCallback, ConnectionCallback connectionCallback) {
        // Certificate setup comes first, so a null sslCertCallback throws before the connection
        // callback is installed.
        initSslCert(context, sslCertCallback);
        // Inject HttpUrlConnection ConnectionCallback
        setHttpConnectionCallback(connectionCallback);
    }

    /**
     * 初始化证书管理类
     */
    public static void initSslCert(Context context, SslCertCallback sslCertCallback) {
        // Fails fast with a NullPointerException; a null connectionCallback in the three-argument
        // init is not checked and goes straight to SslHttpManager.
        if (sslCertCallback == null) {
            throw new NullPointerException("initSslCert: sslCertCallback is null");
        }
        SslCertManager.init(context, sslCertCallback);
    }

    /**
     * 获取使用 addAssetCertFiles 添加的证书文件
     *
     * @return 使用 addAssetCertFiles 添加的证书文件
     * @see #addAssetCertFiles
     */
    public static List<String> getCustomAssetCertFiles() {
        return SslCertManager.getCustomAssetCertFiles();
    }

    /**
     * 批量添加指定客户端证书文件名称
     *
     * @param assetCertFiles 客户端证书文件名称列表
     */
    public static void addAssetCertFiles(List<String> assetCertFiles) {
        SslCertManager.addAssetCertFiles(assetCertFiles);
    }


    /**
     * 添加指定客户端证书文件名称
     *
     * @param assetCertFile 客户端证书文件名称
     */
    public static void addCustomAssetCertFile(String assetCertFile) {
        SslCertManager.addCustomAssetCertFile(assetCertFile);
    }

    /**
     * 删除指定客户端证书文件名称
     *
     * @param assetCertFile 客户端证书文件名称
     */
    public static void removeAssetCertFile(String assetCertFile) {
        SslCertManager.removeAssetCertFile(assetCertFile);
    }

    /**
     * 获取使用 addCustomCertStr 添加的客户端证书 Str 定义
     * <p>
     * "-----BEGIN CERTIFICATE-----" and "-----END CERTIFICATE-----" for server authentication
     *
     * @return 使用 addCustomCertStr 添加的证书文件内容
     */
    public static List<String> getCustomCertStrList() {
        return SslCertManager.getCustomCertStrList();
    }

    /**
     * 添加客户端证书 Str 定义
     * <p>
     * "-----BEGIN CERTIFICATE-----" and "-----END CERTIFICATE-----" for server authentication
     *
     * @param customCertStrList 客户端证书 String 定义
     */
    public static void addCertStrList(List<String> customCertStrList) {
        SslCertManager.addCertStrList(customCertStrList);
    }

    /**
     * 添加客户端证书 Str 定义
     * <p>
     * "-----BEGIN CERTIFICATE-----" and "-----END CERTIFICATE-----" for server authentication
     *
     * @param customCertStr 客户端证书 String 定义
     */
    public static void addCustomCertStr(String customCertStr) {
        SslCertManager.addCustomCertStr(customCertStr);
    }

    /**
     * 删除指定证书
     *
     * @param customCertStr 证书 String 定义
     */
    public static void removeCertStr(String customCertStr) {
        SslCertManager.removeCertStr(customCertStr);
    }

    /**
     * 使用自定义证书管理类库创建自定义 HTTP X509TrustManager
     *
     * @param context Application context
     * @return TrustManager 信任管理者
     */
    public static X509TrustManager createCustomTrustManager(Context context) {
        return SslCoreFactory.createCustomTrustManager(context);
    }

    /**
     * 使用自定义证书管理类库创建自定义 HTTP SSLSocketFactory
     *
     * @param context Application context
     * @return SSLSocketFactory
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        return SslCoreFactory.getSSLSocketFactory(context);
    }

    /**
     * 使用自定义证书管理类库获取自定义 HTTP X509TrustManager
     *
     * @param context Application context
     * @return TrustManager 信任管理者
     */
    public static X509TrustManager getCustomTrustManager(Context context) {
        return SslCoreFactory.getCustomTrustManager(context);
    }


    /**
     * 注入自定的 X509TrustManager
     *
     * @param trustManager X509TrustManager
     */
    public static void setCustomTrustManager(X509TrustManager trustManager) {
        // setCustomTrustManager and setSSLSocketFactory store overrides in SslCoreFactory, the
        // same class the getters above read from.
        SslCoreFactory.setCustomTrustManager(trustManager);
    }


    /**
     * HttpsURLConnection HostnameVerifier, HTTP
     *
     * @return 返回 HTTP HostnameVerifier
     */
    public static HostnameVerifier getHostnameVerifier() {
        // Lazy default: a no-argument SslHostnameVerifier is built on first request and reused;
        // after setHostnameVerifier(null) the next call builds a new one.
        if (sHostnameVerifier == null) {
            sHostnameVerifier = new SslHostnameVerifier();
        }
        return sHostnameVerifier;
    }


    /**
     * 注入 HostnameVerifier
     *
     * @param hostnameVerifier HTTP HostnameVerifier
     */
    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        // Stored only in this class and never passed to SslHttpManager; setHttpHostnameVerifier is
        // the path there.
        sHostnameVerifier = hostnameVerifier;
    }


    /**
     * @param context
     * @return 证书加载实现类
     */
    public static SslCertCallback getSslCertImpl(Context context) {
        if (sSslCertImpl == null) {
            // Built only when the cache is empty, so the context passed on later calls is ignored
            // until reset.
            sSslCertImpl = new SslCertImpl(context);
        }
        return sSslCertImpl;
    }


    /**
     * @param context
     * @return 获取连接模型实体类
     */
    public static ConnectionCallback getConnectionImpl(Context context) {
        if (sConnectionImpl == null) {
            // Same caching rule as getSslCertImpl.
            sConnectionImpl = new SslConnectionImpl(context);
        }
        return sConnectionImpl;
    }

    /**
     * 注入 HttpUrlConnection ConnectionCallback
     *
     * @param connectionCallback
     */
    public static void setConnectionCallback(ConnectionCallback connectionCallback) {
        // Only replaces the cached field read by later getConnectionImpl and init(context) calls;
        // unlike setHttpConnectionCallback it does not reach SslHttpManager.
        sConnectionImpl = connectionCallback;
    }


    /**
     * 注入 SSLSocketFactory
     *
     * @param sslSocketFactory SSLSocketFactory
     */
    public static void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        SslCoreFactory.setSSLSocketFactory(sslSocketFactory);
    }

    /**
     * 注入 HttpUrlConnection ConnectionCallback
     *
     * @param connectionCallback
     */
    public static void setHttpConnectionCallback(ConnectionCallback connectionCallback) {
        SslHttpManager.setConnectionCallback(connectionCallback);
    }

    /**
     * 设置 HttpsURLConnection HostnameVerifier
     *
     * @param hostnameVerifier HostnameVerifier
     */
    public static void setHttpHostnameVerifier(HostnameVerifier hostnameVerifier) {
        SslHttpManager.setHostnameVerifier(hostnameVerifier);
    }

    /**
     * Reset
     */
    public static void reset() {
        // Proxy state is reset first, then the cached defaults are dropped; the log interceptor
        // and the SslCertManager and SslCoreFactory settings are not touched here.
        SslHttpSDK.reset();

        // 注入的
        sSslCertImpl = null;
        sConnectionImpl = null;
        sHostnameVerifier = null;
    }

    /**
     * 设置地址回调
     *
     * @param addressCallback
     */
    public static void setAddressCallback(AddressCallback addressCallback) {
        // Hands the IP format checks to SslAddressManager.
        SslAddressManager.setsAddressCallback(addressCallback);
    }

    /**
     * 设置 HulkLogger 拦截器
     *
     * @param interceptor
     */
    public static void setLogInterceptor(HulkLogger.Interceptor interceptor) {
        // Replaces the DefLogInterceptor installed by the static block.
        Log.setInterceptor(interceptor);
    }


    public static void setPromptTrustCertCallback(PromptTrustCertCallback promptTrustCertCallback) {
        // The prompt callback is held by SslUiDispatcher, not by this class.
        SslUiDispatcher.setPromptTrustCertCallback(promptTrustCertCallback);
    }

    public static void setPromptTrustCertNewInstanceMode(boolean useNewInstanceMode) {
    }

    public static void setDebugMode(boolean isDebug) {
        SslDebugHelper.setDebugMode(isDebug);
    }
}
