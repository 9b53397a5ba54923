package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.application.SessionState;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.WsdpSession;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.activity.RDPLocalSetting;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The RDP settings of the More tab (the resolution AboutPageFragment sets for this device,
 * changed on RDPLocalSetting) and GlobalApp's RDP session registry for the user's RDP service;
 * the RDP engine is a stand-in that never calls back, so this is what the app holds, and what
 * logout leaves of it.
 */
@RunWith(RobolectricTestRunner.class)
public class RdpSettingsTest {
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static ServiceExt rdpService() {
        for (ServiceExt s : PublicData.userDataRsp.getService_ext_list()) {
            if (s.getAccess_type() == 4) return s;
        }
        throw new AssertionError("no RDP service in the user data");
    }

    @Test
    public void resolutionSettingAndSessionsOfTheRdpService() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "alice", "Alice@2024");
        AppPath.waitFor("the main page", () -> shadowOf(l).peekNextStartedActivity() != null);
        ActivityController<MainPageActivity> c =
                Robolectric.buildActivity(MainPageActivity.class, shadowOf(l).getNextStartedActivity()).setup();
        MainPageActivity m = c.get();
        UserDataTest.waitForServices(m, "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();

        // the More tab turned the default "fitscreen" into this phone's (portrait) choice
        SharedPreferences prefs = m.getSharedPreferences("com.welvobex.sslvpn_preferences", Context.MODE_PRIVATE);
        assertEquals("fitscreen_port", prefs.getString("bookmark.resolution", ""));
        while (shadowOf(m).getNextStartedActivity() != null) {
            // screens the main page opened before
        }
        m.findViewById(R.id.rdp_setting).performClick();
        RDPLocalSetting s = AppPath.follow(m, RDPLocalSetting.class);
        RadioGroup group = (RadioGroup) s.findViewById(R.id.rdp_resolution_group);
        assertEquals(R.id.rdp_resolution_port, group.getCheckedRadioButtonId());
        ((RadioButton) s.findViewById(R.id.rdp_resolution_land)).performClick();
        AppPath.idle();
        assertEquals("fitscreen_land", prefs.getString("bookmark.resolution", ""));

        // sessions of the user's RDP service
        GlobalApp app = (GlobalApp) m.getApplication();
        ServiceExt rdp = rdpService();
        SessionState first = GlobalApp.createSession(new BookmarkBase());
        SessionState second = GlobalApp.createSession(new BookmarkBase());
        assertNotEquals(first.getInstance(), second.getInstance());
        assertSame(first, GlobalApp.getSession(first.getInstance()));
        assertFalse(app.RdpIsRunning(rdp.getId()));
        WsdpSession ws = new WsdpSession(1, first, rdp);
        app.AddWsdpSession(ws);
        app.AddWsdpSession(new WsdpSession(2, first, rdp));   // same engine instance: kept once
        assertEquals(1, app.getWsdpSessionList().size());
        assertTrue(app.RdpIsRunning(rdp.getId()));
        assertSame(ws, app.GetWsdpSession(rdp));
        assertSame(ws, app.GetWsdpSession(1));
        app.RemoveWsdpSessionByInst(second.getInstance());   // not registered: nothing changes
        assertTrue(app.RdpIsRunning(rdp.getId()));
        GlobalApp.freeSession(second.getInstance());
        assertNull(GlobalApp.getSession(second.getInstance()));

        // logout: the main page ends and disconnects every RDP session
        m.findViewById(R.id.exit_linear).performClick();
        AppPath.waitForDialog(m.getString(R.string.is_logout_app));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);
        c.pause().stop().destroy();
        AppPath.waitFor("the RDP sessions disconnected", () -> app.getWsdpSessionList().isEmpty());
        assertFalse(app.RdpIsRunning(rdp.getId()));
        GlobalApp.freeSession(first.getInstance());
        assertTrue(GlobalApp.getSessions().isEmpty());
    }
}
