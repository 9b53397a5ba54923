package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.tun.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/** The NC tunnel from the main page — consent, PTUN handshake, the TUN device, packets both ways, stop. */
@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {
    private GatewayServer gw;

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;   // a static an earlier test's login filled
    }

    @After
    public void stop() {
        SPNCService.setRunning(false);
        if (gw != null) gw.stop();
    }

    /** The states the service broadcasts (SPNCServiceManagement.ACTION_NC_STATE). */
    static List<Integer> states() {
        final List<Integer> states = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(SPNCServiceManagement.MSG_EXTRA_STATE, -1));
            }
        }, new IntentFilter(SPNCServiceManagement.ACTION_NC_STATE));
        return states;
    }

    /**
     * Alice (her services hold the NC service 内网全通) on the main page with the system's VPN
     * consent asked and given; returns the main page once the NC service has been started.
     */
    static MainPageActivity consentedMainPage(GatewayServer gw) throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        Intent consent = consentAsked(m);
        ShadowVpnService.setPrepareResult(null);   // the user agreed: the app is the prepared VPN
        shadowOf(m).receiveResult(consent, Activity.RESULT_OK, null);
        return m;
    }

    /** The system's VPN consent screen the main page started (started activities are recorded app-wide). */
    static Intent consentAsked(MainPageActivity m) throws Exception {
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        AppPath.waitFor("the VPN consent", () -> {
            for (ShadowActivity.IntentForResult i; (i = shadowOf(m).getNextStartedActivityForResult()) != null; ) {
                if ("android.net.vpn.PREPARE".equals(i.intent.getAction())) consent[0] = i;
            }
            return consent[0] != null;
        });
        assertEquals(MainPageActivity.OPENVPN, consent[0].requestCode);
        return consent[0].intent;
    }

    /** Android's part: runs the service the app started. */
    public static SPNCService runService() throws Exception {
        Intent[] started = new Intent[1];
        AppPath.waitFor("SPNCService started", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (SPNCService.START_SERVICE.equals(i.getAction())) started[0] = i;
            }
            return started[0] != null;
        });
        Intent start = started[0];
        SPNCService s = Robolectric.buildService(SPNCService.class, start).create().get();
        s.onStartCommand(start, 0, 1);
        return s;
    }

    public static byte[] icmpEcho(String src, String dst) {
        byte[] p = new byte[28 + 4];
        p[0] = 0x45;
        p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = 1;
        put(p, 12, src);
        put(p, 16, dst);
        p[20] = 8;                       // echo request, id 1, seq 1, payload "ping"
        p[25] = 1;
        p[27] = 1;
        System.arraycopy("ping".getBytes(), 0, p, 28, 4);
        return p;
    }

    private static void put(byte[] p, int at, String ip) {
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) p[at + i] = (byte) Integer.parseInt(parts[i]);
    }

    @Test
    public void noTunnelWhenTheUserRefusesTheVpn() throws Exception {
        gw = AppPath.gateway();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        Intent consent = consentAsked(m);
        shadowOf(m).receiveResult(consent, Activity.RESULT_CANCELED, null);
        AppPath.idle();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertTrue(i.toUri(0), i.getComponent() == null || !i.getComponent().getClassName().equals(SPNCService.class.getName()));
        }
        assertEquals(SPNCServiceManagement.STATE_STOPED, SPNCServiceManagement.getNCState());
    }

    @Test
    public void tunnelCarriesPacketsBothWaysAndStopsOnLogout() throws Exception {
        gw = AppPath.gateway();
        List<Integer> states = states();
        MainPageActivity m = consentedMainPage(gw);
        runService();

        AppPath.waitFor("the tunnel", () -> SPNCServiceManagement.getNCState() == SPNCServiceManagement.STATE_CONNECTED);
        AppPath.waitFor("the connected broadcast", () -> states.contains(SPNCServiceManagement.STATE_CONNECTED));
        assertEquals(SPNCServiceManagement.STATE_CONNECTING, (int) states.get(states.indexOf(2) - 1));
        assertTrue(gw.log().toString(), gw.log().toString().contains("PTUN user=alice ipv4=10.200.0.10"));
        // the toast is posted from the tunnel's thread; the system locale is English
        AppPath.waitFor("the connected toast", () -> "vpn connect success".equals(ShadowToast.getTextOfLatestToast()));
        ShadowVpnServiceBuilder.Device tun = ShadowVpnServiceBuilder.device();
        assertEquals("[10.200.0.10/32]", tun.addresses.toString());
        assertTrue(tun.routes.toString(), tun.routes.contains("10.10.0.0/16"));

        tun.write(icmpEcho("10.200.0.10", "10.10.1.10"));
        byte[] reply = tun.read(10_000);
        assertNotNull("no answer through the tunnel", reply);
        assertEquals(0, reply[20]);                                 // echo reply
        assertArrayEquals(new byte[]{10, 10, 1, 10}, java.util.Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(new byte[]{10, (byte) 200, 0, 10}, java.util.Arrays.copyOfRange(reply, 16, 20));

        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        m.findViewById(R.id.exit_linear).performClick();
        AppPath.waitForDialog(m.getString(R.string.is_logout_app));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);
        AppPath.waitFor("the tunnel to stop", () -> tun.isClosed()
                && SPNCServiceManagement.getNCState() == SPNCServiceManagement.STATE_STOPED);
    }
}
