/*
 * Reads process information from the ActivityManager's list of running app processes and formats
 * descriptions of the current thread and process for logging. getProcessName matches a pid against
 * that list, and the current process's name is cached in a static field once found. The foreground
 * checks walk the same list, optionally narrowed by an IProcessFilter, and stop at the first
 * accepted process with foreground importance.
 */
package com.garvira.comm.process;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.SPLog;

import java.util.List;

public class SPProcessUtils {

    private static final String TAG = "SPProcessUtils";
    private static final SPLog sLog = SPLog.getLogp("["+ TAG +"]");

    /**
     * Holds the current process name once a lookup returns a non-empty result; an empty result is
     * not kept, because the emptiness check repeats the lookup on the next call.
     */
    private static String sCurrentProcessName = null;

    /**
     * Returns the name of the first running process whose pid matches, or "" for a null context, a
     * negative pid, a null process list or no match, so callers can test the result with
     * TextUtils.isEmpty.
     */
    public static String getProcessName(Context context, int pid) {
        if (context == null) {
            sLog.i("getProcessName: context is null ");
            return "";
        }
        if (pid < 0) {
            sLog.i("getProcessName: invalid pid: " + pid);
            return "";
        }
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, so this guard falls through to the failure path
        // instead of iterating.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (pid == info.pid) {
                    sLog.i("getProcessName: " + info.processName + " for pid: " + pid);
                    return info.processName;
                }
            }
        }
        sLog.i("getProcessName: Get Process name failed for pid: " + pid);
        return "";
    }

    /**
     * Get the process name.
     */
    public static String getProcessName(Context context) {
        return getCurrentProcessName(context);
    }

    public static String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(sCurrentProcessName)) {
            return sCurrentProcessName;
        }
        // Uses this process's own pid, so the result is the caller's process name as listed by the
        // ActivityManager.
        sCurrentProcessName = getProcessName(context, getCurrentPid());
        return sCurrentProcessName;
    }

    /**
     * Get current thread name.
     */
    public static String getCurrentThreadName() {
        Thread t = Thread.currentThread();
        return t.getName();
    }

    public static long getCurrentTid() {
        Thread t = Thread.currentThread();
        return t.getId();
    }

    public static String getCurrentThreadStr() {
        Thread t = Thread.currentThread();
        return t.toString();
    }

    public static int getCurrentPid() {
        return android.os.Process.myPid();
    }

    /**
     * Get current thread information.
     */
    public static String getCurrentThreadInfo() {
        // For a thread named main with id 2 this builds "Thread[main, 2]".
        StringBuilder sb = new StringBuilder();
        sb.append("Thread[");
        sb.append(getCurrentThreadName());
        sb.append(", ");
        sb.append(getCurrentTid());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Get current process information.
     */
    public static String getCurrentProcessInfo() {
        // The first field is the current thread name, followed by the pid, e.g. "Process[main,
        // 1234]".
        StringBuilder sb = new StringBuilder();
        sb.append("Process[");
        sb.append(getCurrentThreadName());
        sb.append(", ");
        sb.append(getCurrentPid());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Joins the process and thread descriptions with "-", giving e.g. "Process[main,
     * 1234]-Thread[main, 2]".
     */
    public static String getProcessThreadInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(getCurrentProcessInfo());
        sb.append("-");
        sb.append(getCurrentThreadInfo());
        return sb.toString();
    }

    /**
     * Check whether any running process is in the foreground.
     * @return  true for foreground, otherwise not.
     */
    public static boolean checkProcessInForeground(Context context) {
        // A null filter accepts every named process, so this reports whether any listed process is
        // in the foreground.
        return checkProcessInForeground(context, null);
    }

    /**
     * Check whether any running process accepted by the filter is in the foreground.
     * @param filter    The process check filter.
     * @return  true for foreground, otherwise not.
     */
    public static boolean checkProcessInForeground(Context context, IProcessFilter filter) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        String processName = null;
        int importance = -1;
        // A null list is treated as no foreground process.
        if (appProcesses == null) {
            sLog.w("checkProcessInForeground: running processes is null");
            return false;
        }
        sLog.i("checkProcessInForeground: The running processes count: " + appProcesses.size());
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Entries with a null or empty name are skipped before the filter runs, so the filter
            // never receives an empty name.
            if (TextUtils.isEmpty(appProcess.processName)) {
                continue;
            }
            processName = appProcess.processName;
            importance = appProcess.importance;
            // When the filter returns false the process is left out of the foreground test.
            if (null != filter && !filter.onProcessFiltered(processName)) {
                sLog.w("checkProcessInForeground: Skipping the filter process: " + processName);
                continue;
            }
            // The loop stops at the first accepted process with foreground importance; any other
            // importance only logs and continues.
            if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                sLog.w("checkProcessInForeground: The importance foreground process: "
                        + processName);
                return true;
            } else {
                sLog.v("checkProcessInForeground: Not foreground process: " + processName
                        + ", importance=" + importance);
            }
        }
        // Reached when the list is empty or no accepted process has foreground importance.
        return false;
    }
}
