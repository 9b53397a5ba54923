package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A code sent by SMS or e-mail after the password, the send countdown, the code checked by the gateway. */
@RunWith(RobolectricTestRunner.class)
public class VerifyCodeLoginTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static String text(LoginActivity l, int id) {
        return ((TextView) l.findViewById(id)).getText().toString();
    }

    @Test
    public void smsCodeIsSentCountedDownAndOnlyTheRightOneAccepted() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "sophie", "Sophie@2024");
        AppPath.waitFor("the SMS step", () -> AuthPath.shown(l, R.id.linear_random_number));
        assertEquals("138****1602", text(l, R.id.login_phone_number));   // the gateway's masked number

        l.findViewById(R.id.login_sendsms_Button).performClick();
        AppPath.waitFor("the code sent", () -> gw.lastCode("sophie") != null);
        AppPath.waitFor("the toast", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(gw.log().toString(), gw.log().stream().anyMatch(s -> s.startsWith("sms to 13800001602")));
        assertFalse(AuthPath.shown(l, R.id.login_sendsms_Button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59", text(l, R.id.sms_timer_txt));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(AuthPath.shown(l, R.id.login_sendsms_Button));   // may be sent again

        String code = gw.lastCode("sophie");
        AppPath.type(l, R.id.login_random_number, code.equals("000000") ? "111111" : "000000");
        l.findViewById(R.id.login_button).performClick();
        AppPath.waitForDialog("02000422");   // wrong SMS code
        assertNull(shadowOf(l).peekNextStartedActivity());

        ShadowDialog.reset();
        AppPath.type(l, R.id.login_random_number, code);
        l.findViewById(R.id.login_button).performClick();
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("second step done user=sophie"));
    }

    @Test
    public void codeServerSendsToTheTypedPhonesUserAndTheCodeLogsIn() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AuthPath.chooseServer(l, "短信认证");
        AppPath.type(l, R.id.login_phone_number, "13900000000");
        l.findViewById(R.id.login_sendsms_Button).performClick();
        AppPath.waitForDialog("[02000420] 手机号码不存在");

        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AuthPath.shown(l, R.id.login_sendsms_Button));   // may be sent again
        AppPath.type(l, R.id.login_phone_number, "13800000001");
        l.findViewById(R.id.login_sendsms_Button).performClick();
        AppPath.waitFor("the code sent", () -> gw.lastCode("alice") != null);
        AppPath.type(l, R.id.login_random_number, gw.lastCode("alice"));
        l.findViewById(R.id.login_button).performClick();
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=alice server=4"));
    }

    @Test
    public void mailCodeNeedsAnAddressAndGoesToTheUsersMailbox() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "emma", "Emma@2024");
        AppPath.waitFor("the e-mail step", () -> AuthPath.shown(l, R.id.linear_phone_number));

        AppPath.type(l, R.id.login_phone_number, "emma-at-corp");
        l.findViewById(R.id.login_sendsms_Button).performClick();
        AppPath.waitForDialog("邮箱格式不正确");
        assertNull(gw.lastCode("emma"));

        ShadowDialog.reset();
        AppPath.type(l, R.id.login_phone_number, "emma@corp.example");
        l.findViewById(R.id.login_sendsms_Button).performClick();
        AppPath.waitFor("the code sent", () -> gw.lastCode("emma@corp.example") != null);
        AppPath.type(l, R.id.login_random_number, gw.lastCode("emma"));
        l.findViewById(R.id.login_button).performClick();
        assertNotNull(AppPath.follow(l, MainPageActivity.class));
    }
}
