/*
 * Classifies a string as IPv4, IPv6 or unknown by passing it to InetAddress.getByName and checking
 * the subclass of the result. Host names are resolved as well, so a name is classified by the
 * address it resolves to, and the call may block on DNS.
 */
package com.mobile.emm.ssl.sdk.util;

import com.mobile.emm.ssl.sdk.log.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class AddressUtils {
	private static final String TAG = "AddressUtils";

	public static final int INET_ADDRESS_UNKNOWN = 0;
	public static final int INET_ADDRESS_IPV4 = 4;
	public static final int INET_ADDRESS_IPV6 = 6;

	public static InetAddress getInetAddress(String szAddr) {
		try {
			return InetAddress.getByName(szAddr);
		} catch (Exception e) {
			Log.w(TAG, "getInetAddress failed: " + e + ", host=" + szAddr);
		}
		return null;
	}

	/**
	 * A null from getInetAddress matches neither instanceof check, so it falls through to
	 * INET_ADDRESS_UNKNOWN.
	 */
	public static int validateIP(String ip) {
		try {
			InetAddress inetAddress = getInetAddress(ip);

			if (inetAddress instanceof Inet4Address) {
				return INET_ADDRESS_IPV4;
			} else if (inetAddress instanceof Inet6Address) {
				return INET_ADDRESS_IPV6;
			}
		} catch (Exception e) {
			Log.w(TAG, "validateIP failed: " + e + ", host=" + ip);
		}

		return INET_ADDRESS_UNKNOWN;
	}

	// 简单校验字符串是否是ipv4地址
	public static boolean isIpv4Address(String ip) {
		return validateIP(ip) == INET_ADDRESS_IPV4;
	}

	// 简单校验字符串是否是ipv6地址
	public static boolean isIpv6Address(String ip) {
		return validateIP(ip) == INET_ADDRESS_IPV6;
	}
}
