// Stand-in for the native library "secure_portal": its control commands (nativeExeCmd, and the
// same commands over JRPC and /_inner/control/) answered from the state kept here, and its log file.
package com.garvira.sportal.jni;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecurePortalCommands {
    private static final SecurePortalCommands INSTANCE = new SecurePortalCommands();

    static SecurePortalCommands get() {
        return INSTANCE;
    }

    private final File logFile;
    private final byte[] vspaceKey = new byte[32];   // the library's own key for vspace_crypt_*
    private final SecureRandom random = new SecureRandom();

    // state set by the commands
    String vpnHost = "";
    int vpnPort = 0;
    String vpnSni = "";
    boolean vpnIpFixed;
    JSONObject userData = new JSONObject();
    JSONObject ncData = new JSONObject();
    JSONObject bypass = new JSONObject();
    JSONObject deviceInfo = new JSONObject();
    JSONObject oem = new JSONObject();
    JSONObject smx = new JSONObject();
    JSONObject tunnelOption = new JSONObject();
    JSONObject authExtra = new JSONObject();
    JSONObject errorMessages = new JSONObject();
    JSONObject keepalive = new JSONObject();
    int timeoutConnect = 60;
    int timeoutIo = 30;
    String logLevel = "info";
    boolean tunnelEnabled = true;
    KeyStore clientCert;
    char[] clientCertPassword;
    final Map<String, String> fingerprints = Collections.synchronizedMap(new HashMap<String, String>());

    private SecurePortalCommands() {
        File f;
        try {
            f = File.createTempFile("secure_portal-", ".log");
        } catch (IOException e) {
            f = new File(System.getProperty("java.io.tmpdir"), "secure_portal.log");
        }
        logFile = f;
        random.nextBytes(vspaceKey);
    }

    synchronized void resetSession() {
        vpnHost = "";
        vpnPort = 0;
        vpnSni = "";
        vpnIpFixed = false;
        userData = new JSONObject();
        ncData = new JSONObject();
        bypass = new JSONObject();
        tunnelEnabled = true;
        clientCert = null;
        clientCertPassword = null;
        fingerprints.clear();
    }

    int writeLog(byte[] log, int n) {
        synchronized (logFile) {
            return appendLog(log, n);
        }
    }

    private int appendLog(byte[] log, int n) {
        try {
            FileOutputStream out = new FileOutputStream(logFile, true);
            try {
                out.write(log, 0, Math.min(n, log.length));
                out.write('\n');
            } finally {
                out.close();
            }
            return n;
        } catch (IOException e) {
            return -1;
        }
    }

    void log(String line) {
        byte[] b = ("[secure_portal] " + line).getBytes(StandardCharsets.UTF_8);
        writeLog(b, b.length);
    }

    /** Runs one command; fills ans (with "_errcode" as a string) and returns the code. */
    synchronized int exec(String cmd, String cfg, JSONObject ans) {
        int code;
        try {
            JSONObject req = cfg == null || cfg.trim().isEmpty() ? new JSONObject() : new JSONObject(cfg);
            code = run(cmd == null ? "" : cmd, req, ans);
        } catch (Exception e) {
            code = 1;
            put(ans, "_errmsg", cmd + ": " + e);
        }
        if (!ans.has("_errcode")) put(ans, "_errcode", String.valueOf(code));
        return code;
    }

    private int run(String cmd, JSONObject req, JSONObject ans) throws Exception {
        if (cmd.isEmpty()) {
            return 0;
        } else if (cmd.equals("sys_set_info")) {
            deviceInfo = req;
            return 0;
        } else if (cmd.equals("get_debug")) {
            boolean debug = logLevel.equals("trace") || logLevel.equals("debug") || logLevel.equals("all");
            ans.put("debug", debug ? 1 : 0);
            ans.put("log_level_name", logLevel);
            return debug ? 1 : 0;
        } else if (cmd.startsWith("log_set_")) {
            logLevel = cmd.substring("log_set_".length());
            return 0;
        } else if (cmd.equals("sys_log_perform")) {
            if (!"flush".equals(req.optString("action"))) {
                ans.put("_errmsg", "unknown action " + req.optString("action"));
                return 1;
            }
            ans.put("filepath", logFile.getAbsolutePath());
            return 0;
        } else if (cmd.equals("session_set_vpn")) {
            vpnHost = req.optString("vpn_host");
            vpnPort = req.optInt("vpn_port");
            vpnSni = req.optString("vpn_sni", vpnHost);
            vpnIpFixed = "1".equals(req.optString("vpn_ip_fixed"));
            return 0;
        } else if (cmd.equals("ha_set_vpn_address")) {
            vpnHost = req.optString("vpn_host");
            vpnPort = req.optInt("vpn_port");
            return 0;
        } else if (cmd.equals("session_get_vpn")) {
            String ip = vpnHost;
            try {
                ip = InetAddress.getByName(vpnHost).getHostAddress();
            } catch (Exception e) {
                // unresolvable: report the name as set
            }
            ans.put("vpn_ip", ip);
            ans.put("vpn_port", vpnPort);
            return 0;
        } else if (cmd.equals("session_set_userdata")) {
            userData = req;
            if (req.optInt("uid") > 0) log("session user " + req.optString("username"));
            return 0;
        } else if (cmd.equals("session_get_whoami")) {
            return userData.optInt("uid");
        } else if (cmd.equals("session_set_ncdata")) {
            ncData = req;
            return 0;
        } else if (cmd.equals("session_set_bypass")) {
            bypass = req;
            return 0;
        } else if (cmd.equals("session_set_auth_extra")) {
            authExtra = req;
            return 0;
        } else if (cmd.equals("session_set_tunnel")) {
            String state = req.optString("state");
            if (state.equals("1")) tunnelEnabled = true;
            else if (state.equals("2")) tunnelEnabled = false;
            ans.put("tunnel_enable", tunnelEnabled ? 1 : 0);
            return 0;
        } else if (cmd.equals("ssl_certificate_set")) {
            KeyStore ks = openPfx(req.optString("pfx_base64"), req.optString("password"));
            if (ks == null) {
                ans.put("_errmsg", "证书文件或密码错误");
                return 1;
            }
            clientCert = ks;
            clientCertPassword = req.optString("password").toCharArray();
            return 0;
        } else if (cmd.equals("sys_ssl_extract_pfx")) {
            KeyStore ks = openPfx(req.optString("pfx_base64"), req.optString("password"));
            if (ks == null) {
                ans.put("_errmsg", "证书文件或密码错误");
                return 1;
            }
            JSONArray pems = new JSONArray();
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                Certificate[] chain = ks.getCertificateChain(alias);
                if (chain == null && ks.getCertificate(alias) != null) chain = new Certificate[]{ks.getCertificate(alias)};
                for (int i = 0; chain != null && i < chain.length; i++) {
                    pems.put(pemBase64(chain[i]));
                }
            }
            ans.put("pem_base64", pems);
            return 0;
        } else if (cmd.equals("ssl_fingerprint_put")) {
            String host = req.optString("host");
            if (host.isEmpty() || req.isNull("host")) {
                fingerprints.clear();
            } else {
                fingerprints.put(host + ":" + req.optString("port", "443"), normalize(req.optString("fingerprint")));
            }
            return 0;
        } else if (cmd.equals("message")) {
            if (!"ssl_fingerprint_check".equals(req.optString("msgid"))) {
                ans.put("_errmsg", "unknown message " + req.optString("msgid"));
                return 1;
            }
            String sni = req.optString("servername", req.optString("host"));
            Certificate cert = SecurePortalProxy.serverCertificate(req.optString("host"), req.optInt("port", 443), sni);
            return fingerprintMatches(cert, req.optString("fingerprint")) ? 0 : 1;
        } else if (cmd.equals("sys_set_ssl_smx")) {
            if (req.has("sm4_mode")) {
                smx.put("sm4_mode", req.optString("sm4_mode"));
                return 0;
            }
            if (!req.optString("container").isEmpty() || !req.optString("pin").isEmpty()) {
                ans.put("_errmsg", "未检测到硬件密钥设备");
                return 0x0F0000F1;
            }
            smx.put("cipher", req.optString("cipher"));
            return 0;
        } else if (cmd.equals("sys_ssl_read_key") || cmd.equals("sys_ssl_sign_cert")) {
            return HardwareKeyDevice.answer(cmd, req, ans);
        } else if (cmd.equals("tunnel_set_option")) {
            tunnelOption = req;
            return 0;
        } else if (cmd.equals("vspace_erase")) {
            random.nextBytes(vspaceKey);   // what was encrypted before can no longer be read
            return 0;
        } else if (cmd.equals("sys_get_hook")) {
            ans.put("net", 0);   // traffic is not hooked: the app goes through the local proxy
            ans.put("vspace", 0);
            return 0;
        } else if (cmd.equals("vspace_crypt_file")) {
            return cryptFile(req, ans);
        } else if (cmd.equals("vspace_crypt_buffer")) {
            return cryptBuffer(req, ans);
        } else if (cmd.equals("get_secure_string_value")) {
            return 0;   // this library holds no secure strings: no "value"
        } else if (cmd.equals("sys_set_oem")) {
            for (java.util.Iterator<String> it = req.keys(); it.hasNext(); ) {
                String k = it.next();
                oem.put(k, req.get(k));
            }
            return 0;
        } else if (cmd.equals("sys_set_ssl_timeout")) {
            timeoutConnect = req.optInt("vpn_timeout_connect", timeoutConnect);
            timeoutIo = req.optInt("vpn_timeout_io", timeoutIo);
            return 0;
        } else if (cmd.equals("net_set_socket_keepalive_param")) {
            keepalive = req;
            return 0;
        } else if (cmd.equals("sys_put_error_messages")) {
            errorMessages = req;
            return 0;
        } else if (cmd.equals("tools_probe_ipinfo")) {
            ans.put("public_ip", ownAddress());
            ans.put("carrier", "");
            ans.put("location", "");
            return 0;
        } else if (cmd.equals("sys_drop_tunnel")) {
            int n = SecurePortalProxy.get().drop(req.optInt("app_port"));
            ans.put("dropped", n);
            return 0;
        }
        ans.put("_errmsg", "unknown command " + cmd);
        return -1;
    }

    private static KeyStore openPfx(String b64, String password) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(Base64.decode(b64, Base64.DEFAULT)), password.toCharArray());
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                if (ks.isKeyEntry(e.nextElement())) return ks;
            }
        } catch (Exception e) {
            // wrong file or password
        }
        return null;
    }

    /** A certificate as PEM text, that text in base64 (how the library hands certificates on). */
    static String pemBase64(Certificate cert) throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n";
        return Base64.encodeToString(pem.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    }

    static String normalize(String fingerprint) {
        return fingerprint.replace(":", "").replace(" ", "").toLowerCase(java.util.Locale.ENGLISH);
    }

    static boolean fingerprintMatches(Certificate cert, String fingerprint) throws Exception {
        String want = normalize(fingerprint);
        for (String alg : new String[]{"SHA-256", "SHA-1"}) {
            byte[] d = MessageDigest.getInstance(alg).digest(cert.getEncoded());
            StringBuilder s = new StringBuilder();
            for (byte b : d) s.append(String.format("%02x", b & 0xff));
            if (s.toString().equals(want)) return true;
        }
        return false;
    }

    private Cipher cipher(int mode, String password, byte[] iv) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(vspaceKey);
        sha.update(password.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(sha.digest(), "AES"), new IvParameterSpec(iv));
        return c;
    }

    private int cryptFile(JSONObject req, JSONObject ans) throws Exception {
        boolean enc = "1".equals(req.optString("encrypt"));
        File src = new File(req.optString("src_file"));
        File dst = new File(req.optString("dst_file", src.getPath()));
        byte[] in = readFile(src);
        byte[] out;
        if (enc) {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            out = cipher(Cipher.ENCRYPT_MODE, req.optString("password"), iv).doFinal(in);
            ans.put("cipher_tail", Base64.encodeToString(iv, Base64.NO_WRAP));
        } else {
            byte[] iv = Base64.decode(req.optString("cipher_tail"), Base64.NO_WRAP);
            if (iv.length != 16) {
                ans.put("_errmsg", "invalid cipher_tail");
                return 1;
            }
            out = cipher(Cipher.DECRYPT_MODE, req.optString("password"), iv).doFinal(in);
        }
        FileOutputStream fo = new FileOutputStream(dst);
        try {
            fo.write(out);
        } finally {
            fo.close();
        }
        return 0;
    }

    private int cryptBuffer(JSONObject req, JSONObject ans) throws Exception {
        String algo = req.optString("algorithm", "aes");
        if (!algo.isEmpty() && !algo.equalsIgnoreCase("aes")) {
            ans.put("_errmsg", "unsupported algorithm " + algo);
            return 1;
        }
        byte[] in = Base64.decode(req.optString("base64"), Base64.NO_WRAP);
        if ("1".equals(req.optString("encrypt"))) {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] ct = cipher(Cipher.ENCRYPT_MODE, req.optString("password"), iv).doFinal(in);
            byte[] out = new byte[16 + ct.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(ct, 0, out, 16, ct.length);
            ans.put("base64", Base64.encodeToString(out, Base64.NO_WRAP));
        } else {
            if (in.length < 32) {
                ans.put("_errmsg", "ciphertext too short");
                return 1;
            }
            byte[] iv = java.util.Arrays.copyOf(in, 16);
            byte[] pt = cipher(Cipher.DECRYPT_MODE, req.optString("password"), iv).doFinal(in, 16, in.length - 16);
            ans.put("base64", Base64.encodeToString(pt, Base64.NO_WRAP));
        }
        return 0;
    }

    private static byte[] readFile(File f) throws IOException {
        RandomAccessFile r = new RandomAccessFile(f, "r");
        try {
            byte[] b = new byte[(int) r.length()];
            r.readFully(b);
            return b;
        } finally {
            r.close();
        }
    }

    /** This machine's own address: the first non-loopback IPv4 address of an interface that is up. */
    private static String ownAddress() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address) return a.getHostAddress();
            }
        }
        return InetAddress.getLocalHost().getHostAddress();
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception e) {
            // keys are plain strings
        }
    }
}
