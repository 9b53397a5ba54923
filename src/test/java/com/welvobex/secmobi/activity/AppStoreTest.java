package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.model.AppStoreService;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app store tab lists the gateway's apps with their install state (the installed
 * package's file time against the gateway's mtime) and the red dot on the tab; a package removed
 * or added while the store is open (SPAppReceiver → AppStoreService) updates both.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    private static final String PKG = "com.corp.mail";
    private static final long MTIME = 1704067200L;
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static void install(long fileTimeSeconds) throws Exception {
        File apk = File.createTempFile("mail", ".apk");
        apk.setLastModified(fileTimeSeconds * 1000L);
        PackageInfo p = new PackageInfo();
        p.packageName = PKG;
        p.versionName = "2.0";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = PKG;
        p.applicationInfo.sourceDir = apk.getPath();
        p.applicationInfo.name = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + PKG)));
        AppPath.idle();
    }

    private static String action(MainPageActivity m) {
        ListView list = (ListView) m.findViewById(R.id.app_store_list);
        if (list == null || list.getAdapter().getCount() == 0) return "";
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.item_app_title)).getText() + " "
                + ((Button) row.findViewById(R.id.item_app_action)).getText();
    }

    private static void waitForState(MainPageActivity m, String action, int redDot) throws Exception {
        AppPath.idle();
        AppPath.waitFor(action + " and red dot " + redDot + ", shown " + action(m),
                () -> action(m).equals(action) && m.findViewById(R.id.appstore_red_pot).getVisibility() == redDot);
    }

    @Test
    public void storeFollowsTheInstalledPackages() throws Exception {
        gw = AppPath.gateway(d -> d.put("apps", new JSONArray().put(new JSONObject().put("appid", 2)
                .put("title", "企业邮箱").put("package_name", PKG).put("version", "2.0").put("mtime", MTIME)
                .put("appfile", "/fw/down.php?id=2"))));
        install(MTIME);
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        UserDataTest.waitForServices(m, "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");   // then the home tab is shown
        Intent service;
        do {   // the services the app started, the push channel's among them
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!AppStoreService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(AppStoreService.class, service).create().startCommand(0, 1);

        m.findViewById(R.id.main_btn_tab_appstore).performClick();
        waitForState(m, "企业邮箱 打开", View.INVISIBLE);
        assertTrue(gw.log().contains("PMSG sac_app_list -> errcode=0"));

        shadowOf(m.getPackageManager()).removePackage(PKG);
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        waitForState(m, "企业邮箱 安装", View.VISIBLE);
        assertTrue(PublicData.unInstallCacheList.contains(PKG));

        install(MTIME - 3600);   // an older build than the gateway's
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        waitForState(m, "企业邮箱 更新", View.VISIBLE);
        assertTrue(PublicData.installCacheList.contains(PKG));
    }
}
