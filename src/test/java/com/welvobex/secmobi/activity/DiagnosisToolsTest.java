package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvira.comm.SPLog;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.utils.ClientDebugUtil;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The diagnosis tools. From the address screen's menu (not logged in): log upload/share and
 * the network check, no service list; the developer section after five taps on the title, its
 * check box switching the log level. From the More tab (logged in): the service list.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisToolsTest {
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
    }

    @After
    public void stop() {
        SPLog.level = SPLog.LEVEL_ALL;
        if (gw != null) gw.stop();
    }

    private static int visibility(DiagnosisToolsActivity d, int id) {
        return d.findViewById(id).getVisibility();
    }

    private static void tapTitle(DiagnosisToolsActivity d, int times) {
        for (int i = 0; i < times; i++) d.findViewById(R.id.about_text_title).performClick();
        AppPath.idle();
    }

    @Test
    public void menuOfTheAddressScreenOffersToolsAndTheDeveloperSection() throws Exception {
        VpnAddrActivity a = AppPath.consented();
        a.findViewById(R.id.img_menu).performClick();
        DiagnosisToolsActivity d = AppPath.follow(a, DiagnosisToolsActivity.class);
        assertEquals(View.VISIBLE, visibility(d, R.id.linear_log_upload));
        assertEquals(View.VISIBLE, visibility(d, R.id.linear_log_share));
        assertEquals(View.VISIBLE, visibility(d, R.id.linear_chekc_network));
        assertEquals(View.GONE, visibility(d, R.id.linear_services_details));   // not logged in
        assertEquals(View.GONE, visibility(d, R.id.developer_debug_layout));

        tapTitle(d, 4);
        assertEquals(View.GONE, visibility(d, R.id.developer_debug_layout));
        tapTitle(d, 1);
        assertEquals(View.VISIBLE, visibility(d, R.id.developer_debug_layout));
        assertEquals(d.getString(R.string.developer_debug_enabled_msg), ShadowToast.getTextOfLatestToast());

        SPLog.level = SPLog.LEVEL_INFO;
        ((CheckBox) d.findViewById(R.id.developer_debug_mode_cb)).performClick();
        assertTrue(ClientDebugUtil.isDeveloperDebugMode(d));
        assertEquals(SPLog.LEVEL_VERBOSE, SPLog.level);   // "all"
        ((CheckBox) d.findViewById(R.id.developer_debug_mode_cb)).performClick();
        assertFalse(ClientDebugUtil.isDeveloperDebugMode(d));
        assertEquals(SPLog.LEVEL_INFO, SPLog.level);   // the server's level again ("info" by default)

        // a new visit finds the section as the mode was left; five taps hide it again
        ((CheckBox) d.findViewById(R.id.developer_debug_mode_cb)).performClick();
        DiagnosisToolsActivity again = Robolectric.buildActivity(DiagnosisToolsActivity.class,
                new Intent().putExtra("islogin", false)).setup().get();
        assertEquals(View.VISIBLE, visibility(again, R.id.developer_debug_layout));
        tapTitle(again, 5);
        assertEquals(View.GONE, visibility(again, R.id.developer_debug_layout));
    }

    @Test
    public void moreTabToolsListTheUsersServices() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        UserDataTest.waitForServices(m, "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        View row = m.findViewById(R.id.linear_diagnosis);
        assertEquals(View.GONE, row.getVisibility());   // the standard build shows it only for two customers
        while (shadowOf(m).getNextStartedActivity() != null) {
            // screens the main page opened before
        }
        row.performClick();
        DiagnosisToolsActivity d = AppPath.follow(m, DiagnosisToolsActivity.class);
        assertEquals(View.VISIBLE, visibility(d, R.id.linear_services_details));
        d.findViewById(R.id.linear_services_details).performClick();
        DiagnosisServiceListActivity s = AppPath.follow(d, DiagnosisServiceListActivity.class);
        ListAdapter rows = ((ListView) s.findViewById(R.id.diagnosis_service_list)).getAdapter();
        assertEquals(5, rows.getCount());
        @SuppressWarnings("unchecked")
        Map<String, String> rdp = (Map<String, String>) rows.getItem(3);
        assertEquals("远程桌面", rdp.get("name"));
        assertEquals("rdp.corp.example  tcp:3389\n" + s.getString(R.string.diagnosis_access_rdp), rdp.get("detail"));
    }
}
