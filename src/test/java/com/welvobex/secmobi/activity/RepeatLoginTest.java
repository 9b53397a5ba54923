package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A user logged in elsewhere chooses between the old session and a new one. */
@RunWith(RobolectricTestRunner.class)
public class RepeatLoginTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void newSessionEndsTheOtherOneKeepingItStaysOnTheLoginScreen() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "frank", "Frank@2024");
        AppPath.waitForDialog(l.getString(R.string.loginChioce_alert_msg));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_NEGATIVE);   // keep the old session
        assertNull(shadowOf(l).getNextStartedActivity());

        ShadowDialog.reset();
        AppPath.login(l, "frank", "Frank@2024");
        AppPath.waitForDialog(l.getString(R.string.loginChioce_alert_msg));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);   // new session
        AppPath.follow(l, MainPageActivity.class);
        // the session of the other device and the one left open above are gone
        assertTrue(gw.log().toString(), gw.log().contains("login choice=1 user=frank ended=2"));
    }

    @Test
    public void aChoiceForASessionTheGatewayEndedIsRefused() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "frank", "Frank@2024");
        AppPath.waitForDialog(l.getString(R.string.loginChioce_alert_msg));
        gw.kick("frank");   // the administrator ends the user's sessions meanwhile
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);
        AppPath.waitForDialog("无效用户，请重新登录");
        assertNull(shadowOf(l).getNextStartedActivity());
    }
}
