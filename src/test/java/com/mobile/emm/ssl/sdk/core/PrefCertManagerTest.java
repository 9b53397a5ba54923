package com.mobile.emm.ssl.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mobile.emm.ssl.sdk.PromptTrustCertCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An untrusted gateway certificate prompts the user; the trust manager accepts it only when the
 * choice made on the prompt (TrustCertActivity → confirmTrustCertificate →
 * PrefCertManager.setUserTrustSelectCertOrNot) is read back, and the choice holds for that one
 * check only.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefCertManagerTest {
    // self-signed, CN=gw.untrusted.test, valid until 2126
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBjzCCATWgAwIBAgIUVn2hJlrie2Po/7mwrCGsg6AJLMYwCgYIKoZIzj0EAwIw\n"
            + "HDEaMBgGA1UEAwwRZ3cudW50cnVzdGVkLnRlc3QwIBcNMjYxMjE1MDUzMzU3WhgP\n"
            + "MjEyNjExMjEwNTMzNTdaMBwxGjAYBgNVBAMMEWd3LnVudHJ1c3RlZC50ZXN0MFkw\n"
            + "EwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtioAJ0HjF1GKFfJ1DVu3C/g6q+n3BH0h\n"
            + "NfxXXd7Kx2UG9N/5AsKxEMCExbUuPdkaXwP5cK+CJPQmjUtF1PBYZKNTMFEwHQYD\n"
            + "VR0OBBYEFBP2AUnfE0hZBhLnbTzau2UZzJ1pMB8GA1UdIwQYMBaAFBP2AUnfE0hZ\n"
            + "BhLnbTzau2UZzJ1pMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIg\n"
            + "MLzf3SJ1ZvA+AOYZeleDRKGTL5sy9ELsAwCGPhxOhz0CIQDxwN2Qvg+OlJ9MMele\n"
            + "btqgU3VyGcHGIgD+GCenv3ByaQ==\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void userChoiceOnThePromptDecidesOneCheck() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        X509Certificate[] chain = new X509Certificate[]{(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERT.getBytes(StandardCharsets.US_ASCII)))};
        SslCoreTrustManager tm = new SslCoreTrustManager(context, true);
        final int[] prompts = new int[1];
        final boolean[] userTrusts = new boolean[1];
        tm.setPromptTrustCertCallback(new PromptTrustCertCallback() {
            @Override
            public boolean onPromptTrustCert(X509Certificate[] c, String host) {
                prompts[0]++;
                if (userTrusts[0]) {
                    // what the trust button of TrustCertActivity does
                    SslCoreTrustManager.confirmTrustCertificate(context);
                }
                return true;
            }

            @Override
            public boolean onNewInstanceMode() {
                return false;
            }
        });

        userTrusts[0] = true;
        tm.checkServerTrusted(chain, "ECDHE_ECDSA");
        assertFalse(PrefCertManager.isUserTrustSelectCertOrNot(context));

        userTrusts[0] = false;
        try {
            tm.checkServerTrusted(chain, "ECDHE_ECDSA");
            fail("a refused certificate was accepted");
        } catch (CertificateException expected) {
        }
        assertEquals(2, prompts[0]);
    }
}
