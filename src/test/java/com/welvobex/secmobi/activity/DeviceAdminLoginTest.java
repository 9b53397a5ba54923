package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.secmobi.model.DeviceManagerReceiver;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device policy of the user data (ivan's mpolicy "control" in the gateway's data file):
 * after login the main page asks for device admin; granting it applies the policy, refusing it
 * logs out; a user without the policy gives an active admin up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminLoginTest {
    private GatewayServer gw;
    private final ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), DeviceManagerReceiver.class);
    private final DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.DEVICE_POLICY_SERVICE);

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;
    }

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    /** Waits for the main page to ask for device admin (other screens it started pass by); returns that request. */
    private ShadowActivity.IntentForResult adminRequest(MainPageActivity m) throws Exception {
        ShadowActivity.IntentForResult[] ask = new ShadowActivity.IntentForResult[1];
        AppPath.waitFor("the device admin request", () -> {
            ShadowActivity.IntentForResult next = shadowOf(m).getNextStartedActivityForResult();
            if (next != null && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.intent.getAction())) {
                ask[0] = next;
            }
            return ask[0] != null;
        });
        assertEquals(admin, ask[0].intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        return ask[0];
    }

    @Test
    public void grantedAdminAppliesTheUsersPolicy() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "ivan", "Ivan@2024");
        ShadowActivity.IntentForResult ask = adminRequest(m);

        shadowOf(dpm).setActiveAdmin(admin);   // the user accepts on the system screen
        shadowOf(m).receiveResult(ask.intent, Activity.RESULT_OK, null);
        AppPath.idle();
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, dpm.getPasswordQuality(admin));
        assertEquals(8, dpm.getPasswordMinimumLength(admin));
        assertEquals(5 * 60 * 1000L, dpm.getMaximumTimeToLock(admin));
        assertFalse(m.isFinishing());
    }

    @Test
    public void refusedAdminLogsOut() throws Exception {
        gw = AppPath.gateway();
        MainPageActivity m = UserDataTest.loggedIn(gw, "ivan", "Ivan@2024");
        ShadowActivity.IntentForResult ask = adminRequest(m);

        shadowOf(m).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        AppPath.waitForDialog(m.getString(R.string.DeviceStartTip));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);
        AppPath.waitFor("the logout", () -> gw.log().contains("logout user=ivan"));
        assertTrue(m.isFinishing());
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void userWithoutPolicyGivesTheAdminUp() throws Exception {
        gw = AppPath.gateway();
        shadowOf(dpm).setActiveAdmin(admin);   // left from an earlier user's policy
        UserDataTest.loggedIn(gw, "alice", "Alice@2024");
        AppPath.waitFor("the user data", () -> gw.log().contains("PMSG sac_get_userdata -> errcode=0"));
        AppPath.waitFor("the admin given up", () -> !dpm.isAdminActive(admin));
    }
}
