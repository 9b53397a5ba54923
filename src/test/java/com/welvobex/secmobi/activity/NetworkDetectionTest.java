package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network check of the diagnosis tools probes the gateway the user connected to
 * (SPVPNTool.probeConnectivity, one SPToolConnectTask per address) and finds the exit address;
 * a gateway that is gone (its port closed) shows as failed. (The public web sites it also probes
 * depend on this machine's Internet and are not checked.)
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDetectionTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static String text(NetworkDetectionActivity n, int id) {
        return ((TextView) n.findViewById(id)).getText().toString();
    }

    /** Connect to the gateway, then address screen's menu → diagnosis tools → check network. */
    private NetworkDetectionActivity networkCheck(boolean gatewayGone) throws Exception {
        gw = AppPath.gateway();
        VpnAddrActivity a = AppPath.consented();
        AppPath.connect(a, AppPath.HOST, String.valueOf(gw.port()));
        AppPath.follow(a, LoginActivity.class);
        if (gatewayGone) gw.stop();
        a.findViewById(R.id.img_menu).performClick();
        DiagnosisToolsActivity d = AppPath.follow(a, DiagnosisToolsActivity.class);
        d.findViewById(R.id.linear_chekc_network).performClick();
        NetworkDetectionActivity n = AppPath.follow(d, NetworkDetectionActivity.class);
        assertEquals(n.getString(R.string.visit) + " ssl://127.0.0.1:" + gw.port(), text(n, R.id.vpn_address_tv));
        AppPath.waitFor("the gateway probe",
                () -> !text(n, R.id.vpn_result_tv).equals(n.getString(R.string.notification_connecting)));
        return n;
    }

    @Test
    public void gatewayAnswersTheProbe() throws Exception {
        NetworkDetectionActivity n = networkCheck(false);
        assertEquals("成功", text(n, R.id.vpn_result_tv));
        String wan = n.getString(R.string.wan_ip) + " " + n.getString(R.string.detecting);
        AppPath.waitFor("the exit address", () -> !text(n, R.id.iaddress_tv).equals(wan));
        assertFalse(text(n, R.id.iaddress_tv).contains(n.getString(R.string.detect_fail)));
    }

    @Test
    public void closedGatewayPortFailsTheProbe() throws Exception {
        NetworkDetectionActivity n = networkCheck(true);
        assertEquals(n.getString(R.string.fail), text(n, R.id.vpn_result_tv));
    }
}
