package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The logs collected into one file and uploaded to the gateway (/rest/log/, with the session
 * ticket) and to the log server (logserver.example:8443/upload.php, pointed at this machine by the
 * run's hosts file); shared as a zip through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private GatewayServer gw;
    private GatewayServer logServer;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
        // a device's layout: the app's external files dir is <external storage>/Android/data/<package>/...
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(files.toPath().getParent().getParent().getParent());
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
        if (logServer != null) logServer.stop();
    }

    private static boolean logged(GatewayServer s, String prefix) {
        for (String line : s.log()) {
            if (line.startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void uploadRetriedWhenTheLogServerAnswersAgain() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        AppPath.waitFor("the user data", () -> gw.log().contains("PMSG sac_get_userdata -> errcode=0"));
        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        m.findViewById(R.id.linear_diagnosis).performClick();   // the row some builds show on the More tab
        DiagnosisToolsActivity d = AppPath.follow(m, DiagnosisToolsActivity.class);

        // no log server yet: the gateway still gets the log, the user is offered a retry
        d.findViewById(R.id.linear_log_upload).performClick();
        AppPath.waitForDialog("connect log server error");   // the texts follow the locale (en here)
        String file = "upload /rest/log/ file=vpn-android-127.0.0.1-alice-";
        assertTrue(gw.log().toString(), logged(gw, file));

        logServer = GatewayServer.start(8443, new File("stubs/com/welvobex/gateway/gateway-data.json"));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_NEGATIVE);   // "重试"
        AppPath.waitForDialog("日志上传成功");
        assertTrue(logServer.log().toString(), logged(logServer, "upload /upload.php file=vpn-android-127.0.0.1-alice-"));
        File[] uploaded = logServer.uploadDir().listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].length() > 0);
    }

    @Test
    public void versionTapSharesTheLogZipThroughTheFileProvider() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        m.findViewById(R.id.tv_version).performClick();

        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.welvobex.sslvpn.fileProvider", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the receiving app sees the zip of the app's files, the logs among them
        String name;
        long size;
        try (Cursor c = m.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            size = c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        }
        File zipFile = new File(m.getExternalFilesDir(null).getParentFile(), name);
        assertEquals(zipFile.length(), size);
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".log")) entries++;
            }
        }
        assertTrue(entries > 0);
    }
}
