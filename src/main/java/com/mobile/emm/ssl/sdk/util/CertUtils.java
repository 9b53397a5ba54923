/*
 * Empty subclass of SslCertUtils that inherits its accessible members and adds nothing else.
 */
package com.mobile.emm.ssl.sdk.util;

import com.mobile.emm.ssl.sdk.cert.SslCertUtils;

/**
 * 证书工具
 */
public class CertUtils extends SslCertUtils {
	private static final String TAG = "CertUtils";

}
