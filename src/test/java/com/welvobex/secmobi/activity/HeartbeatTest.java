package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.service.KeepaliveService;
import com.welvobex.secmobi.utils.VpnClientUtil;
import com.welvobex.sslvpn.R;
import com.welvobex.tun.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.List;

/**
 * Heartbeat every 180 s (a good one restarts a dropped tunnel, a dead session ends in the
 * "logged out" dialog), and the gateway kicking the session ends the tunnel and marks the login lost.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    private GatewayServer gw;

    @After
    public void stop() {
        SPNCService.setRunning(false);
        if (gw != null) gw.stop();
    }

    private int heartbeats() {
        int n = 0;
        for (String line : gw.log()) if (line.startsWith("PMSG sac_heartbeat")) n++;
        return n;
    }

    private void nextHeartbeat(int before) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        AppPath.waitFor("heartbeat " + (before + 1), () -> heartbeats() > before);
    }

    @Test
    public void heartbeatRestartsTheTunnelAndEndsAKickedSession() throws Exception {
        gw = AppPath.gateway();
        ShadowVpnService.setPrepareResult(null);   // the VPN consent was given before
        MainPageActivity m = UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(KeepaliveService.class.getName(), pending.get(0).getService().getClassName());
        SPNCService s = VpnTunnelTest.runService();
        AppPath.waitFor("the tunnel", () -> SPNCServiceManagement.getNCState() == SPNCServiceManagement.STATE_CONNECTED);
        assertTrue(VpnClientUtil.isVpnLoginSuccessful());

        s.onRevoke();   // the user turned the VPN off in the system settings
        AppPath.waitFor("the tunnel down", () -> SPNCServiceManagement.getNCState() == SPNCServiceManagement.STATE_STOPED);
        nextHeartbeat(0);
        assertEquals("PMSG sac_heartbeat -> errcode=0", gw.log().get(gw.log().size() - 1));
        VpnTunnelTest.runService();   // rebuildTunnel started it again
        AppPath.waitFor("the tunnel again", () -> SPNCServiceManagement.getNCState() == SPNCServiceManagement.STATE_CONNECTED);

        ShadowVpnServiceBuilder.Device tun = ShadowVpnServiceBuilder.device();
        gw.kick("alice");
        AppPath.waitFor("the tunnel to end", () -> SPNCServiceManagement.getNCState() != SPNCServiceManagement.STATE_CONNECTED
                && SPNCServiceManagement.getNCState() != SPNCServiceManagement.STATE_CONNECTING && tun.isClosed());
        assertEquals("nc connect exit无效用户，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0x02000404, SPNCService.getErrorCode());

        nextHeartbeat(1);
        AppPath.waitForDialog(m.getString(R.string.msg_logout));
        assertFalse(VpnClientUtil.isVpnLoginSuccessful());   // session_status offline from the library
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertEquals(2, heartbeats());   // none after the session ended
    }
}
