package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** After the password step the gateway asks for the SMS code of the second auth server. */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void smsCodeAsSecondStepLogsIn() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "bob", "Bob@2024x");
        AppPath.waitFor("the SMS step", () -> l.findViewById(R.id.login_random_number).isShown());
        assertEquals(View.GONE, l.findViewById(R.id.linear_password).getVisibility());

        l.findViewById(R.id.login_sendsms_Button).performClick();
        AppPath.waitFor("the code", () -> gw.lastCode("bob") != null);
        String code = gw.lastCode("bob");

        // a wrong code is refused with the gateway's reason, and the step stays open
        AppPath.type(l, R.id.login_random_number, code.equals("000000") ? "111111" : "000000");
        l.findViewById(R.id.login_button).performClick();
        AppPath.waitForDialog("短信密码错误");
        assertNull(shadowOf(l).getNextStartedActivity());
        ShadowDialog.reset();

        AppPath.type(l, R.id.login_random_number, code);
        l.findViewById(R.id.login_button).performClick();
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("second step done user=bob"));
    }
}
