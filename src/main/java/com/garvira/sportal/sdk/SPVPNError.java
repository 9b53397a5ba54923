/*
 * NC tunnel and login failure codes, consecutive values starting at ERR_NC_CONNECT.
 */
package com.garvira.sportal.sdk;

public class SPVPNError {
	public static final int ERR_NC_CONNECT = 0x0F020001;
	public static final int ERR_NC_HANDSHAKE = 0x0F020002;
	public static final int ERR_NC_TUN = 0x0F020003;
	public static final int ERR_NC_START_INTENT = 0x0F020004;
	public static final int ERR_NC_CONFIG_INVALID = 0x0F020005;
	public static final int ERR_LOGIN_RESULT_FAILED = 0x0F020006;
}
