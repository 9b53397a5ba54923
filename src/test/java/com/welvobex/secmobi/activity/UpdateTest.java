package com.welvobex.secmobi.activity;

import static com.welvobex.secmobi.activity.AppPath.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/** The gateway offers a newer client; "download" fetches the package and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void offeredUpdateDownloadedAndHandedToTheInstaller() throws Exception {
        gw = AppPath.gateway(d -> d.getJSONObject("version").put("version_code", 796).put("version_name", "v796")
                .put("is_update", 2));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VpnAddrActivity a = AppPath.consented();
        AppPath.connect(a, AppPath.HOST, String.valueOf(gw.port()));
        AppPath.waitForDialog(a.getString(R.string.upgrade_dialog_title));
        assertTrue(dialogText(), dialogText().contains("新版本修复了若干问题"));   // the Base64 text, decoded
        assertTrue(dialogText(), dialogText().contains(a.getString(R.string.upgrade_dialog_btn_later)));

        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);   // download
        AppPath.waitFor("the installer", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("com.welvobex.sslvpn.fileProvider", install.getData().getAuthority());

        File apk = new File(a.getExternalFilesDir(null), "sslvpn-latest.apk");
        try (ZipFile zip = new ZipFile(apk)) {
            String version = new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(version, version.contains("v796"));
        }
        assertTrue(a.isFinishing());
        assertTrue(gw.log().contains("HTTP GET /download/mobile/software/sslvpn-latest.apk"));
    }
}
