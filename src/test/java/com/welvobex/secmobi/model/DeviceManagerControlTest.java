package com.welvobex.secmobi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garvira.sportal.entry.SPUserPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J: the device policy of the user data (mpolicy "control"), as MainPageActivity applies it:
 * ask for device admin when dmEnable and it is not active, then camera, password rule and
 * screen-lock time; without dmEnable an active admin is given up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerControlTest {

    private static SPUserPolicy policy(String control) throws Exception {
        SPUserPolicy policy = new SPUserPolicy();
        JSONObject mpolicy = new JSONObject().put("app_device_mdm", control == null ? 0 : 1);
        if (control != null) {
            mpolicy.put("control", control);
        }
        policy.parseFromJSON(new JSONObject().put("mpolicy", mpolicy));
        return policy;
    }

    /** MainPageActivity.updateDMPolicies */
    private static void apply(DeviceManagerControl dm, SPUserPolicy policy) {
        dm.CameraDisable(!policy.dmCameraEnable);
        dm.PasswordPolicy(policy.dmPasswordType != 0, policy.dmPasswordType == 2, policy.dmPasswordLen);
        dm.MaximumLockTime(policy.dmLockScreen);
    }

    @Test
    public void userDataPolicyIsAppliedOnceTheAppIsDeviceAdmin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        DeviceManagerControl dm = new DeviceManagerControl(context);
        SPUserPolicy strict = policy("{\"disable_camera\":1,\"enable_pass_policy\":1,\"pass_policy_type\":2,"
                + "\"pass_length\":8,\"lock_screen\":1,\"lock_time\":5}");
        assertTrue(strict.dmEnable);

        // not yet admin: the system screen that activates this app's admin receiver
        assertFalse(dm.isEnable());
        Intent ask = dm.startDM();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(DeviceManagerReceiver.class.getName(), admin.getClassName());
        shadowOf(dpm).setActiveAdmin(admin); // the user accepted
        assertTrue(dm.isEnable());

        apply(dm, strict);
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, dpm.getPasswordQuality(admin));
        assertEquals(8, dpm.getPasswordMinimumLength(admin));
        assertEquals(5 * 60 * 1000L, dpm.getMaximumTimeToLock(admin)); // lock_time is in minutes

        // password type 1 is a numeric PIN; no lock screen rule leaves no time limit
        apply(dm, policy("{\"disable_camera\":0,\"enable_pass_policy\":1,\"pass_policy_type\":1,\"pass_length\":4}"));
        assertFalse(dpm.getCameraDisabled(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(4, dpm.getPasswordMinimumLength(admin));
        assertEquals(0L, dpm.getMaximumTimeToLock(admin));

        // a policy without a password rule clears it; without mdm the admin is given up
        apply(dm, policy("{\"disable_camera\":0}"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
        assertFalse(policy(null).dmEnable);
        dm.stopDM();
        assertFalse(dm.isEnable());
    }
}
