package com.welnenia.freerdpcore.utils;

import android.os.Build;

import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * Android P起限制反射调用隐藏API。这里通过反射取得Class.getDeclaredMethod(系统调用方身份),
     * 再调用VMRuntime.setHiddenApiExemptions(["L"])豁免全部隐藏API。
     */
    public static void unseal() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        Method forName = Class.class.getDeclaredMethod("forName", String.class);
        Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);

        Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
        Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
        Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass,
                "setHiddenApiExemptions", new Object[]{String[].class});

        Object vmRuntime = getRuntime.invoke(null);
        setHiddenApiExemptions.invoke(vmRuntime, new Object[]{new String[]{"L"}});
    }
}
