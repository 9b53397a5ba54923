package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.pribevel.common.utils.AndroidKeyStoreStandIn;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint login offered after a login, used at the next one, turned off on the More tab. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {
    private GatewayServer gw;
    private ShadowFingerprintManager sensor;

    @Before
    public void device() {
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        Shadow.<org.robolectric.shadows.ShadowPackageManager>extract(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static boolean fingerprintOpen() {
        SharedPreferences p = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE);
        return p.getBoolean("fingerprintOpen", false);
    }

    @Test
    public void fingerprintOfferedAfterLoginUsedNextTimeAndTurnedOffOnTheMoreTab() throws Exception {
        gw = AppPath.gateway(d -> d.getJSONObject("gateway").put("fingerprint_support", true));
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "alice", "Alice@2024");
        MainPageActivity m = AppPath.follow(l, MainPageActivity.class);
        AppPath.waitForDialog(m.getString(R.string.fingerprint_enable_messsage));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);
        sensor.authenticationSucceeds();
        AppPath.idle();
        assertTrue(fingerprintOpen());

        // the next login screen asks for the finger; a wrong one logs nobody in
        while (shadowOf(m).getNextStartedActivity() != null) {
            // screens the main page opened (e.g. the VPN consent) are not looked at here
        }
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, l.getIntent()).setup().get();
        AppPath.idle();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("tag"));
        sensor.authenticationFails();
        AppPath.idle();
        assertFalse(gw.log().toString(), gw.log().stream().anyMatch(s -> s.endsWith("(access token)")));
        sensor.authenticationSucceeds();
        MainPageActivity m2 = AppPath.follow(again, MainPageActivity.class);
        assertTrue(gw.log().toString(), gw.log().contains("login user=alice server=1 (access token)"));

        // turned off on the More tab, with the finger
        AppPath.waitFor("the user data", () -> gw.log().stream().filter(s -> s.equals("PMSG sac_get_userdata -> errcode=0")).count() == 2);
        m2.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        View row = m2.findViewById(R.id.setting_linear_switch_fingerprint);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        AppPath.idle();
        sensor.authenticationSucceeds();
        AppPath.idle();
        assertFalse(fingerprintOpen());
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class, l.getIntent()).setup().get();
        AppPath.idle();
        assertNull(third.getSupportFragmentManager().findFragmentByTag("tag"));
    }
}
