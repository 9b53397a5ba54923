package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.activity.ApplyCertActivity;
import com.welvobex.sslvpn.development.services.CertsDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Certificate-file login. The PKCS#12 files are made with the JDK's keytool at run time; the
 * gateway knows the user by the certificate the TLS handshake presents.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateLoginTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    /** A PKCS#12 key pair for the common name, under the password. */
    static File pkcs12(File file, String cn, String password) throws Exception {
        file.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "user", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=" + cn, "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", password, "-keypass", password, "-noprompt").redirectErrorStream(true).start();
        p.getInputStream().transferTo(System.out);
        assertEquals(0, p.waitFor());
        return file;
    }

    /** The password dialog showing with the given field: type the password and confirm. */
    private static void typeCertPassword(int field, String password) throws Exception {
        AppPath.waitFor("the certificate password dialog", () -> {
            Dialog d = AppPath.dialog();
            return d != null && d.findViewById(field) != null;
        });
        Dialog d = AppPath.dialog();
        ((EditText) d.findViewById(field)).setText(password);
        AppPath.click(d, AlertDialog.BUTTON_NEGATIVE);   // "确定"
    }

    @Test
    public void certificateLoginAsksThePasswordAgainWhenWrongAndKeepsIt() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        File cert = pkcs12(new File(l.getExternalFilesDir(null), "alice.p12"), "alice", "Cert@2024");
        AuthPath.chooseServer(l, "证书认证");

        // the certificate is picked from the files on the device
        l.findViewById(R.id.login_applyCertButton).performClick();
        ApplyCertActivity pickCert = AuthPath.forResult(l, ApplyCertActivity.class);
        ListView list = (ListView) pickCert.findViewById(R.id.cert_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        AuthPath.pick(list, "alice.p12");
        AuthPath.answer(l, pickCert);
        assertEquals(cert.getAbsolutePath(), ((EditText) l.findViewById(R.id.login_cert_path)).getText().toString());

        l.findViewById(R.id.login_button).performClick();
        typeCertPassword(R.id.cert_passwd, "wrong");
        typeCertPassword(R.id.re_cert_passwd, "Cert@2024");   // asked again
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=alice server=3"));
        assertEquals("Cert@2024", new CertsDB(l).findByFilename(cert.getAbsolutePath()).getPassword());
    }

    @Test
    public void failedCertificatesAreRefusedAndDroppedFromTheStore() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AuthPath.chooseServer(l, "证书认证");
        CertsDB store = new CertsDB(l);
        EditText path = (EditText) l.findViewById(R.id.login_cert_path);

        // a certificate of nobody the gateway knows: refused by the gateway
        File nobody = pkcs12(new File(l.getExternalFilesDir(null), "mallory.p12"), "mallory", "Mal@2024");
        path.setText(nobody.getAbsolutePath());
        l.findViewById(R.id.login_button).performClick();
        typeCertPassword(R.id.cert_passwd, "Mal@2024");
        AppPath.waitForDialog("02000433");
        assertTrue(gw.log().toString(), gw.log().contains("PMSG sac_auth -> errcode=" + 0x02000433));

        // the kept password no longer opens the file (the certificate was renewed): dropped
        pkcs12(nobody, "mallory", "Renewed@2024");
        ShadowDialog.reset();
        l.findViewById(R.id.login_button).performClick();
        AppPath.waitForDialog("证书或密码错误");
        assertNull(store.findByFilename(nobody.getAbsolutePath()));

        // a kept certificate whose file is gone: dropped too
        File gone = pkcs12(new File(l.getExternalFilesDir(null), "gone.p12"), "alice", "Cert@2024");
        com.welvobex.sslvpn.development.model.CertInfo kept = new com.welvobex.sslvpn.development.model.CertInfo();
        kept.setFilename(gone.getAbsolutePath());
        kept.setPassword("Cert@2024");
        store.insert(kept);
        assertTrue(gone.delete());
        path.setText(gone.getAbsolutePath());
        ShadowDialog.reset();
        l.findViewById(R.id.login_button).performClick();
        AppPath.waitForDialog("证书已不存在");
        assertNull(store.findByFilename(gone.getAbsolutePath()));
        assertNotNull(AppPath.dialog());
    }
}
