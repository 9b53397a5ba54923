package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.garvira.sportal.jni.SPLibBridge;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** "Forgot password" opens the gateway's /find_pass.php in the in-app browser, through the local proxy. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
        // the screen set the JVM-wide proxy; later tests in this JVM connect directly
        for (String p : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(p);
        }
    }

    @Test
    public void forgotPasswordOpensTheGatewaysPageThroughTheProxy() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        View forgot = l.findViewById(R.id.forgot_password_tv);
        assertEquals(View.VISIBLE, forgot.getVisibility());   // the portal's find_pwd is on
        forgot.performClick();

        ProxyWebActivity w = AppPath.follow(l, ProxyWebActivity.class);
        String url = "https://127.0.0.1:" + gw.port() + "/find_pass.php";
        assertEquals(url, shadowOf((WebView) w.findViewById(R.id.vpn_webview)).getLastLoadedUrl());

        // the browser goes through the proxy the screen set: the local proxy, which reaches the gateway
        String host = System.getProperty("https.proxyHost");
        int port = Integer.parseInt(System.getProperty("https.proxyPort"));
        assertEquals("127.0.0.1", host);
        assertEquals(SPLibBridge.getProxyPort(), port);
        String page = AppPath.offMain(() -> fetch(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port))));
        assertTrue(page, page.contains("<h3>找回密码</h3>"));
        assertTrue(gw.log().toString(), gw.log().contains("HTTP GET /find_pass.php"));
    }

    private static String fetch(String url, Proxy proxy) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, new SecureRandom());
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection(proxy);
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
