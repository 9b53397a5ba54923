/*
 * Pluggable checks of an IP string's form, each returning a boolean; SslSDK.setAddressCallback
 * hands an implementation to SslAddressManager.
 */
package com.mobile.emm.ssl.sdk;

/**
 *
 * <b><code>AddressCallback</code></b>
 * <p>
 * Checks the format of IP addresses.
 */
public interface AddressCallback {
    boolean isIPv6Address(String ip);

    boolean isIPv6HexCompressedAddress(String ip);

    boolean isIPv6StdAddress(String ip);

    boolean isIPv4Address(String ip);
}
