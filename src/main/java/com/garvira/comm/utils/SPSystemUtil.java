package com.garvira.comm.utils;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.garvira.PLog;
import com.mobile.emm.base.util.UriUtils;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SPSystemUtil {

    public static boolean isRunInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 不抛 InterruptedException 的 sleep; 被中断时提前返回并保留中断标志。
     */
    public static void sleepEx(long millis) {
        sleepEx(millis, 0);
    }

    public static void sleepEx(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 读系统属性(android.os.SystemProperties), 失败时返回 ""。
     */
    public static String getProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return SPStringUtil.opt((String) get.invoke(null, key));
        } catch (Exception e) {
            PLog.v("SPSystemUtil.getProperty: " + key + ", " + e);
        }
        return "";
    }

    /**
     * 已激活的设备管理器所属包名。
     */
    public static List<String> getActiveAdminPkgnames(Context context) {
        List<String> pkgs = new ArrayList<String>();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm != null ? dpm.getActiveAdmins() : null;
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (!pkgs.contains(admin.getPackageName())) {
                    pkgs.add(admin.getPackageName());
                }
            }
        }
        return pkgs;
    }

    /**
     * 本应用安装包的修改时间(毫秒)。
     */
    public static long getAppPackTime(Context context) {
        return getAppPackTimeOfApkFile(context.getApplicationInfo().sourceDir);
    }

    /**
     * apk 文件的修改时间(毫秒), 文件不存在时为 0。
     */
    public static long getAppPackTimeOfApkFile(String apkPath) {
        if (apkPath == null) {
            return 0L;
        }
        return UriUtils.newFile(apkPath).lastModified();
    }

    /**
     * 当前进程名, 取自 /proc/self/cmdline; 读不到时返回 ""。
     */
    public static String getProcessName() {
        FileInputStream in = null;
        try {
            in = UriUtils.newFileInputStream("/proc/self/cmdline");
            byte[] buf = new byte[256];
            int len = in.read(buf);
            int end = 0;
            while (end < len && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end).trim();
        } catch (Exception e) {
            PLog.v("SPSystemUtil.getProcessName: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return "";
    }

    public static String getNativeLibraryDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * 结束进程: 同 uid 的进程直接 kill, 其他应用只能请求系统结束其后台进程。
     */
    public static void killProcess(Context context, int pid, String pkgName) {
        PLog.w("SPSystemUtil.killProcess: pid=%d, pkgname=%s", pid, pkgName);
        try {
            if (pid > 0) {
                android.os.Process.killProcess(pid);
            }
            if (pkgName != null && pkgName.length() > 0) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    am.killBackgroundProcesses(pkgName);
                }
            }
        } catch (Exception e) {
            PLog.w("SPSystemUtil.killProcess: " + e);
        }
    }
}
