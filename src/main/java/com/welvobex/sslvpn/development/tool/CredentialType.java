package com.welvobex.sslvpn.development.tool;

import com.welvobex.sslvpn.development.model.AuthServer;

/**
 * 认证服务器的凭据类型，保存为 LoginInfo.certs_type：
 * 3 只用证书，4 证书加密码，1 用户名密码。
 */
public class CredentialType {
    public static final int TYPE_PASSWORD = 1;
    public static final int TYPE_CERT = 3;
    public static final int TYPE_CERT_PASSWORD = 4;

    private CredentialType() {
    }

    public static int chooseType(AuthServer server) {
        switch (server.getSubType()) {
            case AuthTypes.AUTH_PROTOCOL_CERT:
                return TYPE_CERT;
            case AuthTypes.AUTH_PROTOCOL_CERTPWD:
                return TYPE_CERT_PASSWORD;
            default:
                return TYPE_PASSWORD;
        }
    }
}
