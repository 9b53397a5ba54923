/*
 * Runs as a scheduled job that checks the app's global running flag and, when it is cleared,
 * relaunches the VPN address screen in a new task with a "restart" extra set to true.
 */
package com.welvobex.secmobi.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.VpnAddrActivity;
import com.garvira.PLog;

public class KeepaliveService extends JobService {
	private final static String LOG = "KeepaliveService";

	@Override
	public boolean onStartJob(JobParameters params) {
		PLog.e("onStartJob");
		log.w("onStartJob: params=" + params);
		if (!GlobalApp.isRunning) {
			PLog.e("secmobi has been killed, restart it");
			Intent startIntent = new Intent(getApplicationContext(), VpnAddrActivity.class);
			startIntent.putExtra("restart", true);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			log.w("onStartJob: start intent=" + startIntent.toUri(0));
			startActivity(startIntent);
		}
		
		// Returning false tells the scheduler the job is already finished, because all work above
		// ran synchronously in this call.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		PLog.e("onStopJob");
		// Returning false asks the scheduler not to reschedule the job after it is stopped.
		return false;
	}
}
