package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QR-code login through the SecID app: the code waits until confirmed, then logs in. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeLoginTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static String token(Intent secIdRequest) {
        String qr = secIdRequest.getStringExtra("secid_qr_data");
        return qr.substring(qr.indexOf("token=") + 6);
    }

    @Test
    public void qrCodeWaitsForTheConfirmationThenLogsIn() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AuthPath.installSecId(l);
        AuthPath.chooseServer(l, "扫码登录");

        // the SecID app comes back before the code was confirmed: still waiting, no login
        l.findViewById(R.id.quick_login_img).performClick();
        Intent first = AuthPath.secIdRequest(l);
        AuthPath.secIdAnswers(l, first, new Intent().putExtra("secid_errcode", 0));
        AppPath.waitFor("the check", () -> gw.log().contains("PMSG sac_qrcode_check -> errcode=0"));
        AppPath.waitFor("the login button back", () -> l.findViewById(R.id.quick_login_img).isEnabled());
        assertFalse(gw.log().toString(), gw.log().stream().anyMatch(s -> s.startsWith("PMSG sac_auth")));

        // a new code, confirmed for alice by the app: logged in as alice
        l.findViewById(R.id.quick_login_img).performClick();
        Intent second = AuthPath.secIdRequest(l);
        assertTrue(gw.confirmQrCode(token(second), "alice"));
        AuthPath.secIdAnswers(l, second, new Intent().putExtra("secid_errcode", 0));
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=alice server=7"));
    }
}
