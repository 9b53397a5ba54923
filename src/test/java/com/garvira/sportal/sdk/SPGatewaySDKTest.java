package com.garvira.sportal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvobex.secmobi.activity.AppPath;
import android.content.Context;

import com.garvira.comm.app.SPApplication;
import com.welvobex.gateway.GatewayServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Properties;

/**
 * Raw gateway API: SPGatewaySDK's blocking calls (portal, auth, code send and check, sub-auth,
 * user data, repeat-login choice, relay, logout) as a host app makes them on its own worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SPGatewaySDKTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GatewayServer gw;

    @Before
    public void start() throws Exception {
        SPApplication.spInitApp(RuntimeEnvironment.getApplication());
        gw = GatewayServer.start(0);
    }

    @After
    public void stop() {
        gw.stop();
    }

    private static int code(JSONObject rsp) {
        return rsp.optInt("result_code", -1);
    }

    @Test
    public void passwordLoginUserDataRelayAndLogout() throws Exception {
        JSONObject portal = AppPath.offMain(() -> SPGatewaySDK.getPortalData(ctx, SdkPath.HOST, gw.port()));
        assertEquals(portal.toString(), 0, portal.getInt("errcode"));
        JSONArray servers = portal.getJSONObject("org_rsp_json").getJSONArray("AuthList");
        assertEquals("本地认证", servers.getJSONObject(0).getString("AuthName"));

        Properties p = SdkPath.loginParams(gw.port(), "alice", "Alice@2024");
        JSONObject auth = AppPath.offMain(() -> SPGatewaySDK.doVpnAuth(ctx, p));
        assertEquals(auth.toString(), 0, auth.getInt("errcode"));
        String ticket = auth.getJSONObject("org_rsp_json").getString("Ticket");

        JSONObject user = AppPath.offMain(() -> SPGatewaySDK.getUserData(ctx));
        assertEquals(user.toString(), 0, user.getInt("errcode"));
        assertEquals("alice", user.getJSONObject("org_rsp_json").getString("username"));

        // logged in elsewhere too: 1 keeps this session (and ends the others)
        assertEquals(0, code(AppPath.offMain(() -> SPGatewaySDK.loginRepeat(ticket, 1))));
        JSONObject who = AppPath.offMain(() -> SPGatewaySDK.relayCommon(0x02000036, ticket));
        assertEquals(who.toString(), "alice", who.getString("org_rsp_str"));
        JSONObject relayedPortal = AppPath.offMain(() -> SPGatewaySDK.relayRequest(0x02000202, new JSONObject()));
        assertEquals(servers.toString(), relayedPortal.getJSONObject("org_rsp_json").getJSONArray("AuthList").toString());

        Properties out = new Properties();
        out.setProperty("ticket", ticket);
        assertEquals(0, AppPath.offMain(() -> SPGatewaySDK.logout(ctx, out)).getInt("errcode"));
        assertTrue(gw.log().contains("logout user=alice"));
        assertEquals(0x02000404, code(AppPath.offMain(() -> SPGatewaySDK.relayCommon(0x02000036, ticket))));
    }

    @Test
    public void secondStepCodeSendCheckAndSubAuth() throws Exception {
        AppPath.offMain(() -> SPGatewaySDK.getPortalData(ctx, SdkPath.HOST, gw.port()));
        Properties p = SdkPath.loginParams(gw.port(), "bob", "Bob@2024x");
        JSONObject first = AppPath.offMain(() -> SPGatewaySDK.doVpnAuth(ctx, p)).getJSONObject("org_rsp_json");
        assertEquals(1, first.getInt("AuthNextFlag"));
        assertEquals(9, first.getInt("SubAuthType"));

        Properties send = new Properties();
        send.setProperty("ticket", first.getString("Ticket"));
        send.setProperty("code_type", "sms");
        assertEquals(0, code(AppPath.offMain(() -> SPGatewaySDK.sendVerifyCode(ctx, send))));
        String sent = gw.lastCode("bob");

        Properties check = new Properties();
        check.setProperty("ticket", first.getString("Ticket"));
        check.setProperty("rand_pass", "000000".equals(sent) ? "111111" : "000000");
        assertEquals(0x02000422, code(AppPath.offMain(() -> SPGatewaySDK.verifySentCode(ctx, check))));
        assertEquals(0x02000404, code(AppPath.offMain(() -> SPGatewaySDK.getUserData(ctx))));   // not through yet

        Properties sub = new Properties();
        sub.setProperty("ticket", first.getString("Ticket"));
        sub.setProperty("auth_username", "bob");
        sub.setProperty("auth_password", sent);
        sub.setProperty("AuthID", "4");
        sub.setProperty("SubAuthID", "4");
        assertEquals(0, code(AppPath.offMain(() -> SPGatewaySDK.subAuth(ctx, sub))));
        assertTrue(gw.log().contains("second step done user=bob"));
        assertEquals(0, code(AppPath.offMain(() -> SPGatewaySDK.getUserData(ctx))));
    }

    @Test
    public void wrongPasswordGatewayDownAndNoGateway() throws Exception {
        try (ServerSocket dead = AppPath.deadGateway()) {
            JSONObject down = AppPath.offMain(() -> SPGatewaySDK.getPortalData(ctx, SdkPath.HOST, dead.getLocalPort()));
            assertEquals(0x0FFFFFFF, down.getInt("errcode"));
        }

        AppPath.offMain(() -> SPGatewaySDK.getPortalData(ctx, SdkPath.HOST, gw.port()));
        Properties p = SdkPath.loginParams(gw.port(), "alice", "nope");
        JSONObject wrong = AppPath.offMain(() -> SPGatewaySDK.doVpnAuth(ctx, p));
        assertEquals(0x020004ab, wrong.getInt("errcode"));
        assertTrue(wrong.toString(), wrong.getJSONObject("org_rsp_json").getString("errorMsg").contains("用户名或密码错误"));

        SPGatewaySDK.init(ctx, "", 443);   // no gateway address: relaying is refused, nothing is sent
        try {
            SPGatewaySDK.relayCommon(0x02000036, "x");
            fail("relayed without a gateway");
        } catch (RuntimeException expected) {
        }
    }
}
