package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.download.DownItem;
import com.welvobex.secmobi.download.UserDownListActivity;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

/**
 * From the app's entry: "install" on an app store item downloads the gateway's package into
 * the download list, where the finished file opens through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest {
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static DownItem first(UserDownListActivity l) {
        ListView list = (ListView) l.findViewById(R.id.user_download_list);
        return list.getAdapter().getCount() == 0 ? null : (DownItem) list.getItemAtPosition(0);
    }

    @Test
    public void storeInstallDownloadsThePackageAndOpensIt() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        UserDataTest.waitForServices(m, "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
        m.findViewById(R.id.main_btn_tab_appstore).performClick();
        AppPath.waitFor("the store list", () -> ((ListView) m.findViewById(R.id.app_store_list)).getAdapter().getCount() == 1);
        while (shadowOf(m).getNextStartedActivity() != null) ;   // the tunnel's consent and the like
        ListView store = (ListView) m.findViewById(R.id.app_store_list);
        View row = store.getAdapter().getView(0, null, store);
        row.findViewById(R.id.item_app_action).performClick();   // "安装": the client's own package is never installed

        UserDownListActivity l = AppPath.follow(m, UserDownListActivity.class);
        AppPath.waitFor("the download", () -> {
            DownItem it = first(l);
            return it != null && it.downstat == 11;
        });
        DownItem it = first(l);
        assertTrue(gw.log().contains("HTTP GET /fw/down.php"));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(it.path_local)))) {
            assertEquals("version.txt", zip.getNextEntry().getName());   // the gateway's package
        }

        ((ListView) l.findViewById(R.id.user_download_list)).performItemClick(null, 0, 0);
        Intent open = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.welvobex.sslvpn.fileProvider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith(new File(it.path_local).getName()));
    }
}
