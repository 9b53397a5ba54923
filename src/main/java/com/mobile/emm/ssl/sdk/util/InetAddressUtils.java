/*
 * Parses or resolves a host string through InetAddress.getByName and derives its text form, raw
 * bytes or address family from the result. A failure in getInetAddress becomes a null, empty or
 * false return instead of an exception. The family checks come in two forms, one by InetAddress
 * subclass and one by raw byte count (4 or 16), and both are fed by getInetAddress.
 */
package com.mobile.emm.ssl.sdk.util;

import com.mobile.emm.ssl.sdk.log.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressUtils {
	private static final String TAG = "InetAddressUtils";

	public static InetAddress getInetAddress(String szAddr) {
		try {
			return InetAddress.getByName(szAddr);
		} catch (UnknownHostException e) {
			Log.e(TAG, "getInetAddress UnknownHostException: " + e);
		} catch (Exception e) {
			Log.e(TAG, "getInetAddress failed: " + e);
		}
		return null;
	}

	public static String getIP(String szAddr) {
		InetAddress inetAddr = getInetAddress(szAddr);
		// An unresolvable host gives "" rather than null.
		return inetAddr != null ? inetAddr.getHostAddress() : "";
	}
	
	public static byte[] getAddress(String szAddr) {
		InetAddress inetAddr = getInetAddress(szAddr);
		return inetAddr != null ? inetAddr.getAddress() : null;
	}

	/**
	 * 判断传入的字符串是否是一个ipv4地址
	 * @param ip
	 * @return
	 */
	public static boolean isIPv4(String ip) {
		return getInetAddress(ip) instanceof Inet4Address;
	}

	/**
	 * 判断传入的字符串是否是一个ipv6地址
	 * @param ip
	 * @return
	 */
	public static boolean isIPv6(String ip) {
		return getInetAddress(ip) instanceof Inet6Address;
	}
	
	
	/**
	 * 判断传入的字符串ip是否是一个ipv4地址，实际上是校验地址字节数组长度
	 * @param ip
	 * @return
	 */
	public static boolean isIPv4Address(String ip) {
		byte[] addr = getAddress(ip);
		// A null from getAddress short-circuits to false before the length is read.
		return null != addr && addr.length == 4;
	}

	/**
	 * 判断传入的字符串ip是否是一个ipv6地址，实际上是校验地址字节数组长度
	 * @param ip
	 * @return
	 */
	public static boolean isIPv6Address(String ip) {
		byte[] addr = getAddress(ip);
		return null != addr && addr.length == 16;
	}
}
