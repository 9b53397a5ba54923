/*
 * A background service that keeps the app store's shared package caches in step with installs,
 * updates and removals on the device. Its listener is registered with SPAppReceiver in onCreate
 * and removed in onDestroy, so changes are tracked only while the service runs. Each change is
 * recorded in a PublicData list, and installs and removals also set needReloadLocalApp. After
 * that, an "appstore.updateui" broadcast limited to this package signals the UI.
 */
package com.welvobex.secmobi.model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welvobex.sslvpn.development.tool.PublicData;
import com.garvira.PLog;
import com.garvira.comm.app.SPAppReceiver;

public class AppStoreService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	public static void start(Context context) {
		// Start and stop both go through the application context, and any exception is only logged
		// at debug level.
		Context c = context.getApplicationContext();
		Intent it = null;
		try {
			it = new Intent(c, AppStoreService.class);
			c.startService(it);
		} catch (Exception e) {
			PLog.d(e.toString());
		}
	}

	public static void stop(Context context) {
		Context c = context.getApplicationContext();
		Intent it = null;
		try {
			it = new Intent(c, AppStoreService.class);
			c.stopService(it);
		} catch (Exception e) {
			PLog.d(e.toString());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PLog.d("onCreate");
		SPAppReceiver.addListener(appListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PLog.d("onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PLog.d("onDestroy");
		SPAppReceiver.removeListener(appListener);
	}

	SPAppReceiver.OnAppChangedListener appListener = new SPAppReceiver.OnAppChangedListener() {

		@Override
		public int getAction() {
			// added | replaced | removed
			return 7;
		}

		@Override
		public void onAppChanged(int action, String pkgName) {

			if (1 == action) {
				PLog.d("receive ACTION_APP_ADDED broadcast, pkgname:" + pkgName);
				add2InstallCache(pkgName);
				PublicData.needReloadLocalApp = true;
			} else if (2 == action) {
				PLog.d("receive ACTION_APP_REPLACED broadcast, pkgname:" + pkgName);
				add2UpDateCache(pkgName);
			} else if (4 == action) {
				PLog.d("receive ACTION_APP_REMOVED broadcast, pkgname:" + pkgName);
				add2UnInstallCache(pkgName);
				PublicData.needReloadLocalApp = true;
			}

			// The refresh broadcast is sent for every callback, including one whose action is not
			// 1, 2 or 4.
			Intent updateUi = new Intent();
			updateUi.setPackage(getPackageName());
			updateUi.setAction("appstore.updateui");
			getApplicationContext().sendBroadcast(updateUi);
		}

	};

	private void add2InstallCache(String pkgName) {
		// Each cache list holds a package at most once, and quickLanuchCacheList gets the name
		// only when it is new to installCacheList.
		if (!PublicData.installCacheList.contains(pkgName)) {
			PLog.d(pkgName + ": added to installCacheList");
			PublicData.installCacheList.add(pkgName);
			PublicData.quickLanuchCacheList.add(pkgName);
		}
	}

	private void add2UnInstallCache(String pkgName) {
		if (!PublicData.unInstallCacheList.contains(pkgName)) {
			PLog.d(pkgName + ": added to unInstallCacheList");
			PublicData.unInstallCacheList.add(pkgName);
		}
	}

	private void add2UpDateCache(String pkgName) {
		if (!PublicData.updateCacheList.contains(pkgName)) {
			PLog.d(pkgName + ": added to updateCacheList");
			PublicData.updateCacheList.add(pkgName);
		}
	}
}
