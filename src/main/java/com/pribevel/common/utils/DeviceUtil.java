package com.pribevel.common.utils;

import com.pribevel.common.base.log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DeviceUtil {

    /**
     * Android P起调用隐藏API时系统会弹出"Detected problems with API compatibility"对话框,
     * 这里把ActivityThread的mHiddenApiWarningShown置为true, 系统便认为已经提示过
     */
    public static void closeAndroidPWarningDialog() {
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = cls.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field shown = cls.getDeclaredField("mHiddenApiWarningShown");
            shown.setAccessible(true);
            shown.setBoolean(activityThread, true);
        } catch (Exception e) {
            log.w("closeAndroidPWarningDialog failed: " + e);
        }
    }
}
