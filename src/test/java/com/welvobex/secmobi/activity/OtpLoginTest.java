package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Dynamic password (OTP) login and the SecID token app: offered for download, or asked for a token. */
@RunWith(RobolectricTestRunner.class)
public class OtpLoginTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void otpTypedWithTheNameLogsInAndAWrongOneIsRefused() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AuthPath.chooseServer(l, "动态口令");
        String otp = gw.otpCode("olivia");
        AppPath.type(l, R.id.login_user, "olivia");
        AppPath.type(l, R.id.login_command, otp.equals("000000") ? "111111" : "000000");
        l.findViewById(R.id.login_button).performClick();
        AppPath.waitForDialog("0200043A");
        assertNull(shadowOf(l).peekNextStartedActivity());

        AppPath.type(l, R.id.login_command, gw.otpCode("olivia"));
        l.findViewById(R.id.login_button).performClick();
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=olivia server=6"));
    }

    @Test
    public void secIdTokenComesFromTheInstalledAppOrItIsOfferedForDownload() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AuthPath.chooseServer(l, "SecID 令牌");
        assertEquals("请输入密码+SecID动态口令", ((EditText) l.findViewById(R.id.login_password)).getHint().toString());

        // no SecID app: the download page on the gateway is offered
        l.findViewById(R.id.secid_pass_img).performClick();
        AppPath.waitForDialog("未安装SecID");
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);   // "下载"
        Intent browser = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:" + gw.port() + "/sectoken.php", browser.getDataString());

        // the SecID app installed: it is asked for a token, which follows the typed password
        AuthPath.installSecId(l);
        ShadowDialog.reset();
        AppPath.type(l, R.id.login_user, "olivia");
        AppPath.type(l, R.id.login_password, "Olivia@2024");
        l.findViewById(R.id.secid_pass_img).performClick();
        Intent ask = AuthPath.secIdRequest(l);
        assertEquals("gen_token", ask.getStringExtra("requset"));
        AuthPath.secIdAnswers(l, ask, new Intent().putExtra("totp_token", gw.otpCode("olivia"))
                .putExtra("secid_username", "olivia"));
        l.findViewById(R.id.login_button).performClick();
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=olivia server=32"));
    }
}
