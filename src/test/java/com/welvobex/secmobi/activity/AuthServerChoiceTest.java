package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The auth server chosen from the list, the login screen following its type, the choice kept. */
@RunWith(RobolectricTestRunner.class)
public class AuthServerChoiceTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void chosenServerShapesTheScreenAndIsKeptAfterLogin() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        assertTrue(AuthPath.shown(l, R.id.linear_user) && AuthPath.shown(l, R.id.linear_password));

        AuthPath.chooseServer(l, "证书认证");
        assertEquals("证书认证", ((TextView) l.findViewById(R.id.login_auth)).getText().toString());
        assertTrue(AuthPath.shown(l, R.id.linear_cert_path));
        assertFalse(AuthPath.shown(l, R.id.linear_user) || AuthPath.shown(l, R.id.linear_password));

        AuthPath.chooseServer(l, "动态口令");
        assertTrue(AuthPath.shown(l, R.id.linear_command) && AuthPath.shown(l, R.id.linear_user));
        assertFalse(AuthPath.shown(l, R.id.linear_password) || AuthPath.shown(l, R.id.linear_cert_path));

        AuthPath.chooseServer(l, "扫码登录");
        assertTrue(AuthPath.shown(l, R.id.login_view_bottom));
        assertFalse(AuthPath.shown(l, R.id.login_button));

        // a user of another server is refused there; its own user gets in and the choice is kept
        AuthPath.chooseServer(l, "RADIUS 认证");
        assertTrue(AuthPath.shown(l, R.id.linear_user) && AuthPath.shown(l, R.id.login_button));
        AppPath.login(l, "alice", "Alice@2024");
        AppPath.waitForDialog(Language.isEnglish() ? "Wrong user name or password" : "用户名或密码错误");
        AppPath.login(l, "olivia", "Olivia@2024");
        AppPath.follow(l, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=olivia server=31"));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, l.getIntent()).setup().get();
        assertEquals("RADIUS 认证", ((TextView) again.findViewById(R.id.login_auth)).getText().toString());
    }
}
