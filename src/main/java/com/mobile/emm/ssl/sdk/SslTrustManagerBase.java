/*
 * Extends SslCoreTrustManager with two overridable hooks through which subclasses supply preset
 * asset certificate file names and trusted SHA-1 thumbprints. initTrustManager runs the core
 * setup, then adds the thumbprints; initPresetAssetServerCertFiles adds the hook's files before
 * letting the core load them. Both hooks return null by default, which skips the additions.
 */
package com.mobile.emm.ssl.sdk;

import android.content.Context;
import android.util.Log;

import com.mobile.emm.ssl.sdk.core.SslCoreTrustManager;

import java.util.List;
import java.util.Set;

/**
 * 证书注入工具
 */
public abstract class SslTrustManagerBase extends SslCoreTrustManager {
    private static final String TAG = "SslTrustManagerBase";

    /**
     * 默认构造函数
     *
     * @param context Application context
     */
    public SslTrustManagerBase(Context context) {
        super(context);
    }

    /**
     * 默认构造函数
     *
     * @param context        Application context
     * @param isClientVerify 是否是双向验证
     */
    public SslTrustManagerBase(Context context, boolean isClientVerify) {
        super(context, isClientVerify);
    }

    /**
     * 默认构造函数
     *
     * @param context         Application context
     * @param assetCertFileList Assets 目录下客户端证书文件名称
     * @param cutsomCertStrList 定制的证书内容
     * @param isClientVerify  是否是双向验证
     */
    public SslTrustManagerBase(Context context, List<String> assetCertFileList, List<String> cutsomCertStrList, boolean isClientVerify) {
        super(context, assetCertFileList, cutsomCertStrList, isClientVerify);
    }

    /**
     * 初始化信任管理者后，再添加服务端证书 sha1 指纹
     */
    @Override
    public void initTrustManager(boolean isClientVerify) {
        super.initTrustManager(isClientVerify);
        // Thumbprints are added only after super.initTrustManager returns; if the core call
        // throws, none are added.
        initServerCertSha1Thumbprint();
    }


    @Override
    public int initPresetAssetServerCertFiles() {
        Set<String> presetAssetServerCertFiles = onPresetAssetServerCertFiles();
        if (presetAssetServerCertFiles != null && !presetAssetServerCertFiles.isEmpty()) {
            Log.w(TAG, "initPresetAssetServerCertFiles: add files=" + presetAssetServerCertFiles);
            // The files are registered before the super call, so they are already present when the
            // base method runs and produces its count.
            addPresetAssetServerCertFiles(presetAssetServerCertFiles);
        }
        return super.initPresetAssetServerCertFiles();
    }

    /**
     * 添加本地证书 sha1 指纹
     */
    public void initServerCertSha1Thumbprint() {
        Set<String> sha1Thumbprints = onServerCertSha1Thumbprints();
        // Null and empty are treated alike: a warning is logged and nothing is added.
        if (sha1Thumbprints == null || sha1Thumbprints.isEmpty()) {
            Log.w(TAG, "initServerCertSha1Thumbprint: Invalid sha1Thumbprints=" + sha1Thumbprints);
        } else {
            Log.w(TAG, "initServerCertSha1Thumbprint: " + sha1Thumbprints);
            addServerCertSha1Thumbprint(sha1Thumbprints);
        }
    }


    /**
     * @return 获取匹配的服务端证书文件名称
     */
    protected Set<String> onPresetAssetServerCertFiles() {
        // Override to preset files; null or an empty set leaves the base behaviour unchanged.
        return null;
    }

    /**
     * 设置本地证书 sha1 指纹 默认设置空
     */
    protected Set<String> onServerCertSha1Thumbprints() {
        return null;
    }
}
