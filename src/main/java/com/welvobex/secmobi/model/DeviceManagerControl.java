package com.welvobex.secmobi.model;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.R;

/**
 * Device-admin policies of the user's mobile policy (dm*): password, screen lock, camera.
 * The admin component is DeviceManagerReceiver.
 */
public class DeviceManagerControl {
    private final Context mContext;
    private final DevicePolicyManager mDPM;
    private final ComponentName mAdmin;

    public DeviceManagerControl(Context context) {
        mContext = context.getApplicationContext();
        mDPM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdmin = new ComponentName(mContext, DeviceManagerReceiver.class);
    }

    public boolean isEnable() {
        return mDPM.isAdminActive(mAdmin);
    }

    /**
     * The system screen that asks the user to activate this app as device admin.
     */
    public Intent startDM() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, mContext.getString(R.string.device_admin_explanation));
        return intent;
    }

    public void stopDM() {
        mDPM.removeActiveAdmin(mAdmin);
    }

    /**
     * enable false clears the password rule; complex asks letters, digits and symbols, else a
     * numeric password of at least minLen.
     */
    public void PasswordPolicy(boolean enable, boolean complex, int minLen) {
        log.d("PasswordPolicy: enable=" + enable + ", complex=" + complex + ", minLen=" + minLen);
        if (!enable) {
            mDPM.setPasswordQuality(mAdmin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            return;
        }
        mDPM.setPasswordQuality(mAdmin, complex ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                : DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        mDPM.setPasswordMinimumLength(mAdmin, minLen);
    }

    /**
     * seconds until the screen locks (the policy's dmLockScreen); 0 = no limit.
     */
    public void MaximumLockTime(int seconds) {
        log.d("MaximumLockTime: " + seconds);
        mDPM.setMaximumTimeToLock(mAdmin, seconds * 1000L);
    }

    public void CameraDisable(boolean disable) {
        log.d("CameraDisable: " + disable);
        mDPM.setCameraDisabled(mAdmin, disable);
    }
}
