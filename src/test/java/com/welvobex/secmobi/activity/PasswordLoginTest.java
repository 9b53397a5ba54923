package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Password login; the password kept and the next login made by itself; a wrong password refused. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void passwordLoginRemembersAndLogsInByItselfNextTime() throws Exception {
        gw = AppPath.gateway();
        VpnAddrActivity a = AppPath.consented();
        AppPath.check(a, R.id.save_gatway, true);       // keeps the password too
        AppPath.check(a, R.id.auto_connect_vpn, true);  // and logs in by itself
        AppPath.connect(a, AppPath.HOST, String.valueOf(gw.port()));
        LoginActivity l = AppPath.follow(a, LoginActivity.class);
        AppPath.login(l, "alice", "Alice@2024");
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=alice server=1"));

        // the next time the login screen opens, it is filled in and logs in without a tap
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, l.getIntent()).setup().get();
        assertEquals("alice", ((EditText) again.findViewById(R.id.login_user)).getText().toString());
        assertEquals("Alice@2024", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
        AppPath.follow(again, MainPageActivity.class);
        assertEquals(2, gw.log().stream().filter(s -> s.equals("login user=alice server=1")).count());
    }

    @Test
    public void wrongPasswordShowsTheGatewaysErrorWithTriesLeft() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "alice", "wrong-password");
        AppPath.waitForDialog("用户名或密码错误，还可尝试 4 次");

        // an unknown user gets the text the gateway's custom_lang.json gives for that code
        ShadowDialog.reset();
        AppPath.login(l, "mallory", "whatever");
        AppPath.waitForDialog(Language.isEnglish() ? "Wrong user name or password" : "用户名或密码错误，请重新输入");
        assertNull(shadowOf(l).getNextStartedActivity());
    }
}
