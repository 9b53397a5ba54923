/*
 * Classifies host strings as IPv4 or IPv6 literals. When an application-supplied AddressCallback
 * is registered, the check is delegated to it; otherwise AddressUtils is used. The callback lives
 * in one static field shared by every caller, so setting it changes behaviour for the whole
 * process.
 */
package com.mobile.emm.ssl.sdk.core;

import com.mobile.emm.ssl.sdk.AddressCallback;
import com.mobile.emm.ssl.sdk.util.AddressUtils;

/**
 * Description: Manager represent Whether the address is an IPV4/V6 address
 * <p>
 */
public class SslAddressManager {
    static String CALLBACK_NULL_ERROR_MSG = "addressCallback is null, please call setsAddressCallback() to set callback. The callback impl is usually recommended by org.apache.http.conn.util.InetAddressUtils.isXXX()";
    static AddressCallback sAddressCallback;

    /**
     * get addressCallback
     */
    public static AddressCallback getAddressCallback() {
        return sAddressCallback;
    }

    /**
     * Users manually set addressCallback
     */
    public static void setsAddressCallback(AddressCallback addressCallback) {
        sAddressCallback = addressCallback;
    }

    public static boolean isIPv4Address(String input) {
        // The static field is copied into a local first, so a concurrent setsAddressCallback(null)
        // between the null check and the call cannot cause a NullPointerException.
        AddressCallback addressCallback = sAddressCallback;
        if (addressCallback != null) {
            return addressCallback.isIPv4Address(input);
        }
        return AddressUtils.isIpv4Address(input);
    }

    public static boolean isIPv6Address(String input) {
        AddressCallback addressCallback = sAddressCallback;
        if (addressCallback != null) {
            return addressCallback.isIPv6Address(input);
        }
        return AddressUtils.isIpv6Address(input);
    }

    public static boolean isIPv6StdAddress(String input) {
        AddressCallback addressCallback = sAddressCallback;
        if (addressCallback != null) {
            return addressCallback.isIPv6StdAddress(input);
        }
        // Without a callback, this method and isIPv6HexCompressedAddress use the same general IPv6
        // check, so all three IPv6 queries return the same answer.
        return AddressUtils.isIpv6Address(input);
    }

    public static boolean isIPv6HexCompressedAddress(String input) {
        AddressCallback addressCallback = sAddressCallback;
        if (addressCallback != null) {
            return addressCallback.isIPv6HexCompressedAddress(input);
        }
        return AddressUtils.isIpv6Address(input);
    }
}
