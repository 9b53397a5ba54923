package com.welvobex.secmobi.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;

public class VpnTools {
    /** KeepaliveService job */
    private static final int KEEPALIVE_JOB_ID = 1001;
    private static final long KEEPALIVE_PERIOD_MS = 15 * 60 * 1000L;

    private VpnTools() {
    }

    public static GlobalApp getApplication(Context context) {
        return (GlobalApp) context.getApplicationContext();
    }

    public static PackageInfo getPkgInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            log.e("getPkgInfo failed: " + e);
            return null;
        }
    }

    /**
     * Schedules KeepaliveService, which restarts the client when it was killed during a session.
     */
    public static void startJobScheduler(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(KEEPALIVE_JOB_ID, new ComponentName(context, KeepaliveService.class))
                .setPeriodic(KEEPALIVE_PERIOD_MS)
                .build();
        int ret = scheduler.schedule(job);
        log.i("startJobScheduler: ret=" + ret);
    }

    public static void stopJobScheduler(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(KEEPALIVE_JOB_ID);
        log.i("stopJobScheduler");
    }

    /**
     * Starts the launcher activity of another installed app. False when it has none.
     */
    public static boolean startNewApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            log.w("startNewApp: no launcher for " + pkg);
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            log.e("startNewApp failed: " + e);
            return false;
        }
    }
}
