package com.mobile.emm.ssl.sdk.cert;

/**
 * 用户自定义回调接口，可用于设置自定义证书文件列表等
 */
public interface CustomServerCertCallback {

    /**
     * Get assets directory server certificate file list.
     *
     * 获取 Assets 目录下的 Server 证书文件列表。
     */
    String[] getCustomAssetServerCertFileList();
}
