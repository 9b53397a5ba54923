package com.mobile.emm.ssl.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mobile.emm.ssl.sdk.core.SslCoreTrustManager;
import com.mobile.emm.ssl.sdk.http.SslHttpManager;
import com.mobile.emm.ssl.sdk.http.SspHttpResponse;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.gateway.GatewayServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * SslHttpSDK/SslSDK: HTTPS requests to the gateway's HTTPS paths with the SDK's own trust
 * handling as a host app sets it up (server certificate and host name checked; an unknown
 * certificate is put to the user, who trusts it or not).
 */
@RunWith(RobolectricTestRunner.class)
public class SslHttpSDKTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GatewayServer gw;
    private final List<String> prompts = new ArrayList<>();
    private volatile boolean userTrusts;

    @Before
    public void start() throws Exception {
        gw = GatewayServer.start(0);
        useSdkTrust();
        SslSDK.setCustomTrustManager(new SslTrustManager(ctx, true));
        SslSDK.setHostnameVerifier(new SslHostnameVerifier());
        SslSDK.setPromptTrustCertCallback(new PromptTrustCertCallback() {
            @Override
            public boolean onPromptTrustCert(X509Certificate[] chain, String host) {
                prompts.add(chain[0].getSubjectX500Principal().getName());
                if (userTrusts) {
                    SslCoreTrustManager.confirmTrustCertificate(ctx);   // the trust button
                }
                return true;
            }

            @Override
            public boolean onNewInstanceMode() {
                return false;
            }
        });
        SslSDK.init(ctx);
    }

    @After
    public void stop() {
        gw.stop();
        useSdkTrust();
        GlobalApp.initSslSDK(ctx);   // the app's own set-up again
    }

    /** Drops the factories the SDK built for the earlier trust set-up. */
    private static void useSdkTrust() {
        SslSDK.setSSLSocketFactory(null);
        SslHttpManager.reset();
    }

    private String url(String host, int port, String path) {
        return "https://" + host + ":" + port + path;
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            return ex.submit(call).get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            ex.shutdown();
        }
    }

    private void refused(Callable<?> request) throws Exception {
        try {
            offMain(request);
            fail("request went through");
        } catch (IOException expected) {
        }
    }

    @Test
    public void httpsToTheGatewayWithTheUserTrustChoice() throws Exception {
        String lang = url("127.0.0.1", gw.port(), "/client/custom_lang.json");
        userTrusts = false;
        refused(() -> SslHttpSDK.sendGetRequestStr(lang));
        assertEquals(1, prompts.size());
        assertTrue(prompts.get(0), prompts.get(0).contains("CN=localhost"));

        userTrusts = true;
        JSONObject msgs = new JSONObject(offMain(() -> SslHttpSDK.sendGetRequestStr(lang)));
        assertEquals(2, msgs.getJSONArray("msgs").length());
        assertEquals(2, prompts.size());

        String found = offMain(() -> SslHttpSDK.sendPostRequestStr(url("127.0.0.1", gw.port(), "/find_pass.php"),
                "username=alice".getBytes(StandardCharsets.UTF_8)));
        assertTrue(found, found.contains("验证码已发送到绑定手机"));
        assertTrue(gw.log().contains("HTTP POST /find_pass.php"));

        SspHttpResponse missing = offMain(() -> SslHttpSDK.sendGetRequest(url("127.0.0.1", gw.port(), "/nope")));
        assertEquals(404, missing.code);
        assertNull(missing.data);
    }

    @Test
    public void wrongHostBadUrlAndGatewayDown() throws Exception {
        userTrusts = true;
        // the gateway's certificate names localhost and 127.0.0.1 only
        refused(() -> SslHttpSDK.sendGetRequestStr(url("127.0.0.2", gw.port(), "/client/custom_lang.json")));
        assertEquals(1, prompts.size());   // the certificate was trusted; the host name was not
        refused(() -> SslHttpSDK.sendGetRequestStr("https//127.0.0.1/client/custom_lang.json"));
        try (ServerSocket dead = new ServerSocket(0)) {
            int port = dead.getLocalPort();
            dead.close();
            refused(() -> SslHttpSDK.sendGetRequestStr(url("127.0.0.1", port, "/client/custom_lang.json")));
        }
    }
}
