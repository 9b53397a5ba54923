/*
 * Command-line check that resolves a fixed list of host names and IP literals and prints each
 * resolved address and its family. The family is judged two ways: by the length of the raw address
 * bytes and by whether the object is an Inet4Address or an Inet6Address. The cases run in sequence
 * through test, which reports and skips any host that fails to resolve.
 */
package com.mobile.emm.ssl.sdk.util;

import com.mobile.emm.ssl.sdk.log.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

public class InetAddressTest {

	private static final String TAG = "InetAddressTest";

	public static void main(String[] args) {
		System.out.println("InetAddressTest.main: args= " + Arrays.toString(args));
		
		try {
			//case 1
			test("www.baidu.com");
			
			//case2
			test("220.181.38.150");
		
			//case 3
			test("www.vendor.example");
			
			//case 4
			test("www.neu6.edu.cn");
			
			//case 5
			test("2001:da8:9000:e013:0:0:199:4");
			
			//case 6
			test("10.195.155.217");
		
			//case 7
			test("www.hahaha.hulk.com");
			
		} catch (Exception e) {
			System.err.println("test failed: " + e);
		}
	}

	public static void test(String host) {
		System.out.println("\n>>>>test host: " + host);

		InetAddress address = null;
		try {
			// A resolution error is logged and leaves address null, and the following check turns
			// that into an early return, so one bad host does not stop the remaining cases.
			address = InetAddress.getByName(host);
		} catch (Exception e) {
			Log.e(TAG, "test UnknownHostException: " + e);
		}

		if (null == address) {
			System.err.println("test: Failed, address is null, for host " + host);
			return;
		}
		
		System.out.println("IP: " + address.getHostAddress());

		// 根据ip地址的字节数判断地址类型
		byte[] addresses = address.getAddress();
		int length = addresses.length;
		System.out.println("IP Address length: " + length);

		switch (length) {
		case 4:
			System.out.println("This is IPv4 address according to byte array length !");
			break;
		case 16:
			System.out.println("This is IPv6 address according to byte array length !");
			break;
		default:
			System.out.println("Unknown address length " + length);
			break;
		}
		
		// 根据ip地址的类型判断地址类型
		if (address instanceof Inet4Address) {
			System.out.println("This is IPv4 address according to instanceof !");
		} else if (address instanceof Inet6Address) {
			System.out.println("This is IPv6 address according to instanceof !");
		}
	}
}
