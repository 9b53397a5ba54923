package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garvira.libsportal.R;
import com.garvira.sportal.sdk.app.SPAlertDialogActivity;
import com.garvira.sportal.sdk.SPAlertSDK;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.welvobex.gateway.GatewayServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/** With the SDK's alerts switched on, a tunnel error and the session going offline each raise SPAlertDialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class SdkAlertTest {
    private GatewayServer gw;

    @After
    public void stop() {
        SPAlertSDK.setVpnSdkAlertEnabled(false);
        SPAlertSDK.setTunnelErrorAlertEnabled(false);
        SPAlertSDK.setSessionOfflineAlertEnabled(false);
        SPNCService.setRunning(false);
        if (gw != null) gw.stop();
    }

    /** Waits for the app to start the alert screen and brings it up; returns its texts. */
    private static String nextAlert() throws Exception {
        Intent[] alert = new Intent[1];
        AppPath.waitFor("an SDK alert", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(SPAlertDialogActivity.class.getName())) {
                    alert[0] = i;
                }
            }
            return alert[0] != null;
        });
        SPAlertDialogActivity a = Robolectric.buildActivity(SPAlertDialogActivity.class, alert[0]).setup().get();
        AppPath.idle();
        return AppPath.texts(a.getWindow().getDecorView()) + AppPath.dialogText();
    }

    @Test
    public void tunnelErrorAndSessionOfflineRaiseAlerts() throws Exception {
        SPAlertSDK.setVpnSdkAlertEnabled(true);
        SPAlertSDK.setTunnelErrorAlertEnabled(true);
        SPAlertSDK.setSessionOfflineAlertEnabled(true);
        gw = AppPath.gateway();
        ShadowVpnService.setPrepareResult(null);
        UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        VpnTunnelTest.runService();
        AppPath.waitFor("the tunnel", () -> SPNCServiceManagement.getNCState() == SPNCServiceManagement.STATE_CONNECTED);

        gw.kick("alice");
        String tunnelAlert = nextAlert();
        assertTrue(tunnelAlert, tunnelAlert.contains("无效用户，请重新登录"));   // the gateway's text for the refused tunnel

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));   // the heartbeat finds the session gone
        String offline = nextAlert();
        String expected = RuntimeEnvironment.getApplication().getString(R.string.sportal_user_session_offline_alert_msg);
        assertTrue(offline, offline.contains(expected));
    }
}
