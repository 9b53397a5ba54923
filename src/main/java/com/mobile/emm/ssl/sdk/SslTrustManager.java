/*
 * Concrete form of the abstract SslTrustManagerBase that adds nothing of its own: each constructor
 * passes its arguments straight up. Certificate loading, the client-verify flag and the SHA-1
 * thumbprint step therefore behave as in the base, whose two hooks return null here, so no preset
 * files or thumbprints are added.
 */
package com.mobile.emm.ssl.sdk;

import android.content.Context;

import java.util.List;

/**
 * 证书注入工具
 */
public class SslTrustManager extends SslTrustManagerBase {
    private static final String TAG = "SslTrustManager";

    /**
     * 默认构造函数
     *
     * @param context Application context
     */
    public SslTrustManager(Context context) {
        super(context);
    }

    /**
     * 默认构造函数
     *
     * @param context        Application context
     * @param isClientVerify 是否是双向验证
     */
    public SslTrustManager(Context context, boolean isClientVerify) {
        super(context, isClientVerify);
    }

    /**
     * 默认构造函数
     *
     * @param context         Application context
     * @param assertCertFiles Assets 目录下客户端证书文件名称
     * @param cutsomCertStrs  定制的证书内容
     * @param isClientVerify  是否是双向验证
     */
    public SslTrustManager(Context context, List<String> assertCertFiles, List<String> cutsomCertStrs, boolean isClientVerify) {
        super(context, assertCertFiles, cutsomCertStrs, isClientVerify);
    }
}
