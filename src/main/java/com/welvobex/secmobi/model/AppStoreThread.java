/*
 * Loads the gateway's app store catalogue and works out, for each entry, whether it is installed
 * locally and whether it needs an update. doWork clears the shared store and launcher lists, then
 * StoreListAsyncTask fetches the catalogue in the background. On the main thread the result is
 * copied into the store list and installStatusTask starts, which rescans local packages and marks
 * each item. The caller hears through IAppStoreThread: TaskAppListSuccess once the catalogue is
 * stored, and TaskAppStatusSuccess with the red-dot flag after the status pass. Much of the state
 * lives in static fields of PublicData and AppStoreFragment.
 */
package com.welvobex.secmobi.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.frag.AppStoreFragment;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.gateway.GatewayAgentAppstore;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用商店线程
 */
public class AppStoreThread {
	/**
	 * Picks up AppStoreFragment.storeList, so items land in the fragment's list when it exists;
	 * the application context is kept for the later package scan.
	 */
	public AppStoreThread(IAppStoreThread iAppStoreThread, Context context) {
		this.mContext = context.getApplicationContext();
		this.storeList = AppStoreFragment.storeList;
		this.iAppStoreThread = iAppStoreThread;
	}

	private List<SPAppInfo> appInfos = null;
	private AppstoreList storeList = null;
    private IAppStoreThread iAppStoreThread = null;
    private Context mContext = null;

	/**
	 * Static, so the list from the latest status pass is shared by all instances.
	 */
	private static List<AppstoreItem> appStoreList;
    /**
     * Package-name fragment used to keep this client out of the local app list.
     */
    private static final String WANGSHEN = "com.welvobex.sslvpn";

    /**
     * Runs on the main thread from onPostExecute and expects appInfos to be set already.
     */
    private void addApp2StoreList() {
		if (storeList == null) {
			storeList = new AppstoreList();
		}
		log.d("appList size is " + appInfos.size());
		for (int i = 0; i < appInfos.size(); i++) {
			SPAppInfo sppInfo = appInfos.get(i);
			log.d("add pkgName to storeList:" + sppInfo.pkgname);
			AppstoreItem aItem = new AppstoreItem();
			// appid is the position in the gateway's response, so a fetch numbers its items 0, 1,
			// 2 and so on.
			aItem.appid = i;
			aItem.pkgname = sppInfo.pkgname;
			aItem.title = sppInfo.title;
			aItem.version = sppInfo.version;
			aItem.mtime = sppInfo.mtime;
			aItem.comment = sppInfo.comment;
			aItem.filesize = sppInfo.filesize;
			aItem.iconfile = sppInfo.iconfile;
			aItem.appfile = sppInfo.appfile;
			aItem.downloads = sppInfo.downloads;
			aItem.pubtime = sppInfo.pubtime;

			AppLauncher appLauncher = null;
			// An AppLauncher is created and published only for apps with at least one launcher.
			// The loop below adds each label and class name to it and does not run when the list
			// is empty, so appLauncher is never used while null.
			if (sppInfo.launchers.size() >= 1) {
				appLauncher = new AppLauncher();
				appLauncher.pkgname = sppInfo.pkgname;
				PublicData.appLauncherList.add(appLauncher);
			}

			for (int j = 0; j < sppInfo.launchers.size(); j++) {
				appLauncher.addLauncher(sppInfo.launchers.get(j).label, sppInfo.launchers.get(j).clsname);
			}
			storeList.addItem2AppList(aItem);
		}
	}

	/**
	 * Clearing first means a repeat call rebuilds the store and launcher lists instead of
	 * appending to the old contents.
	 */
	public void doWork() {
		if (storeList == null) {
			storeList = new AppstoreList();
		}
		if (storeList.getAppstore() != null) {
			storeList.getAppstore().clear();
		}
		if (PublicData.appLauncherList == null) {
			PublicData.appLauncherList = new ArrayList<AppLauncher>();
		} else {
			PublicData.appLauncherList.clear();
		}
		new StoreListAsyncTask().execute();
	}

	private void updateAppStatus() {
		new installStatusTask().execute();
	}

	/**
	 * Besides answering, this copies the installed APK path into the item, and the mtime check in
	 * installStatusTask reads that path.
	 */
	private boolean isAppInstalled(AppstoreItem appstoreItem) {
		if(!PublicData.appSourceDirMap.containsKey(appstoreItem.pkgname)) {
			return false;
		}
		appstoreItem.sourceDir = PublicData.appSourceDirMap.get(appstoreItem.pkgname);
		return true;
	}

	/**
	 * Get list of apps installed in local device.
	 */
    public static void getLocalAppInfos(Context context) {
        log.d("getLocalAppInfos");
        // Both shared collections are created on first use and emptied on every call, so they hold
        // only the latest scan.
        if (PublicData.appItemList == null) {
            log.d("init appItemList ArrayList");
            PublicData.appItemList = new ArrayList<>();
        }
		if (PublicData.appSourceDirMap == null) {
			log.d("init appSourceDirMap");
			PublicData.appSourceDirMap = new HashMap<>();
		}
        PublicData.appItemList.clear();
		PublicData.appSourceDirMap.clear();

        List<PackageInfo> packageinfos = context.getPackageManager().getInstalledPackages(0);
        // get app installed path, app name
        for (int index = 0; index < packageinfos.size(); index++) {
            PackageInfo packageinfo = packageinfos.get(index);

            // local app而不是系统app
            if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                LocalAppItem localappitem = new LocalAppItem();
                localappitem.setAppName(packageinfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                localappitem.setPkgName(packageinfo.packageName);
                localappitem.setVersion(packageinfo.versionName);
                localappitem.setSourceDir(packageinfo.applicationInfo.sourceDir);
                localappitem.setVersionCode(packageinfo.versionCode);
                localappitem.setIcon(packageinfo.applicationInfo.loadIcon(context.getPackageManager()));
                // ensure the app is not this client, then add to local app list
                if (!localappitem.getPkgName().contains(WANGSHEN)) {
                    PublicData.appItemList.add(localappitem);
					// isAppInstalled consults this map from package name to APK path. Any package
					// whose name contains this client's prefix anywhere is left out of both
					// collections.
					PublicData.appSourceDirMap.put(localappitem.getPkgName(), localappitem.getSourceDir());
                }
            }
        }
    }

	private class StoreListAsyncTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Without logged-in user data there is no gateway address or ticket, so the task
			// reports failure.
			UserData userData = PublicData.userData;
			if (userData == null) {
				log.e("userdata is null");
				return false;
			}

			try {
				log.d("get appstore list " + PublicData.userData.getIp() + ":" + PublicData.userData.getPort());
				// The gateway address and the login ticket come from PublicData.userData; the
				// other two arguments are sent empty.
				GatewayRsp rsp = GatewayAgentAppstore.queryAppList(PublicData.userData.getIp(),
						PublicData.userData.getPort(),
						"",
						PublicData.userData.getLoginResponse().getStringTicket(),
						"");
				appInfos = (List<SPAppInfo>) rsp.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (appInfos != null) {
				return true;
			} else {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			log.d("StoreListAsyncTask onPostExecute");
			if(!result) {
				log.e("get appstore list error");
			} else {
				// The status pass starts only after the catalogue is in storeList, because it
				// reads storeList.getAppstore().
				addApp2StoreList();
				updateAppStatus();
				if(iAppStoreThread != null) {
					iAppStoreThread.TaskAppListSuccess();
				}
			}
		}
	}

	private class installStatusTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Becomes true when any catalogue app is missing locally or needs an update.
		 */
		boolean showRedPot = false;
		@Override
		protected Boolean doInBackground(String... params) {
			log.d("installStatusTask  doInBackground");
			getLocalAppInfos(mContext);
			appStoreList = storeList.getAppstore();
			if(appStoreList == null) {
				log.d("appStoreList is null");
				return false;
			}
			if(appStoreList.size() == 0) {
				log.d("appStoreList size is 0");
				return false;
			}

			showRedPot = false;
			for (int i = 0; i < appStoreList.size(); i++) {
				AppstoreItem appstoreItem = appStoreList.get(i);
				appstoreItem.isInstalled = isAppInstalled(appstoreItem);

				// Installed items take the APK file time divided by 1000. Uninstalled ones get 0,
				// which also rules out an update.
				if (appstoreItem.isInstalled) {
					appstoreItem.app_pkg_mtime = SPSystemUtil.getAppPackTimeOfApkFile(appstoreItem.sourceDir);
					appstoreItem.app_pkg_mtime /= 1000L;
				} else {
					appstoreItem.app_pkg_mtime = 0L;
					showRedPot = true;
				}
				// needs update when the gateway mtime differs from the local package mtime
				if (appstoreItem.mtime != appstoreItem.app_pkg_mtime
						&& appstoreItem.app_pkg_mtime != 0L) {
					// Example: a gateway mtime of 1700 and a local time of 1600 mark an update. An
					// uninstalled item has a local time of 0 and only raises the red dot.
					appstoreItem.needUpdate = true;
					showRedPot = true;
				} else {
					appstoreItem.needUpdate = false;
				}
				log.d(appstoreItem.pkgname + ": gw_mtime "
						+ appstoreItem.mtime + ", app_pkg_mtime "
						+ appstoreItem.app_pkg_mtime);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			log.d("installStatusTask onPostExecute");
			// Runs even when the pass returned false; showRedPot is then still false.
			if(iAppStoreThread != null) {
				iAppStoreThread.TaskAppStatusSuccess(showRedPot);
			}
		}
	}

	public interface IAppStoreThread {
		void TaskAppListSuccess();
		void TaskAppStatusSuccess(Boolean showRedPot);
	}
}
