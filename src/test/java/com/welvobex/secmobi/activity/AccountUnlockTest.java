package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A locked account unlocked with an SMS code the gateway checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountUnlockTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void lockedUserUnlocksWithTheSmsCodeAndLogsIn() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "dave", "Dave@2024");
        AccountUnlockActivity u = AppPath.follow(l, AccountUnlockActivity.class);
        assertEquals("dave", ((EditText) u.findViewById(R.id.unlock_user_name)).getText().toString());

        u.findViewById(R.id.unlock_send).performClick();
        AppPath.waitFor("the code", () -> gw.lastCode("dave") != null);
        String code = gw.lastCode("dave");

        AppPath.type(u, R.id.unlock_code, code.equals("000000") ? "111111" : "000000");
        u.findViewById(R.id.unlock_submit).performClick();
        AppPath.waitFor("the refusal", () -> u.getString(R.string.unlock_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(u.isFinishing());

        AppPath.type(u, R.id.unlock_code, code);
        u.findViewById(R.id.unlock_submit).performClick();
        AppPath.waitFor("the unlock", u::isFinishing);
        assertTrue(gw.log().contains("unlocked user=dave"));

        AppPath.login(l, "dave", "Dave@2024");
        AppPath.follow(l, MainPageActivity.class);
    }
}
