package com.garvira.sportal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welvobex.secmobi.activity.AppPath;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.sportal.dispatch.VpnConnectCallback;
import com.garvira.sportal.dispatch.VpnTunnelResult;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.app.SPNCTunnelActivity;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.activity.VpnTunnelTest;
import com.welvobex.tun.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A host app's login through SPVPNClient (no app screens): password login, second step by SMS
 * code, first-login password change, heartbeat, session renew, auto login, logout, and login + tunnel
 * in one call.
 */
@RunWith(RobolectricTestRunner.class)
public class SPVPNClientTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GatewayServer gw;

    @Before
    public void start() {
        // one Application per test here: the SDK keeps the first it saw (a process has only one)
        SPApplication.spInitApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        if (gw != null) {
            SPVPNClient.logout();
            AppPath.waitFor("the logout", () -> gw.log().contains("PMSG sac_logout -> errcode=0") || !SPVPNClient.isLoginAuthComplete());
            gw.stop();
        }
        ShadowVpnService.reset();
    }

    /** Collects "msgid:text" of every callback. */
    static final class Msgs implements SPVPNClient.OnVPNLoginCallback, SPMessageCallback {
        final List<String> got = new ArrayList<>();

        @Override
        public void onVPNLoginMessage(int msgid, String message) {
            got.add(msgid + ":" + message);
        }

        @Override
        public void onMessageCallback(int msgid, String message) {
            got.add(msgid + ":" + message);
        }

        String next() throws Exception {
            AppPath.waitFor("a callback", () -> !got.isEmpty());
            return got.remove(0);
        }
    }

    private static void starts(String prefix, String got) {
        assertTrue(got, got.startsWith(prefix));
    }

    private Properties login(String user, String password) {
        return SdkPath.loginParams(gw.port(), user, password);
    }

    /** Index of the first log line that holds text, or -1. */
    private static int logged(String text) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).msg.contains(text)) return i;
        }
        return -1;
    }

    @Test
    public void passwordLoginHeartbeatRenewPasswordAndLogout() throws Exception {
        gw = GatewayServer.start(0);
        Msgs m = new Msgs();
        Properties params = login("alice", "Alice@2024");
        params.setProperty("custom_error", "true");
        SPVPNClient.login(ctx, params, m);
        String ok = m.next();
        assertTrue(ok, ok.startsWith("0:") && ok.contains("\"username\":\"alice\""));
        assertTrue(SPVPNClient.isAuthOK(ctx));
        assertFalse(SPVPNClient.getServiceList().isEmpty());
        // the task that loads the gateway's custom texts tells the SDK it is complete after the download
        AppPath.waitFor("the custom texts", () -> logged("GetCustomErrorATSDK.callback: Complete") >= 0);
        int loaded = logged("onPostExecute load content");
        assertTrue(loaded >= 0 && loaded < logged("GetCustomErrorATSDK.callback: Complete"));

        SPVPNClient.heartbeat(m);
        assertEquals("0:", m.next());

        SPVPNClient.OnVPNLoginCallback cb = m;
        SPVPNClient.changePassword("Wrong@2024", "Alice@2025x", cb);
        starts(0x0200041b + ":", m.next());   // old password wrong
        SPVPNClient.changePassword("Alice@2024", "Alice@2025x", cb);
        assertEquals("0:", m.next());
        assertTrue(gw.log().contains("password changed user=alice"));

        GatewayRsp renew = AppPath.offMain(SPVPNClient::sessionRenew);
        assertEquals(renew.errmsg, 0, renew.errcode);
        assertEquals(64, renew.json.optString("ticket").length());   // what the tunnel takes over

        // the renew retired the login's ticket, which the SDK still holds: the gateway knows it no more
        SPVPNClient.logout();
        AppPath.waitFor("the logout at the gateway", () -> gw.log().contains("PMSG sac_logout -> errcode=" + 0x02000404));
        assertFalse(SPVPNClient.isAuthOK(ctx));
        SPVPNClient.heartbeat(m);
        assertEquals("33555460:无效会话", m.next());
        SPVPNClient.changePassword("Alice@2025x", "Alice@2026x", cb);
        starts("33555460:", m.next());
    }

    /** Waits until the gateway has "sent" bob's n-th code and the SDK has taken the answer. */
    private String codeSent(int n) throws Exception {
        AppPath.waitFor("the code", () -> gw.log().stream().filter(l -> l.contains("verification code")).count() == n);
        SdkPath.settle();
        return gw.lastCode("bob");
    }

    @Test
    public void secondStepBySmsCode() throws Exception {
        gw = GatewayServer.start(0);
        Msgs m = new Msgs();
        SPVPNClient.login(ctx, login("bob", "Bob@2024x"), m);
        assertEquals("33:138****0002", m.next());   // code sent at once to the masked phone
        String code = codeSent(1);
        SPVPNClient.login(ctx, SdkPath.codeParams("000000".equals(code) ? "111111" : "000000"), m);
        starts("256:", m.next());   // a wrong code ends this login
        assertTrue(gw.log().contains("PMSG sac_auth_sub -> errcode=" + 0x02000422));

        SPVPNClient.login(ctx, login("bob", "Bob@2024x"), m);
        assertEquals("33:138****0002", m.next());
        SPVPNClient.login(ctx, SdkPath.codeParams(codeSent(2)), m);
        String ok = m.next();
        assertTrue(ok, ok.startsWith("0:") && ok.contains("\"username\":\"bob\""));
        assertTrue(gw.log().contains("second step done user=bob"));
    }

    @Test
    public void initialPasswordChangedBeforeLogin() throws Exception {
        gw = GatewayServer.start(0);
        Msgs m = new Msgs();
        SPVPNClient.login(ctx, login("carol", "Carol@2024"), m);
        starts(SPVPNClient.MSGID_LOGIN_NEED_CHANGE_PASSWORD + ":", m.next());

        SPVPNClient.changeInitialPassword(ctx, "Carol@2024", "weak", m);
        starts(0x02000419 + ":", m.next());   // too weak for the policy
        SPVPNClient.changeInitialPassword(ctx, "Carol@2024", "Carol@2025x", m);
        assertEquals("0:", m.next());

        SPVPNClient.login(ctx, login("carol", "Carol@2025x"), m);
        starts("0:", m.next());
    }

    @Test
    public void autoLoginWithTheStoredTicket() throws Exception {
        gw = GatewayServer.start(0);
        Msgs m = new Msgs();
        SPVPNClient.login(ctx, login("alice", "Alice@2024"), m);
        starts("0:", m.next());

        // autoLogin's two values are the gateway address (SPAuthSDKTask.vpnSilentLogin(host, port))
        SPVPNClient.autoLogin(ctx, SdkPath.HOST, gw.port(), m);
        String ok = m.next();
        assertTrue(ok, ok.startsWith("0:") && ok.contains("alice"));

        gw.kick("alice");   // the gateway ended the session: the stored ticket is refused
        SPVPNClient.autoLogin(ctx, SdkPath.HOST, gw.port(), m);
        starts("256:", m.next());

        SPVPNClient.logout();
        SPVPNClient.autoLogin(ctx, SdkPath.HOST, gw.port(), m);   // no stored ticket: nothing is sent
        assertEquals("256:Auth is not OK, local ticket is empty", m.next());
    }

    @Test
    public void loginErrors() throws Exception {
        gw = GatewayServer.start(0);
        Msgs m = new Msgs();
        SPVPNClient.login(ctx, login("alice", "nope"), m);
        String wrong = m.next();
        assertTrue(wrong, wrong.startsWith("256:") && wrong.contains("用户名或密码错误"));
        assertFalse(SPVPNClient.getCurrentPortalSession().isLogin());

        // a code for a login that asked for none
        SPVPNClient.login(ctx, SdkPath.codeParams("123456"), m);
        assertEquals("256:[02000404]无效的认证会话", m.next());

        try (ServerSocket dead = AppPath.deadGateway()) {
            SPVPNClient.login(ctx, SdkPath.loginParams(dead.getLocalPort(), "alice", "Alice@2024"), m);
            String down = m.next();
            assertTrue(down, down.startsWith("256:"));
        }
        assertFalse(SPVPNClient.getCurrentPortalSession().isLogin());
    }

    /**
     * Login and tunnel in one call: the login result, the system VPN consent, the tunnel (a packet
     * answered through it), heartbeat, stop, logout.
     */
    @Test
    public void connectLogsInAndBringsUpTheTunnelAfterTheVpnConsent() throws Exception {
        gw = GatewayServer.start(0);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));   // not yet allowed
        final List<String> got = new ArrayList<>();
        VpnConnectCallback cb = new VpnConnectCallback() {
            @Override
            public void onVpnTunnelResult(VpnTunnelResult r) {
                got.add("tunnel " + r.state + " " + r.errcode);
            }

            @Override
            public boolean onVpnLoginResult(int code, String msg, String remark) {
                got.add("login " + code);
                return false;   // let the SDK go on to the tunnel
            }
        };
        Properties bad = login("alice", "");
        SPVPNClient.attemptConnect(ctx, bad, cb);
        AppPath.waitFor("the refusal", () -> got.size() >= 2);
        assertEquals("[login 256, tunnel 3 256]", got.toString());   // no password: not sent

        got.clear();
        SPVPNClient.attemptConnect(ctx, login("alice", "Alice@2024"), cb);
        AppPath.waitFor("the login", () -> !got.isEmpty());
        assertEquals("[login 0]", got.toString());
        Intent consent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SPNCTunnelActivity.class.getName(), consent.getComponent().getClassName());

        // the user agrees in the system's consent screen, which the SDK's activity asked for
        SPNCTunnelActivity a = Robolectric.buildActivity(SPNCTunnelActivity.class, consent).setup().get();
        ShadowActivity.IntentForResult prepare = shadowOf(a).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(a).receiveResult(prepare.intent, Activity.RESULT_OK, null);
        VpnTunnelTest.runService();
        AppPath.waitFor("the tunnel", () -> got.contains("tunnel 2 0"));
        assertTrue(gw.log().toString(), gw.log().toString().contains("PTUN user=alice"));
        ShadowVpnServiceBuilder.Device tun = ShadowVpnServiceBuilder.device();
        String ip = tun.addresses.get(0).replaceAll("/.*", "");
        tun.write(VpnTunnelTest.icmpEcho(ip, "10.10.1.10"));
        byte[] reply = tun.read(10_000);
        assertNotNull("no answer through the tunnel", reply);
        assertEquals(0, reply[20]);   // echo reply

        Msgs m = new Msgs();
        SPVPNClient.heartbeat(m);
        assertEquals("0:", m.next());
        SPVPNClient.stopVPNTunnel(ctx);
        AppPath.waitFor("the tunnel to stop", () -> SPNCServiceManagement.getNCState() == SPNCServiceManagement.STATE_STOPED);
        SPVPNClient.logout();
        AppPath.waitFor("the logout at the gateway", () -> gw.log().contains("PMSG sac_logout -> errcode=0"));
    }
}
