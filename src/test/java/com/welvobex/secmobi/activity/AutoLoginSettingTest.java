package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.utils.VpnClientUtil;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The More tab's auto-login switch is kept with the gateway's record (and the address
 * screen's preference); at the next start, once the privacy consent is ticked, the app connects
 * and logs in by itself; switched off again, it waits on the address screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginSettingTest {
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private long logins() {
        return gw.log().stream().filter("login user=alice server=1"::equals).count();
    }

    private LoginInfo record(Context c) {
        return LoginInfoDB.getInstance(c).findByHostAndPort(AppPath.HOST, gw.port(), 1);
    }

    /** Taps the More tab's auto-login switch. */
    private static void toggle(MainPageActivity m) {
        m.findViewById(R.id.setting_linear_autologin).performClick();
        AppPath.idle();
    }

    /** Login as alice, keeping the main page's controller (to end it as Android does after logout). */
    private ActivityController<MainPageActivity> loggedIn() throws Exception {
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "alice", "Alice@2024");
        AppPath.waitFor("the main page", () -> shadowOf(l).peekNextStartedActivity() != null);
        ActivityController<MainPageActivity> c =
                Robolectric.buildActivity(MainPageActivity.class, shadowOf(l).getNextStartedActivity()).setup();
        UserDataTest.waitForServices(c.get(), "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
        c.get().findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        return c;
    }

    /** More tab → logout → the main page ends, then the app; its next start. */
    private VpnAddrActivity logoutAndStartAgain(ActivityController<MainPageActivity> c) throws Exception {
        c.get().findViewById(R.id.exit_linear).performClick();
        AppPath.waitForDialog(c.get().getString(R.string.is_logout_app));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);
        c.pause().stop().destroy();
        while (shadowOf(c.get()).getNextStartedActivity() != null) {
            // screens opened before
        }
        // the app's process ends: its login state goes with it
        VpnClientUtil.setVpnLoginProcessing(false);
        VpnClientUtil.setVpnLoginSuccessful(false);
        VpnAddrActivity a = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        AppPath.check(a, R.id.checkBox_chose_secrecy, true);   // this build asks the privacy consent at each start
        return a;
    }

    @Test
    public void autoLoginSetOnTheMoreTabLogsInAtTheNextStart() throws Exception {
        gw = AppPath.gateway();
        ActivityController<MainPageActivity> c = loggedIn();
        MainPageActivity m = c.get();
        assertEquals(0, record(m).get_auto_connect());
        toggle(m);
        assertEquals(1, record(m).get_auto_connect());
        assertTrue(m.getSharedPreferences("addr_info", Context.MODE_PRIVATE).getBoolean("autoBox", false));

        // the next start connects and logs in without a tap on Connect or Login
        VpnAddrActivity a = logoutAndStartAgain(c);
        LoginActivity l = AppPath.follow(a, LoginActivity.class);
        AppPath.follow(l, MainPageActivity.class);
        assertEquals(2, logins());
    }

    @Test
    public void autoLoginSwitchedOffAgainWaitsOnTheAddressScreen() throws Exception {
        gw = AppPath.gateway();
        ActivityController<MainPageActivity> c = loggedIn();
        toggle(c.get());
        toggle(c.get());
        assertEquals(0, record(c.get()).get_auto_connect());
        assertFalse(c.get().getSharedPreferences("addr_info", Context.MODE_PRIVATE).getBoolean("autoBox", true));

        VpnAddrActivity a = logoutAndStartAgain(c);
        AppPath.idle();
        Thread.sleep(1000);
        AppPath.idle();
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertEquals(1, logins());
    }
}
