package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvira.sportal.jni.HardwareKeyDevice;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Hardware-key signature login. No key device: the client's own errors, no login sent. A key put
 * in: its PIN opens it, and the login carries the certificate and the key's signature.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareKeyLoginTest {
    private GatewayServer gw;

    @After
    public void stop() {
        HardwareKeyDevice.remove();
        if (gw != null) gw.stop();
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Types the PIN into the PIN dialog that asks again and confirms it. */
    private static void typePin(String pin) throws Exception {
        AppPath.waitForDialog("PIN码校验失败");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        field(d.getWindow().getDecorView()).setText(pin);
        AppPath.click(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void theKeysPinSignsTheLoginAndAWrongPinIsRefused() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        File p12 = CertificateLoginTest.pkcs12(new File(l.getCacheDir(), "key.p12"), "olivia", "Key@2024");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, "Key@2024".toCharArray());
        }
        HardwareKeyDevice.insert((PrivateKey) ks.getKey("user", "Key@2024".toCharArray()),
                (X509Certificate) ks.getCertificate("user"), "246810");

        AuthPath.chooseServer(l, "硬件证书");
        TextView info = (TextView) l.findViewById(R.id.login_key_cert_info_text);
        AppPath.waitFor("the key's answer", () -> info.getText().toString().contains("PIN码错误"));   // the app's default PIN
        l.findViewById(R.id.login_button).performClick();
        typePin("123456");
        typePin("246810");
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=olivia server=33"));
        assertEquals(1, gw.log().stream().filter(s -> s.startsWith("PMSG sac_auth")).count());   // none for the wrong PIN
    }

    @Test
    public void withoutTheKeyDeviceTheCertificateCannotBeReadAndThePinIsRefused() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AuthPath.chooseServer(l, "硬件证书");
        assertFalse(AuthPath.shown(l, R.id.linear_user));
        TextView info = (TextView) l.findViewById(R.id.login_key_cert_info_text);
        AppPath.waitFor("the key's certificate info", () -> info.getText().toString().contains("获取硬件证书信息失败"));
        assertTrue(info.getText().toString(), info.getText().toString().contains("未检测到硬件密钥设备"));

        l.findViewById(R.id.login_button).performClick();
        AppPath.waitForDialog("PIN码校验失败");
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        field(pin.getWindow().getDecorView()).setText("123456");
        AppPath.click(pin, AlertDialog.BUTTON_POSITIVE);
        AppPath.waitForDialog("PIN码校验失败");
        assertFalse(gw.log().toString(), gw.log().stream().anyMatch(s -> s.startsWith("PMSG sac_auth")));
    }
}
