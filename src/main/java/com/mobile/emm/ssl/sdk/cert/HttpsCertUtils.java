/*
 * Loads X.509 certificates from file paths or Android assets and turns them into text for checks
 * and logs: subject common names, subject alternative names of a chosen type, and hex digests of
 * the whole encoding, the signature or the public key. All members are static and keep no state
 * between calls. The loaders feed the digest helpers, and every thumbprint method goes through
 * getCertDigest and then toHexStr. Most failures are logged and reported as null or a placeholder
 * string, while generateX509Certificate passes its CertificateException to the caller.
 */
package com.mobile.emm.ssl.sdk.cert;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.log.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class HttpsCertUtils {
    private static final String TAG = "HttpsCertUtils";
    /**
     * Upper-case digits make every hex result upper case, which matters because
     * compareCertSHA1Digest compares strings case-sensitively.
     */
    private static final char[] HEXCODE = "0123456789ABCDEF".toCharArray();
    /**
     * These are the GeneralName tag numbers that getSubjectAlternativeNames puts first in each
     * entry: 2 marks a dNSName and 7 an iPAddress.
     */
    static final int DNS_NAME_TYPE = 2;
    static final int IP_ADDRESS_TYPE = 7;

    /**
     * Splits the principal's string form at every comma and keeps the text after "CN=" in any
     * piece. For example, "CN=a.example, O=Org" yields the pieces "CN=a.example" and " O=Org", so
     * the result is ["a.example"].
     */
    public static String[] getCertSubjectCNs(X509Certificate cert) {
        LinkedList<String> cns = new LinkedList<String>();
        String certPrinciple = cert.getSubjectX500Principal().toString();

        // divides the principle into several parts by ","
        StringTokenizer st = new StringTokenizer(certPrinciple, ",");
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            // Just gets the common name.
            int cnStartIdx = nextToken.indexOf("CN=");
            if (cnStartIdx >= 0) {
                cnStartIdx = cnStartIdx + "CN=".length();
                cns.add(nextToken.substring(cnStartIdx));
            }
        }

        // When no piece contains "CN=", the result is null rather than an empty array, so callers
        // must check for null.
        return cns.isEmpty() ? null : cns.toArray(new String[cns.size()]);
    }

    public static String getCertSubjectCNsStr(X509Certificate cert) {
        // Arrays.toString turns a null array into the text "null", so a certificate without a CN
        // still gives a printable result.
        return Arrays.toString(getCertSubjectCNs(cert));
    }

    /**
     * Each entry from getSubjectAlternativeNames is a list holding the Integer type first and the
     * value second. Only String values are kept. The result is null for a null certificate or a
     * parse failure, and an empty list when the extension is missing.
     */
    public static List<String> extractSubjectAlts(X509Certificate cert, int type) {
        if (cert == null)
            return null;
        Collection<List<?>> subjectAlternativeNames = null;
        try {
            subjectAlternativeNames = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            Log.w(TAG, "extractSubjectAlts failed: " + e, e);
            return null;
        }
        List<String> altNames = new ArrayList<String>();
        // getSubjectAlternativeNames returns null when the certificate has no such extension, and
        // this check turns that case into an empty list.
        if (subjectAlternativeNames != null) {
            for (List<?> next : subjectAlternativeNames) {
                int altNameType = ((Integer) next.get(0)).intValue();
                // entries of type 0 are taken along with the requested type when their value is a string
                if ((altNameType == 0 || altNameType == type) && next.get(1) instanceof String)
                    altNames.add((String) next.get(1));
            }
        }
        return altNames;
    }

    /**
     * Gives "" for a null certificate, the text "null" when parsing fails, and otherwise a
     * bracketed list such as "[a.example, b.example]".
     */
    public static String getCertSubjectAlternativeNames(X509Certificate cert, String host, int type) {
        if (cert == null) {
            Log.w(TAG, "getCertSubjectAlternativeNames: cert == null");
            return "";
        }
        List<String> subjectAlts = extractSubjectAlts(cert, type);
        if (subjectAlts == null) {
            Log.w(TAG, "getCertSubjectAlternativeNames: subjectAlts == null");
            return "null";
        }
        return Arrays.toString(subjectAlts.toArray());
    }

    public static List<String> getCertSubjectAlternativeNames(X509Certificate cert, int type) {
        if (cert == null) {
            return null;
        }
        return extractSubjectAlts(cert, type);
    }

    /**
     * Returns a real null for a null certificate but the text "null" when the names cannot be
     * parsed, so callers see two different failure values.
     */
    public static String getCertSubjectAlternativeNamesStr(X509Certificate cert, int type) {
        if (cert == null) {
            return null;
        }
        List<String> subjectAlts = getCertSubjectAlternativeNames(cert, type);
        return subjectAlts == null ? "null" : Arrays.toString(subjectAlts.toArray());
    }

    /**
     * Returns the "Subject Alternative Name" ip address in the given certificate.
     * <p>
     * Subject Alternative Names are identified by a number, an IP address is numbered 7.
     */
    public static String getCertAddressSubjectAlternativeNamesStr(X509Certificate cert) {
        return getCertSubjectAlternativeNamesStr(cert, IP_ADDRESS_TYPE);
    }

    /**
     * Returns the dns "Subject Alternative Name" in the given certificate.
     * <p>
     * Subject Alternative Names are identified by a number, a DNS name is numbered 2.
     */
    public static String getCertDnsSubjectAlternativeNamesStr(X509Certificate cert) {
        return getCertSubjectAlternativeNamesStr(cert, DNS_NAME_TYPE);
    }

    /**
     * Builds a new factory on each call and reads one certificate from the stream. The stream is
     * not closed here, so each caller closes it.
     */
    public static X509Certificate generateX509Certificate(InputStream inputStream) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(inputStream);
    }

    /**
     * Takes a file-system path. The finally block closes the stream on every path, including the
     * successful return. The method returns null when the file is missing or does not parse.
     */
    public static X509Certificate generateFileCert(String cert) {
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(cert);
            X509Certificate fileCert = generateX509Certificate(fs);
            return fileCert;
        } catch (CertificateException e) {
            Log.e(TAG, "generateFileCert CertificateException: " + e, e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "generateFileCert FileNotFoundException: " + e, e);
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException ex) {
                    Log.e(TAG, "generateFileCert close failed: " + ex);
                }
            }
        }
        return null;
    }

    /**
     * Takes a name relative to the app's assets. IOException covers both a failed open and read
     * errors during parsing.
     */
    public static X509Certificate generateAssetFileCert(Context mContext, String cert) {
        InputStream inputStream = null;
        try {
            inputStream = mContext.getAssets().open(cert);
            X509Certificate fileCert = generateX509Certificate(inputStream);
            return fileCert;
        } catch (CertificateException e) {
            Log.e(TAG, "generateAssetFileCert CertificateException: " + e, e);
        } catch (IOException e) {
            Log.e(TAG, "generateAssetFileCert IOException: " + e, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e(TAG, "generateAssetFileCert close failed: " + ex);
                }
            }
        }
        return null;
    }

    /**
     * calculate SHA1
     *
     * @return SHA1值
     */
    public static String getAssertFileCertSHA1(Context context, String assertName) {
        // The result is upper-case hex with no separators, 40 characters long for SHA-1, or null
        // when the asset cannot be loaded.
        X509Certificate assertCert = generateAssetFileCert(context, assertName);
        if (null == assertCert) {
            Log.w(TAG, "getAssertFileCertSHA1: Failed to generate Assert FileCert" + assertName);
            return null;
        }
        return getCertSHA1Thumbprint(assertCert);
    }

    /**
     * Parses the file again on each call and returns its DER encoding, or null on any failure.
     */
    public static byte[] getFileCertEncoded(String file) {
        X509Certificate fileCert = generateFileCert(file);
        if (null != fileCert) {
            try {
                return fileCert.getEncoded();
            } catch (CertificateEncodingException e) {
                Log.e(TAG, "getFileCertEncoded failed: " + e, e);
            }
        }
        return null;
    }

    /**
     * Returns only the raw signature bits, not the whole certificate.
     */
    public static byte[] getFileCertSignature(String file) {
        X509Certificate fileCert = generateFileCert(file);
        if (null != fileCert) {
            return fileCert.getSignature();
        }
        return null;
    }


    /**
     * 比较服务器证书的签名参数(SHA1)和客户端预置的签名参数(SHA1)是否一致
     *
     * @param serverCert 服务器证书对象
     * @param destCertSha1s 客户端预置的签名参数(SHA1)
     */
    public static boolean compareCertSHA1Digest(X509Certificate serverCert,
                                                String...destCertSha1s) {
        // A null or empty list of expected values always fails the check.
        if (destCertSha1s == null || destCertSha1s.length == 0) {
            Log.w(TAG, "compareCertSHA1Digest: Invalid destCertSha1s= " + destCertSha1s);
            return false;
        }
        for (String destCertSha1 : destCertSha1s) {
            // A null certificate makes getCertDigest return null, and the isEmpty guard then makes
            // the check fail. Because the match is exact, expected values must be 40 upper-case
            // hex characters with no colons.
            String certDigest = getCertSHA1Thumbprint(serverCert);
            if (!TextUtils.isEmpty(certDigest) && certDigest.equals(destCertSha1)) {
                return true;
            }
        }
        Log.w(TAG, "compareCertSHA1Digest: Failed to verify serverCert=" + serverCert);
        Log.w(TAG, "compareCertSHA1Digest: destCertSha1s=" + Arrays.toString(destCertSha1s));
        return false;
    }

    /**
     * Gets certificate additional information
     *
     * @param cert X509Certificate to be formatted
     * @return Pretty formatted cert info
     */
    public static String getCertAdditionalInfo(X509Certificate cert) {
        if (cert == null) return "";
        StringBuilder sb = new StringBuilder();
        try {
            String certAddressSubjectAlternativeNamesStr = getCertAddressSubjectAlternativeNamesStr(cert);
            sb.append("SubjectAlternativeNames: ").append(certAddressSubjectAlternativeNamesStr);
            String certSubjectCNsStr = getCertSubjectCNsStr(cert);
            sb.append("\nCNs: ").append(certSubjectCNsStr);
        } catch (Exception ex) {
            Log.e(TAG, "getCertAdditionalInfo failed: " + ex, ex);
        }

        return sb.toString();
    }

    /**
     * Gets MD5 digest of input certificate
     *
     * @param cert X509Certificate to be formatted
     * @return MD5 digest of the input certificate
     */
    public static String getCertMD5Thumbprint(X509Certificate cert) {
        return getCertDigest(cert, "MD5");
    }

    public static String getThumbprint(X509Certificate serverCert) {
        return getCertSHA1Thumbprint(serverCert);
    }

    public static String getCertSHA1Thumbprint(X509Certificate cert) {
        return getCertDigest(cert, "SHA-1");
    }

    /**
     * Gets SHA-256 digest of input certificate
     *
     * @param cert X509Certificate to be formatted
     * @return SHA-256 digest of the input certificate
     */
    public static String getCertSHA256Thumbprint(X509Certificate cert) {
        return getCertDigest(cert, "SHA-256");
    }

    /**
     * Hashes the full DER encoding. MD5 gives 16 bytes (32 hex characters), SHA-1 gives 20 (40)
     * and SHA-256 gives 32 (64). An unknown algorithm, a null certificate or an encoding error all
     * lead to null.
     */
    public static String getCertDigest(X509Certificate cert, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(cert.getEncoded());
            return toHexStr(md.digest());
        } catch (Exception e) {
            Log.e(TAG, "getCertDigest failed: " + e, e);
        }
        return null;
    }

    /**
     * Hashes only the signature bytes, so the result differs from the thumbprint that
     * getCertDigest computes over the same certificate.
     */
    public static String getCertSignatureDigest(X509Certificate cert, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(cert.getSignature());
            return toHexStr(md.digest());
        } catch (Exception e) {
            Log.e(TAG, "getCertSignatureDigest failed: " + e, e);
        }
        return null;
    }

    /**
     * Hashes the public key's encoded form, so certificates that share one key give the same
     * value.
     */
    public static String getCertPublicKeyDigest(X509Certificate cert, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(cert.getPublicKey().getEncoded());
            return toHexStr(md.digest());
        } catch (Exception e) {
            Log.e(TAG, "getCertPublicKeyDigest failed: " + e, e);
        }
        return null;
    }

    /**
     * Any exception, including one from a null certificate, is logged and becomes null.
     */
    public static String getCertSignatureHex(X509Certificate cert) {
        try {
            return toHexStr(cert.getSignature());
        } catch(Exception e) {
            Log.e(TAG, "getCertSignatureHex failed: " + e, e);
        }
        return null;
    }

    public static String getCertPublicKeyHex(X509Certificate cert) {
        try {
            return toHexStr(cert.getPublicKey().getEncoded());
        } catch(Exception e) {
            Log.e(TAG, "getCertPublicKeyHex failed: " + e, e);
        }
        return null;
    }

    public static String getCertSigAlgName(X509Certificate cert) {
        try {
            return cert.getSigAlgName();
        } catch(Exception e) {
            Log.e(TAG, "getCertSigAlgName failed: " + e, e);
        }
        return null;
    }

    /**
     * Converts binary data into hexadecimal string
     *
     * @param bytes Binary data to convert
     * @return The converted hexadecimal string
     */
    public static String toHexStr(byte[] bytes) {
        // Null input gives null, but an empty array gives "[]" rather than an empty string.
        if (bytes == null) {
            return null;
        }
        if (bytes.length == 0) {
            return "[]";
        }
        int len = bytes.length;
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // The high nibble is written first, and the mask removes the sign extension from the
            // shift. For byte 0xAF (-81), shifting by 4 gives -6, masking gives 10, which prints
            // "A", and the low nibble 0xF prints "F", for "AF".
            sb.append(HEXCODE[(bytes[i] >> 4) & 0x0F]);
            sb.append(HEXCODE[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }
}
