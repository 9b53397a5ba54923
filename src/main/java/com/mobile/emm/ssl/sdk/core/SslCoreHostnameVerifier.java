/*
 * Checks that a server certificate matches the host a connection was made to. verify(String,
 * SSLSession) and verifySocketHost both lead to doVerify. doVerify either hands the whole decision
 * to a custom SSLHostnameCallback, skips checking when host verification is disabled, or reads the
 * leaf certificate's subject alternative names and CNs and passes them to the array-based verify.
 * That method prefers alternative names over the CN, normalises IPv6 literals, and compares names
 * exactly or by wildcard through matchIdentity, throwing SSLException on a mismatch.
 */
package com.mobile.emm.ssl.sdk.core;

import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.SSLHostnameCallback;
import com.mobile.emm.ssl.sdk.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Verifies the host against the subject alternative names or the common name of the server
 * certificate, unless a custom hostname callback is set.
 */
public class SslCoreHostnameVerifier implements HostnameVerifier {
    private static final String TAG = "SslCoreHostnameVerifier";
    /**
     * These are general-name type codes as returned by X509Certificate.getSubjectAlternativeNames:
     * 2 selects dNSName entries and 7 selects iPAddress entries.
     */
    static final int DNS_NAME_TYPE = 2;
    static final int IP_ADDRESS_TYPE = 7;
    private static final boolean CERT_HOST_VERIFY_ENaBLED = true;
    private boolean mHostVerifyEnabled = CERT_HOST_VERIFY_ENaBLED;
    /**
     * When this is non-null, it overrides both the built-in matching and mHostVerifyEnabled.
     */
    SSLHostnameCallback mCustomHostnameCallback;

    /**
     * Second-level labels for which wildcards under a two-letter country code are rejected
     */
    static final String[] BAD_COUNTRY_2LDS = new String[] {"ac", "co", "com", "ed", "edu", "go",
        "gouv", "gov", "info", "lg", "ne", "net", "or", "org"};

    static {
        // Sorting is required because validCountryWildcard looks labels up with
        // Arrays.binarySearch, which only works on a sorted array.
        Arrays.sort(BAD_COUNTRY_2LDS);
    }

    public SslCoreHostnameVerifier() {
        Log.i(TAG, "setCustomHostnameCallback: default");
    }

    public SslCoreHostnameVerifier(SSLHostnameCallback hostnameCallback) {
        Log.i(TAG, "SslCoreHostnameVerifier: hostnameCallback=" + hostnameCallback);
        mCustomHostnameCallback = hostnameCallback;
    }

    public SslCoreHostnameVerifier(boolean certHostVerifyEnabled) {
        Log.i(TAG, "SslCoreHostnameVerifier: hostVerifyEnabled=" + certHostVerifyEnabled);
        mHostVerifyEnabled = certHostVerifyEnabled;
    }

    public void setCustomHostnameCallback(SSLHostnameCallback hostnameCallback) {
        Log.i(TAG, "setCustomHostnameCallback: " + hostnameCallback);
        mCustomHostnameCallback = hostnameCallback;
    }

    /**
     * setCertHostVerifyEnabled
     */
    public void setCertHostVerifyEnabled(boolean enabled) {
        mHostVerifyEnabled = enabled;
    }

    /**
     * isHostVerifyEnabled
     */
    public boolean isHostVerifyEnabled() {
        return mHostVerifyEnabled;
    }

    private boolean isIPv4Address(String host) {
        return SslAddressManager.isIPv4Address(host);
    }

    private boolean isIPv6Address(String host) {
        return SslAddressManager.isIPv6Address(host);
    }

    /**
     * Only SSLException is turned into false. The IllegalArgumentException for a null session, and
     * any other runtime exception from doVerify, still reaches the caller.
     */
    @Override
    public boolean verify(String host, SSLSession sslSession) {
        try {
            doVerify(host, sslSession);
            return true;
        } catch (SSLException e) {
            Log.e(TAG, "verify: failed ex=" + e);
        }
        return false;
    }

    /**
     * doVerify
     */
    public void doVerify(String host, SSLSession session) throws SSLException {
        if (session == null) {
            Log.e(TAG, "doVerify: session is null");
            throw new IllegalArgumentException("Method...");
        }
        // The callback takes precedence over the disabled flag, so a set callback still runs after
        // setCertHostVerifyEnabled(false).
        if (mCustomHostnameCallback != null) {
            Log.i(TAG, "doVerify: Starting verify by Custom Hostname Callback="
                    + mCustomHostnameCallback);
            mCustomHostnameCallback.verify(host, session);
            Log.i(TAG, "doVerify: Finished by Custom Hostname Callback=" + mCustomHostnameCallback);
        }
        else if (!isHostVerifyEnabled()) {
            Log.i(TAG, "doVerify: cert host verify not enabled");
        }
        else {
            // Index 0 of the peer chain is the server's own certificate; the entries after it are
            // its issuers.
            Certificate[] serverCertificates = session.getPeerCertificates();
            Certificate certificate = serverCertificates[0];
            X509Certificate serverCert = (X509Certificate) certificate;
            boolean addressIPv4 = isIPv4Address(host);
            boolean addressIPv6 = isIPv6Address(host);
            int subjectType = DNS_NAME_TYPE;
            if (addressIPv4 || addressIPv6) {
                subjectType = IP_ADDRESS_TYPE;
            }
            Log.d(TAG, "doVerify: host=" + host + ", subjectType= " + subjectType
                    + ", server cert=" + serverCert);
            String[] subjectAlts = extractSubjectAltArray(serverCert, subjectType);
            String[] cns = getCNs(serverCert);
            // This always uses non-strict mode, so wildcards cover any number of leading labels
            // and country-code second-level names are not filtered.
            verify(host, cns, subjectAlts);
        }

    }

    /**
     * verify
     */
    public final void verify(String host, String[] cns, String[] subjectAlts, boolean strictWithSubDomains)
            throws SSLException {
        Log.i(TAG, "verify: Inputted host=" + host + ", server cert cns=" + Arrays.toString(cns)
                + ", subjectAlts=" + Arrays.toString(subjectAlts));

        // Only the first CN takes part in matching; any further CNs are ignored.
        String cn = null;
        if (cns != null && cns.length > 0) {
            cn = cns[0];
        } // end of if
        List<String> subjectAltList = null;
        if (subjectAlts != null && subjectAlts.length > 0) {
            subjectAltList = Arrays.asList(subjectAlts);
        } // end of if
        // For IPv6 hosts the lowercased literal is normalised, so that compressed and expanded
        // spellings of one address compare equal, such as ::1 and 0:0:0:0:0:0:0:1.
        String hostName = host;
        if (isIPv6Address(host)) {
            hostName = normaliseAddress(host.toLowerCase(Locale.ROOT));
        } // end of if
        // When the certificate has alternative names of the requested type, the CN is never
        // consulted, even if every alternative name fails to match. The first matching entry ends
        // verification successfully.
        if (subjectAltList != null) {
            for (String entry : subjectAltList) {
                // IPv6 addresses are compared in normalised form
                String subjectAlt = isIPv6Address(entry) ? normaliseAddress(entry) : entry;
                if (matchIdentity(hostName, subjectAlt, strictWithSubDomains)) {
                    return;
                }
            }
            Log.e(TAG, "verify failed: host<" + host
                    + "> doesn't match any of the cert subject alternative names: "
                    + Arrays.toString(subjectAltList.toArray()));
            throw new SSLException("Certificate for <" + host
                    + "> doesn't match any " + "of the subject alternative names: " + subjectAltList);
        }
        else if (cn != null) {
            // CN = commonName
            String comparedCn = isIPv6Address(cn) ? normaliseAddress(cn) : cn;
            // This branch is reached only when there are no alternative names of the requested
            // type. A CN match returns normally, and a mismatch throws SSLException.
            if (!matchIdentity(hostName, comparedCn, strictWithSubDomains)) {
                Log.e(TAG, "verify failed: host<" + host
                        + "> doesn't match cert common name of the certificate cn: " + cn);
                throw new SSLException("Certificate for <" + host
                        + "> doesn't match " + "common name of the certificate subject: " + cn);
            } 
        }
        else {
            // With neither alternative names nor a CN there is nothing to compare, so verification
            // always fails here.
            Log.e(TAG, "verify failed: host<" + host
                    + ">, cert  doesn't contain a common name and does not have alternative names");
            throw new SSLException("Certificate subject for <" + host
                    + "> doesn't contain " + "a common name and does not have alternative names");
        } 
    }

    /**
     * Matches the host against the identity, which may start with a wildcard label
     */
    private static boolean matchIdentity(String host, String identity, boolean strictWithSubDomains) {
        // Both sides are lowercased with Locale.ROOT, so matching ignores case and does not depend
        // on the device locale.
        if (host == null) {
            return false;
        }
        String lcHost = host.toLowerCase(Locale.ROOT);
        String lcIdentity = identity.toLowerCase(Locale.ROOT);
        String[] wildcardSubs = lcIdentity.split("\\.");
        // Wildcard handling needs at least three labels with the first ending in '*'. For example,
        // *.example.com qualifies, while *.com does not and is compared literally. In strict mode,
        // names such as *.co.uk are also refused by validCountryWildcard.
        boolean doWildcard = wildcardSubs.length >= 3 && wildcardSubs[0].endsWith("*")
                && (!strictWithSubDomains || validCountryWildcard(wildcardSubs));
        if (doWildcard) {
            boolean match;
            String firstSubWildcardRegexp = wildcardSubs[0];
            // With a prefix, as in identity api*.example.com, the prefix is api and the suffix is
            // .example.com. Host api1.example.com starts with api, and its remainder 1.example.com
            // ends with the suffix, so it matches.
            if (firstSubWildcardRegexp.length() > 1) {
                String prefix = firstSubWildcardRegexp.substring(0,
                        firstSubWildcardRegexp.length() - 1);
                String suffix = lcIdentity.substring(firstSubWildcardRegexp.length());
                String firstHostSub = lcHost.substring(prefix.length());
                match = lcHost.startsWith(prefix) && firstHostSub.endsWith(suffix);
            }
            else {
                // A bare '*' label, as in *.example.com, leaves the suffix .example.com, so
                // non-strict matching accepts a.example.com and also a.b.example.com.
                String suffix = lcIdentity.substring(1);
                match = lcHost.endsWith(suffix);
            }
            // Strict mode also requires equal dot counts. For example, a.example.com (2 dots)
            // matches *.example.com (2 dots), while a.b.example.com (3 dots) does not.
            return match && (!strictWithSubDomains ||
                    countDots(lcHost) == countDots(lcIdentity)
            );
        }
        // Without a usable wildcard, the names must be equal after lowercasing.
        return lcHost.equals(lcIdentity);
    }

    public void verifySocketHost(String host, SSLSocket sslSocket) throws IOException {
        Log.d(TAG, "verifySocketHost: host=" + host + ", ssl socket=" + sslSocket);
        if (TextUtils.isEmpty(host)) {
            Log.e(TAG, "verifySocketHost: Invalid host=" + host);
            throw new IllegalArgumentException("Host may not be null");
        } // end of if
        if (sslSocket == null) {
            Log.e(TAG, "verifySocketHost: ssl socket is null");
            throw new IllegalArgumentException("ssl socket be null");
        } // end of if
        // If the socket returns no session, the session is read again after querying the input
        // stream. If it is still null, a handshake is forced before a third read. A session that
        // stays null makes doVerify throw IllegalArgumentException.
        SSLSession session = sslSocket.getSession();
        if (session == null) {
            Log.i(TAG, "verifySocketHost: Input available len=" + sslSocket.getInputStream().available());
            session = sslSocket.getSession();
            Log.d(TAG, "verifySocketHost: Input Stream session=" + session);
            if (session == null) {
                sslSocket.startHandshake();
                session = sslSocket.getSession();
                Log.i(TAG, "verifySocketHost: Handshake session=" + session);
            } // end of if
        } // end of if
        doVerify(host, session);
    }

    private static boolean validCountryWildcard(String[] wildcardSubs) {
        // Only three-label names whose final label has two letters are checked. For example,
        // *.co.uk splits into [*, co, uk], and co is in BAD_COUNTRY_2LDS, so the result is false;
        // *.example.uk and *.a.b.uk return true.
        if (wildcardSubs.length == 3 && wildcardSubs[2].length() == 2) {
            return Arrays.binarySearch(BAD_COUNTRY_2LDS, wildcardSubs[1]) < 0;
        }
        return true;
    }

    public static boolean acceptableCountryWildcard(String cn) {
        // Splits the name on dots and applies the same country-code rule; the name does not need
        // to contain a wildcard.
        String[] wildcardSubs = cn.split("\\.");
        return validCountryWildcard(wildcardSubs);
    }

    /**
     * Extracts a list of all DNS subject alternatives from a certificate.
     * <p>
     * Only subject alternatives of type {@code dNSName} are extracted.
     * </p>
     */
    public static String[] getDNSSubjectAlts(X509Certificate cert) {
        // Returns null rather than an empty array when the certificate has no dNSName entries.
        List<String> subjectAlts = extractSubjectAlts(cert, DNS_NAME_TYPE);
        String[] subjectAltsResult = null;
        if (subjectAlts != null && !subjectAlts.isEmpty()) {
            subjectAltsResult = subjectAlts.toArray(new String[subjectAlts.size()]);
        }
        return subjectAltsResult;
    }

    public static int countDots(final String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '.') {
                count++;
            } // end of if
        }
        return count;
    }
    /**
     * verify
     */
    public final void verify(String host, String[] cns, String[] subjectAlts)
            throws SSLException {
        verify(host, cns, subjectAlts, false);
    }

    static String[] extractSubjectAltArray(X509Certificate cert, int subjectType) {
        // Returns null when no entries of subjectType exist, which makes verify fall back to the
        // CN.
        List<String> subjectAlts = extractSubjectAlts(cert, subjectType);
        String[] subjectAltsResult = null;
        if (subjectAlts != null && !subjectAlts.isEmpty()) {
            subjectAltsResult = subjectAlts.toArray(new String[0]);
        }
        return subjectAltsResult;
    }

    /**
     * extractSubjectAlts
     */
    static List<String> extractSubjectAlts(X509Certificate cert, int subjectType) {
        Collection<?> c = null;
        // A parsing failure is logged and treated the same as a certificate with no alternative
        // names.
        try {
            // Returns a collection of List objects, or null if no such extension exists.
            c = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            Log.e(TAG, "extractSubjectAlts: getSubjectAlternativeNames failed: " + e);
        }
        List<String> subjectList = null;
        if (c != null) {
            // Each entry is a list whose first element is the Integer type and whose second is the
            // value. For types 2 and 7 the value is a String, and entries of other types are
            // skipped. The result list is created lazily, so callers get null rather than an empty
            // list when nothing matches.
            for (Object o : c) {
                List<?> list = (List<?>) o;
                int type = ((Integer) list.get(0)).intValue();
                if (type == subjectType) {
                    String s = (String) list.get(1);
                    if (subjectList == null) {

                        subjectList = new ArrayList<>();
                    }
                    subjectList.add(s);
                }
            }
        }
        return subjectList;
    }

    /**
     * Convert IPv6 address to a normalised form for comparison purposes.
     */
    static String normaliseAddress(String hostname) {
        if (hostname == null) {
            return hostname;
        }
        String resultHostName = hostname;
        try {
            // Callers in this class pass only strings that SslAddressManager classified as IPv6
            // literals. InetAddress parses these and formats them in full uncompressed form. On
            // UnknownHostException the input is returned unchanged.
            InetAddress inetAddress = InetAddress.getByName(hostname);
            resultHostName = inetAddress.getHostAddress();
        } catch (UnknownHostException unkh) {
            // the input is returned unchanged
        }

        return resultHostName;
    }

    /**
     * Returns the CN values of the certificate subject, or null if there are none
     */
    public static String[] getCNs(X509Certificate cert) {
        LinkedList<String> list = new LinkedList<String>();
        String subjectPrincipal = cert.getSubjectX500Principal().toString();
        StringTokenizer st = new StringTokenizer(subjectPrincipal, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int x = token.indexOf("CN=");
            if (x >= 0) {
            	String value = token.substring(x + "CN=".length());
            	list.add(value);
            }
        } 

        // Returns null instead of an empty array when no CN is present, which verify treats as
        // having no common name.
        if (!list.isEmpty()) {
            String[] cns = new String[list.size()];
            list.toArray(cns);
            return cns;
        }
        return null;
    }

    @Override
    public String toString() {
        // The identity hash code tells verifier instances apart in log output.
        return "SslCoreHostnameVerifier{" +
                "hashCode=" + System.identityHashCode(this) +
                ", mHostVerifyEnabled=" + mHostVerifyEnabled +
                ", mCustomHostnameCallback=" + mCustomHostnameCallback +
                '}';
    }
}
