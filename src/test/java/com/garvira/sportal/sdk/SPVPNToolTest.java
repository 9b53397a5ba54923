package com.garvira.sportal.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvobex.secmobi.activity.AppPath;
import android.content.Context;
import android.util.Log;

import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.jni.SPLibBridge;
import com.welvobex.gateway.GatewayServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SPVPNTool: native log level and flush, file encryption, SSL fingerprints (checked and pinned
 * for the gateway), PFX extraction, the VPN address of the session, connectivity probes.
 */
@RunWith(RobolectricTestRunner.class)
public class SPVPNToolTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GatewayServer gw;

    @Before
    public void start() throws Exception {
        SPApplication.spInitApp(RuntimeEnvironment.getApplication());
        gw = GatewayServer.start(0);
    }

    @After
    public void stop() throws Exception {
        AppPath.offMain(() -> {
            SPVPNTool.clearSSLFingerprint();
            return null;
        });
        SPVPNClient.logout();
        gw.stop();
    }

    @Test
    public void logLevelFlushAndFileEncryption() throws Exception {
        SPVPNTool.setLogcatLevel(Log.DEBUG);
        assertTrue(SPLibBridge.isDebug());
        SPVPNTool.setLogcatLevel(Log.ASSERT);   // no such native level: unchanged
        assertTrue(SPLibBridge.isDebug());
        SPVPNTool.setLogcatLevel(Log.INFO);
        assertFalse(SPLibBridge.isDebug());
        assertTrue(new File(SPVPNTool.setLogFlush()).isFile());

        File plain = new File(ctx.getFilesDir(), "report.txt");
        byte[] text = "季度报告 Q3".getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), text);
        File sealed = new File(ctx.getFilesDir(), "report.enc");
        File opened = new File(ctx.getFilesDir(), "report.out");
        assertTrue(SPVPNTool.encryptFile(plain.getPath(), sealed.getPath(), "k-2024"));
        assertFalse(Arrays.equals(text, Files.readAllBytes(sealed.toPath())));
        assertTrue(SPVPNTool.decryptFile(sealed.getPath(), opened.getPath(), "k-2024"));
        assertArrayEquals(text, Files.readAllBytes(opened.toPath()));

        // a file that was never encrypted: refused, and left as it was
        assertFalse(SPVPNTool.decryptFile(plain.getPath(), opened.getPath(), "k-2024"));
        assertArrayEquals(text, Files.readAllBytes(plain.toPath()));
    }

    /** SHA-256 of the gateway's certificate, as an admin reads it off the gateway. */
    private String gatewayFingerprint() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(new Socket(SdkPath.HOST, gw.port()),
                SdkPath.HOST, gw.port(), true)) {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getSession().getPeerCertificates()[0].getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02X:", b & 0xff));
            return hex.substring(0, hex.length() - 1);
        }
    }

    private int portal() throws Exception {
        JSONObject rsp = AppPath.offMain(() -> SPGatewaySDK.getPortalData(ctx, SdkPath.HOST, gw.port()));
        return rsp.getInt("errcode");
    }

    @Test
    public void fingerprintsCheckAndPinTheGateway() throws Exception {
        String right = gatewayFingerprint();
        String wrong = right.replaceFirst("^..", "00".equals(right.substring(0, 2)) ? "11" : "00");
        String log = new File(ctx.getFilesDir(), "fp.log").getPath();
        assertTrue(AppPath.offMain(() -> SPVPNTool.checkSSLFingerprint(SdkPath.HOST, gw.port(), right, log)));
        assertFalse(AppPath.offMain(() -> SPVPNTool.checkSSLFingerprint(SdkPath.HOST, gw.port(), wrong, log)));

        assertFalse(SPVPNTool.putSSLFingerprint("", gw.port(), right));   // no host: refused
        assertTrue(AppPath.offMain(() -> SPVPNTool.putSSLFingerprint(SdkPath.HOST, gw.port(), wrong)));
        assertTrue(portal() != 0);   // a gateway with another certificate is not talked to
        assertTrue(AppPath.offMain(() -> SPVPNTool.putSSLFingerprint(SdkPath.HOST, gw.port(), right)));
        assertEquals(0, portal());
    }

    @Test
    public void pfxExtractionVpnAddressAndProbes() throws Exception {
        byte[] pfx = pfx("alice", "p12-secret");
        String[] pems = AppPath.offMain(() -> SPVPNTool.extractPEMs(ctx, pfx, "p12-secret"));
        assertEquals(1, pems.length);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pems[0].getBytes(StandardCharsets.US_ASCII)));
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=alice"));
        assertEquals(0, AppPath.offMain(() -> SPVPNTool.extractPEMs(ctx, pfx, "wrong")).length);

        SPVPNClientTest.Msgs m = new SPVPNClientTest.Msgs();
        SPVPNClient.login(ctx, SdkPath.loginParams(gw.port(), "alice", "Alice@2024"), m);
        assertTrue(m.next().startsWith("0:"));
        assertEquals(SdkPath.HOST + ":" + gw.port(), SPVPNTool.getVpnAddress());

        final List<String> probes = new ArrayList<>();
        String ssl = "ssl://" + SdkPath.HOST + ":" + gw.port();
        String http = "http://" + SdkPath.HOST + ":" + gw.port() + "/client/custom_lang.json";
        String closed = "http://" + SdkPath.HOST + ":1/";
        SPVPNTool.probeConnectivity(Arrays.asList(ssl, http, closed), (url, status) -> probes.add(url + " " + status));
        AppPath.waitFor("the probes", () -> probes.contains(" "));   // ("", "") once all are done
        assertEquals(4, probes.size());
        assertTrue(probes.toString(), probes.contains(ssl + " 成功") && probes.contains(http + " 成功")
                && probes.contains(closed + " 失败"));
    }

    /** A PKCS#12 file with a key and a self-signed certificate for cn, made with the JDK's keytool. */
    private static byte[] pfx(String cn, String password) throws Exception {
        File f = File.createTempFile("user-", ".p12");
        f.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", cn, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", "CN=" + cn, "-storetype", "PKCS12", "-keystore", f.getPath(),
                "-storepass", password, "-keypass", password, "-noprompt").redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        return b;
    }
}
