package com.welvobex.sslvpn.development.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welvobex.sslvpn.development.model.VersionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * J: the update check before connecting. UpdateSoftThread asks the gateway's version files (through
 * UpdateManager.isNeedUpdate and XMLParserUtil) and reports to VpnAddrActivity's handler:
 * 305 with isUpdate 0 none / 1 forced / 2 optional, 277 to replace the app, 305 with null when the
 * version file cannot be read. The app's own versionCode is the manifest's 795.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateSoftThreadTest {
    private HttpsServer server;
    private volatile String versionXml;
    private volatile String androidXml;
    private final List<Message> got = new ArrayList<Message>();

    @Before
    public void startServer() throws Exception {
        File p12 = File.createTempFile("update-test", ".p12");
        p12.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gw", "-keyalg", "RSA", "-dname",
                "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "secret", "-keypass", "secret", "-noprompt").redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(p12), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/download/mobile/software/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/sslvpn-version.xml") ? versionXml
                    : path.endsWith("/android-version.xml") ? androidXml : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String version(int code, int isUpdate, String pkg) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n  <versionCode>" + code + "</versionCode>\n"
                + "  <isUpdate>" + isUpdate + "</isUpdate>\n  <updateMessage>5paw54mI5pys</updateMessage>\n"
                + "  <apkName>sslvpn-new.apk</apkName>\n  <package_name>" + pkg + "</package_name>\n</update>\n";
    }

    /** Runs the thread as VpnAddrActivity.checkUpdateApp does and returns what its handler got. */
    private Message check() throws Exception {
        got.clear();
        Context context = RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                got.add(copy);
            }
        };
        Thread t = new UpdateSoftThread(context, handler, "127.0.0.1", String.valueOf(server.getAddress().getPort()));
        t.start();
        t.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        return got.get(0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> update(Message msg) {
        assertEquals(305, msg.what);
        return (Map<String, Object>) msg.obj;
    }

    @Test
    public void newerVersionOfThisAppIsForcedOrOptionalAsTheGatewaySays() throws Exception {
        versionXml = version(800, 1, "com.welvobex.sslvpn");
        Map<String, Object> forced = update(check());
        assertEquals(1, forced.get("isUpdate"));
        VersionInfo info = (VersionInfo) forced.get("versionInfo");
        assertEquals(800, info.getVersionCode());
        assertEquals("sslvpn-new.apk", info.getApkName());
        assertEquals("5paw54mI5pys", forced.get("upgradeMsg"));

        versionXml = version(800, 2, "com.welvobex.sslvpn");
        assertEquals(2, update(check()).get("isUpdate"));
    }

    @Test
    public void noUpdateForSameOrOlderVersionOrAnotherPackage() throws Exception {
        androidXml = null;
        versionXml = version(795, 1, "com.welvobex.sslvpn");
        assertEquals(0, update(check()).get("isUpdate"));

        // the gateway's package is another app: not ours to update, whatever its version
        versionXml = version(900, 1, "com.other.client");
        Map<String, Object> other = update(check());
        assertEquals(0, other.get("isUpdate"));
        assertNull(other.get("versionInfo"));
    }

    @Test
    public void otherVersionNameWithoutUpdateAsksToReplaceAndBadFileSkipsTheCheck() throws Exception {
        versionXml = version(795, 0, "com.welvobex.sslvpn");
        androidXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n  <versionName>v1.0-other</versionName>\n</update>\n";
        assertEquals(277, check().what);

        // unreadable version file: 305 without a map, the connect goes on to the portal
        versionXml = "<update><versionCode>abc</versionCode></update>";
        Message msg = check();
        assertEquals(305, msg.what);
        assertNull(msg.obj);
    }
}
