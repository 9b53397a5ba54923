package com.garvira.sportal.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.Looper;
import android.widget.TextView;

import com.garvira.comm.net.SPHttpClient;
import com.mobile.emm.ssl.sdk.SslSDK;
import com.mobile.emm.ssl.sdk.cert.SslCertManager;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.model.HttpsRequestUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * With server certificates checked, an HTTPS fetch of the app meeting the gateway's
 * self-signed certificate opens the "trust this certificate?" screen; leaving it fails the fetch,
 * "OK" on the screen, however late, lets it go through.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustCertScreenTest {
    private GatewayServer gw;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void stop() {
        SslCertManager.setCertVerifyCallback(null);
        worker.shutdownNow();
        if (gw != null) gw.stop();
    }

    private Future<Boolean> fetch() {
        String url = "https://127.0.0.1:" + gw.port() + "/fw/down.php?type=sso-js";
        return worker.submit(() -> {
            InputStream in = HttpsRequestUtils.getInputStreamByUrl(url);
            if (in != null) in.close();
            return in != null;
        });
    }

    private static Intent prompt() throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                || !SPTrustCertActivity.class.getName().equals(i.getComponent().getClassName())) {
            assertTrue("no trust prompt", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return i;
    }

    @Test
    public void unknownCertificateAsksTheUser() throws Exception {
        gw = GatewayServer.start(0, new File("stubs/com/welvobex/gateway/gateway-data.json"));
        // a fresh process: the SDK's trust manager (kept in statics) on this run's application
        SslSDK.setCustomTrustManager(new SPHttpClient.SPX509TrustManager(RuntimeEnvironment.getApplication(), false));
        SslSDK.setSSLSocketFactory(null);
        SslCertManager.setCertVerifyCallback(() -> true);   // the SDK's switch: check server certificates

        // the user leaves the screen without trusting: the fetch fails
        Future<Boolean> unanswered = fetch();
        Intent i = prompt();
        Robolectric.buildActivity(SPTrustCertActivity.class, i).setup().pause().stop();
        assertEquals(Boolean.FALSE, unanswered.get(10, TimeUnit.SECONDS));
        X509Certificate cert = (X509Certificate) i.getSerializableExtra("certificate");
        assertNotNull(cert);

        // the user trusts it on the screen
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        Future<Boolean> answered = fetch();
        Intent shown = prompt();
        ActivityController<SPTrustCertActivity> screen = Robolectric.buildActivity(SPTrustCertActivity.class, shown).setup();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(new SslCertificate(cert).getIssuedTo().getCName()));
        Thread.sleep(1500);   // the user reads it for a while before trusting it
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop();   // as Android does with a finishing screen
        assertEquals(Boolean.TRUE, answered.get(10, TimeUnit.SECONDS));
    }
}
