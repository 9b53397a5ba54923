/*
 * Diagnostic helpers that log a certificate's details: the subject name, MD5, SHA-1 and SHA-256
 * thumbprints, signature algorithm, signature and public-key hex, and their SHA-1 digests. It
 * extends HttpsCertUtils so those digest helpers can be called unqualified. loadCert opens a key
 * store file, takes the certificate under its first alias and passes it to printCertInfo, while
 * printCertKeys loads a fixed PKCS12 store and writes its key material to standard output.
 */
package com.mobile.emm.ssl.sdk.cert;

import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CertInfoPrinter extends HttpsCertUtils {

    private static final String TAG = "CertInfoPrinter";

    public static void loadCert(String keyFile, String keyPassword, String keyStoreType) {
        try {
            InputStream ksfile = new FileInputStream(keyFile);
            char[] keyStorePass = null;
            // A null or blank password loads the store with a null password instead of an empty
            // char array.
            if (keyPassword != null && !keyPassword.trim().equals("")) { //检查有没有密码
                keyStorePass = keyPassword.toCharArray();
            } else {
                Log.w(TAG, "loadCert: No cert  password.");
            }
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            ks.load(ksfile, keyStorePass);
            ksfile.close();
            Enumeration<String> en = ks.aliases();
            String keyAlias = null;
            // Only the first alias is read, so other entries in a multi-entry store are never
            // printed.
            if (en.hasMoreElements()) {
                keyAlias = en.nextElement();
            }
            X509Certificate cert = (X509Certificate) ks.getCertificate(keyAlias);

            printCertInfo(cert);
        } catch (Exception e) {
            com.mobile.emm.ssl.sdk.log.Log.e(TAG, "loadCert failed: " + e, e);
        }
    }

    public static void printCertInfos(X509Certificate[] certs) {
        // Each certificate's failures are caught inside printCertInfo, so one bad certificate does
        // not stop the rest; a null array throws here.
        for (X509Certificate cert : certs) {
            printCertInfo(cert);
        }
    }

    public static void printCertInfo(X509Certificate cert) {
        try {
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: cert=" + cert);
            String subjectDN = cert.getSubjectDN().toString();
            // The name is the text between the first two double quotes: for a subject of CN="abc",
            // O=Org it yields abc. Without a quote, indexOf returns -1 in both steps, substring(0,
            // -1) throws, and the catch below logs the failure before any digest line is written.
            int indexOfAt = subjectDN.indexOf("\"");
            subjectDN = subjectDN.substring(indexOfAt + 1);
            String certHostName = subjectDN.substring(0, subjectDN.indexOf("\""));
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: Cert account= " + certHostName);
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: MD5= " + getCertMD5Thumbprint(cert));
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: SHA1= " + getCertSHA1Thumbprint(cert));
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: SHA256= " + getCertSHA256Thumbprint(cert));
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: sigAlgName= " + getCertSigAlgName(cert));
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: certSignatureHex= " + getCertSignatureHex(cert));
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: signatureDigest= " + getCertSignatureDigest(cert, "SHA-1"));
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: certPublicKeyHex= " + getCertPublicKeyHex(cert));
            com.mobile.emm.ssl.sdk.log.Log.i(TAG, "printCertInfo: certPublicKeyDigest= " + getCertPublicKeyDigest(cert, "SHA-1"));
        } catch (Exception e) {
            com.mobile.emm.ssl.sdk.log.Log.e(TAG, "printCertInfo failed: " + e, e);
        }
    }

    public static void printCertKeys() {
        try {
            InputStream ksfile = new FileInputStream("pxf文件地址");
            char[] keyStorePass = null;
            String keyPassword = "1234567890";
            // A blank password is turned into null, matching the rule in loadCert.
            keyStorePass = keyPassword.trim().equals("") ? null : keyPassword.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(ksfile, keyStorePass);
            ksfile.close();
            String keyAlias = null;
            Enumeration<String> en = ks.aliases();
            if (en.hasMoreElements()) {
                keyAlias = (String) en.nextElement();
                System.out.println("keyPFXFile////:" + keyAlias);
            }
            // Key and certificate are both taken from the first alias, so the printed pair belongs
            // to one entry.
            PrivateKey privateKey = (PrivateKey) ks.getKey(keyAlias, keyStorePass);
            Certificate ct = ks.getCertificate(keyAlias);
            PublicKey pbk = ct.getPublicKey();
            // Output goes to System.out, not the SDK log used elsewhere in this class.
            System.out.println("cert class = " + ct.getClass().getName());
            System.out.println("cert = " + ct);
            System.out.println("public key = " + pbk);
            System.out.println("private key = " + privateKey);
            System.out.println("private encode = " + Base64.encode(privateKey.getEncoded(), 0));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
