/*
 * Looks up process names by scanning ActivityManager's list of running app processes, and reports
 * whether any running process, optionally narrowed by an IProcessFilter, has foreground
 * importance. The current process's name is cached in a static field after the first non-empty
 * lookup. Lookup failures return "" rather than null. The remaining helpers format the current
 * thread and pid into strings for logging.
 */
package com.mobile.emm.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Get Process name and check process is in foreground
 */
public class ProcessUtils {
    private static final String TAG = "ProcessUtils";

    /**
     * Filled by getCurrentProcessName. Unsynchronized, so concurrent first calls may each run the
     * lookup.
     */
    private static String sCurrentProcessName;

    public static String getProcessName(Context context) {
        return getCurrentProcessName(context);
    }

    public static String getProcessName(Context context, int pid) {
        if (context == null) {
            Log.i(TAG, "getProcessName: context is null ");
            return "";
        }

        // Only negative pids are rejected; zero goes on to the scan.
        if (pid < 0) {
            Log.i(TAG, "getProcessName: invalid pid: " + pid);
            return "";
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // May be null, which falls through to the empty-string result.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Returns the first entry whose pid matches.
                if (pid == process.pid) {
                    Log.i(TAG, "getProcessName: " + process.processName + " for pid: " + pid);
                    return process.processName;
                }
            }
        }

        Log.i(TAG, "getProcessName: Get Process name failed for pid: " + pid);

        return "";
    }

    public static String getCurrentProcessName(Context context) {
        // An empty cached value counts as missing, so if the first lookup returned "", the next
        // call scans again.
        if (!TextUtils.isEmpty(sCurrentProcessName)) {
            return sCurrentProcessName;
        }

        sCurrentProcessName = getProcessName(context, getCurrentPid());
        return sCurrentProcessName;
    }

    public static int getCurrentPid() {
        return android.os.Process.myPid();
    }

    public static long getCurrentTid() {
        return Thread.currentThread().getId();
    }


    public static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    public static String getCurrentThreadStr() {
        return Thread.currentThread().toString();
    }

    public static String getCurrentThreadInfo() {
        // For example "Thread[main, 1]".
        return "Thread[" + getCurrentThreadName() + ", " + getCurrentTid() + "]";
    }

    public static String getCurrentProcessInfo() {
        return "Process[" + getCurrentThreadName() + ", " + getCurrentPid() + "]";
    }

    public static String getProcessThreadInfo() {
        // Joins the two strings with "-", for example "Process[...]-Thread[...]".
        return getCurrentProcessInfo() + "-" + getCurrentThreadInfo();
    }

    public static boolean checkProcessInForeground(Context context) {
        // A null filter means every named process is considered.
        return checkProcessInForeground(context, null);
    }

    /**
     * Check whether any running app process, accepted by the filter, is in foreground
     *
     * @return True if in foreground, otherwise False
     */
    public static boolean checkProcessInForeground(Context context, IProcessFilter filter) {
        // context must be non-null; it is dereferenced here without a check.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            Log.w(TAG, "checkProcessInForeground: running processes is null");
            return false;
        }

        Log.i(TAG, "checkProcessInForeground: The running processes count: " + processes.size());

        for (ActivityManager.RunningAppProcessInfo appProcessInfo : processes) {
            // Unnamed processes are skipped before the filter runs, so the filter never receives
            // an empty name.
            if (TextUtils.isEmpty(appProcessInfo.processName)) {
                continue;
            }

            String processName = appProcessInfo.processName;
            int importance = appProcessInfo.importance;

            if (filter != null) {
                // The filter returns false to exclude a process from the foreground test.
                if (!filter.onProcessFiltered(processName)) {
                    Log.w(TAG, "checkProcessInForeground: Skipping the filter process: " + processName);
                    continue;
                }
            }

            // app在前台，进程在前台
            if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.w(TAG, "checkProcessInForeground: The importance foreground process: " + processName);
                return true;
            } else {
                Log.v(TAG, "checkProcessInForeground: Not foreground process: " + processName + ", importance=" + importance);
            }
        }

        // Also reached when the list is empty or every process was skipped.
        return false;
    }
}
