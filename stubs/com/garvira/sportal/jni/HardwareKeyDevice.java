// Stand-in for the hardware key device (TF card / USB key) that the native library "secure_portal"
// reads for the commands sys_ssl_read_key and sys_ssl_sign_cert. It holds no key until a run puts
// one in (insert: a private key, its certificate, the PIN); without one every read and sign
// answers "no device". What the key signs: the DER encoding of its own certificate (the one
// answered as "pem"), SHA256withRSA or SHA256withECDSA after the key's algorithm, the signature in
// base64. Both commands answer that signature, so either proves that the key is at hand.
package com.garvira.sportal.jni;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public final class HardwareKeyDevice {
    static final int ERR_PIN = 0x0F0000F3;
    static final int ERR_NO_KEY = 0x0F0000F4;

    private static PrivateKey key;
    private static X509Certificate cert;
    private static String pin;

    private HardwareKeyDevice() {
    }

    public static synchronized void insert(PrivateKey key, X509Certificate cert, String pin) {
        HardwareKeyDevice.key = key;
        HardwareKeyDevice.cert = cert;
        HardwareKeyDevice.pin = pin;
    }

    public static synchronized void remove() {
        insert(null, null, null);
    }

    /** sys_ssl_read_key (the certificate's fields and the signature) and sys_ssl_sign_cert (pem, signature). */
    static synchronized int answer(String cmd, JSONObject req, JSONObject ans) throws Exception {
        if (key == null) {
            ans.put("_errmsg", "未检测到硬件密钥设备");
            return ERR_NO_KEY;
        }
        if (!pin.equals(req.optString("pin"))) {
            ans.put("_errmsg", "PIN码错误");
            return ERR_PIN;
        }
        String alg = key.getAlgorithm();
        Signature s = Signature.getInstance("SHA256with" + ("EC".equals(alg) ? "ECDSA" : alg));
        s.initSign(key);
        s.update(cert.getEncoded());
        ans.put("pem", SecurePortalCommands.pemBase64(cert));
        ans.put("signature", android.util.Base64.encodeToString(s.sign(), android.util.Base64.NO_WRAP));
        if (cmd.equals("sys_ssl_read_key")) {
            ans.put("version", cert.getVersion());
            ans.put("subject_name", oneline(cert.getSubjectX500Principal()));
            ans.put("issuer_name", oneline(cert.getIssuerX500Principal()));
            ans.put("sn", cert.getSerialNumber().toString(16));
            ans.put("not_before", cert.getNotBefore().getTime() / 1000);
            ans.put("not_after", cert.getNotAfter().getTime() / 1000);
            // the device's serial: the first 8 bytes of its public key's SHA-256, in hex
            StringBuilder serial = new StringBuilder();
            byte[] d = MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded());
            for (int i = 0; i < 8; i++) serial.append(String.format("%02x", d[i] & 0xff));
            ans.put("key_serial", serial.toString());
        }
        return 0;
    }

    /** A name as the library writes it: "/C=CN/O=Corp/CN=olivia" (most significant part first). */
    private static String oneline(X500Principal name) {
        String[] parts = name.getName(X500Principal.RFC2253).split("(?<!\\\\),");
        StringBuilder s = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) s.append('/').append(parts[i]);
        return s.toString();
    }
}
