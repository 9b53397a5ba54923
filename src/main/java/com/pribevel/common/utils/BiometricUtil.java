package com.pribevel.common.utils;

import android.content.Context;

import com.garvira.comm.compat.FingerprintManagerCompat;

public class BiometricUtil {

    // 设备是否有指纹硬件
    public static boolean isHardwareEnable(Context context) {
        return FingerprintManagerCompat.isHardwareDetected(context);
    }

    // 系统中是否已录入指纹
    public static boolean isRegisteredFingerprint(Context context) {
        return FingerprintManagerCompat.hasEnrolledFingerprints(context);
    }
}
