package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.GetPortal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Connect — custom error texts, update check, portal, then the login screen; or the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void connectOpensLoginWithTheGatewaysAuthServers() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);

        String log = gw.log().toString();
        assertTrue(log, log.contains("HTTP GET /client/custom_lang.json"));
        assertTrue(log, log.contains("HTTP GET /download/mobile/software/sslvpn-version.xml"));
        assertTrue(log, log.contains("PMSG sac_get_portal -> errcode=0"));
        assertEquals(Language.isEnglish() ? "Wrong user name or password" : "用户名或密码错误，请重新输入",
                ((GlobalApp) l.getApplication()).errorCustom.get(33555461));

        GetPortal portal = (GetPortal) l.getIntent().getSerializableExtra("portal");
        List<String> names = new ArrayList<>();
        for (AuthServer s : portal.getAuthsvr_list()) names.add(s.getName());
        assertEquals(Arrays.asList("本地认证", "域认证", "证书认证", "短信认证", "邮件认证", "动态口令", "扫码登录"),
                names.subList(0, 7));   // the data file's first servers (more are appended for other login types)
        assertTrue(AppPath.texts(l.getWindow().getDecorView()).contains("本地认证"));
    }

    @Test
    public void unreachableGatewayEndsInTheErrorDialog() throws Exception {
        try (ServerSocket dead = AppPath.deadGateway()) {
            VpnAddrActivity a = AppPath.consented();
            AppPath.connect(a, AppPath.HOST, String.valueOf(dead.getLocalPort()));
            AppPath.waitForDialog(a.getString(R.string.connect_err));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void welcomeMessageShownBeforeLogin() throws Exception {
        gw = AppPath.gateway(d -> d.getJSONObject("gateway").put("welcome_msg", "欢迎接入单位网关，请遵守使用规定"));
        VpnAddrActivity a = AppPath.consented();
        AppPath.connect(a, AppPath.HOST, String.valueOf(gw.port()));
        AppPath.waitForDialog("欢迎接入单位网关，请遵守使用规定");
        assertNull(shadowOf(a).getNextStartedActivity());
        AppPath.dialog().findViewById(R.id.btn_confirm).performClick();
        AppPath.follow(a, LoginActivity.class);
    }
}
