/*
 * Checks a VPN gateway for a newer client build, then downloads and installs it. isNeedUpdate
 * fetches the version XML, stores it in the static versionInfo, compares version codes and returns
 * a map for the caller. The show*Dialog methods start a DownLoadApkThread with that stored
 * versionInfo, and installApk opens the file the thread saved under the app's external files
 * directory. The public static flags are shared with that thread and with the dialog listeners.
 * isNeedUpdate must therefore succeed before any download or install call, or those calls see a
 * null versionInfo.
 */
package com.welvobex.sslvpn.development.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.pribevel.common.utils.NetUtil;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.VersionInfo;
import com.welvobex.sslvpn.development.thread.DownLoadApkThread;
import com.welvobex.sslvpn.development.tool.TrustAllSocket;
import com.welvobex.sslvpn.development.utils.Util;
import com.welvobex.sslvpn.development.utils.XMLParserUtil;
import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.net.SPHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class UpdateManager {

	/**
	 * Download percentage that DownLoadApkThread writes after each read, computed as bytes so far
	 * divided by content length, times 100.
	 */
	public static int progress;
	/**
	 * When true, the download loop ends after its current pass and installApk does nothing. The
	 * cancel button in isCancelMustUpdate sets it, and showReplaceAppDialog clears it.
	 */
	public static boolean isInterceptDownload = false;
	/**
	 * Set to false each time the mandatory-update dialog opens, and true only when the user
	 * cancels from it.
	 */
	public static boolean isCancelMustUpdate = false;
	// 是否取消更新
	public static boolean isCanceUpdateSoft = false;
	/**
	 * While true, DownLoadApkThread keeps looping without reading. Both dialog buttons and
	 * showReplaceAppDialog set it back to false.
	 */
	public static boolean isPauseDownload = false;
	public static boolean isCancelDownloadPIC = false;
	public static boolean isCancelDownloadBG = false;

	/**
	 * The last fetched version info, or null when the last fetch failed. DownLoadApkThread and
	 * installApk read the APK name from it.
	 */
	private static VersionInfo versionInfo;
	/**
	 * True only when the gateway's version code is exactly 26. It is recomputed on every
	 * isNeedUpdate call that gets version info.
	 */
	public static boolean sealMask = false;

	/**
	 * http请求
	 */
	public static Map<String, Object> isNeedUpdate(Context context,
			VersionInfo verInfo, final String ip, final String port) {

		// This local shadows the static field and is copied into it once fetched.
		VersionInfo versionInfo;
		// Non-GM builds use an HttpsURLConnection helper that formats IPv6 addresses. The GM build
		// fetches the same sslvpn-version.xml through SPHttpClient and parses the returned string
		// instead of a stream.
		if (!GlobalApp.isOemGM()) {
			versionInfo = getVersionInfoFromServer(ip, port);
		} else {// gm
			String versionUrl = "https://" + ip + ":" + port
					+ "/download/mobile/software/sslvpn-version.xml";
			PLog.i("[portal]  oem gm request versionInfo from "
					+ versionUrl);
			String versionXml = SPHttpClient.getPage(versionUrl);
			// A null or empty page leaves versionInfo null, so the method returns null below.
			if (!TextUtils.isEmpty(versionXml)) {
				versionInfo = XMLParserUtil.getUpdateInfo(null, versionXml);
			} else {
				PLog.e("[portal]  SPHttpClient.getPage error: "
						+ versionUrl);
				versionInfo = null;
			}
		}

		// Stored even when null, so a failed check also clears the info the download and install
		// methods depend on.
		UpdateManager.versionInfo = versionInfo;
		if (versionInfo == null) {
			PLog.e("sslvpnlog can not get version info from vpn server!");
			// Callers get null rather than a map when the server gave no version info, and must
			// check for it.
			return null;
		}

		boolean update = true;
		int localVersionCode = 0;

		try {
			localVersionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_CONFIGURATIONS).versionCode;

			int remoteVersionCode = versionInfo.getVersionCode();
			PLog.i("[portal]  gateway app["
					+ versionInfo.package_name_gateway + "] version is "
					+ remoteVersionCode + ", local app["
					+ Util.getPackageName(context) + "] version is "
					+ localVersionCode);

			if (remoteVersionCode == 26) {
				UpdateManager.sealMask = true;
			} else {
				UpdateManager.sealMask = false;
			}

			// No update when the local code is at least the remote one and the remote is 26 or
			// more; for example, local 30 with remote 28 gives false. With remote 25 and local 30
			// this rule does not apply, so update stays true and the server's isUpdate level
			// decides.
			if (localVersionCode >= remoteVersionCode
					&& remoteVersionCode >= 26) {
				PLog.w("LocalVersionCode >= serverVersionCode && serverVersionCode >= 26. so don't update!");
				update = false;
			} else if (remoteVersionCode == 26 && localVersionCode == 27) {
				PLog.w("server version is seal and client version is darwin. so don't update!");
				update = false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup of this app's own package turns the update off instead of failing
			// the whole check.
			PLog.i("error " + e.getMessage());
			update = false;
		}

		Map<String, Object> map = new HashMap<String, Object>();

		// A non-empty gateway package name that differs from this app's package returns isUpdate 0
		// at once. That map has no versionInfo or upgradeMsg keys, so callers must not assume they
		// exist.
		if (!TextUtils.isEmpty(versionInfo.package_name_gateway) && !Util
				.getPackageName(context).equals(
						versionInfo.package_name_gateway)) {
			PLog.e("sslvpnlog gateway app package info is not match, do not check update!");
			map.put("isUpdate", 0);
			return map;
		}

		// isUpdate is 0 when the version rule said no; otherwise it carries the server's update
		// level from getIsUpdate.
		if (update == false) {
			map.put("isUpdate", 0);
		} else {
			map.put("isUpdate", versionInfo.getIsUpdate());
		}

		map.put("versionInfo", versionInfo);

		// A missing message is replaced by an empty string, so readers of upgradeMsg need no null
		// check.
		if (versionInfo.getUpdateMessage() != null) {
			map.put("upgradeMsg", versionInfo.getUpdateMessage());
		} else {
			map.put("upgradeMsg", "");
		}

		return map;
	}

	public static Boolean isNeedReplace(Context context, String ip, String port) {
		// Returns true only when the gateway returned a version name that differs from the local
		// client_version_name resource. A failed fetch returns false, so no replacement is
		// started.
		Boolean replace = true;
		String versionName = getVersionNameFromServer(ip, port);
		String versionNameLocal = context.getResources().getString(
				R.string.client_version_name);

		if (versionName != null) {
			PLog.i("sslvpnlog get versionName for vpn = " + versionName);
			PLog.i("sslvpnlog", "my versionName = " + versionNameLocal);
			if (versionNameLocal.equals(versionName)) {
				replace = false;
			}
		} else {
			PLog.e("sslvpnlog can not get  androidVersionName for VPN!");
			replace = false;
		}
		return replace;
	}

	/**
	 * 得到服务器版本名称
	 */
	private static String getVersionNameFromServer(String ip2, String port2) {
		// Returns the name that XMLParserUtil reads from android-version.xml, or null on a non-200
		// status or an IOException. ip2 goes into the URL unchanged, without the NetUtil IPv6
		// formatting used for sslvpn-version.xml.
		String androidVersionInfo = null;
		try {
			String url = "";

			url = "https://" + ip2 + ":" + port2
					+ "/download/mobile/software/android-version.xml";

			javax.net.ssl.SSLSocketFactory socketFactory = TrustAllSocket
					.getSSLSocketFactory();

			// These set the class-wide defaults, so they also apply to every HttpsURLConnection
			// opened later in the process, including the download thread's.
			HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(SPHttpClient
					.getDefaultHostnameVerifier());

			HttpsURLConnection conn;
			URL obj = new URL(url);
			conn = (HttpsURLConnection) obj.openConnection();

			// Three-second connect timeout, so an unreachable gateway fails the check quickly.
			conn.setConnectTimeout(3000);
			conn.setRequestMethod("GET");
			// 访问服务器，成功返回200
			if (conn.getResponseCode() == 200) {
				// 得到服务器返回的输入流
				InputStream is = conn.getInputStream();
				androidVersionInfo = XMLParserUtil.getUpdateName(is);
			}
		} catch (IOException e) {
			PLog.e("sslvpnlog getVersionNameFromServer Error:" + e.toString());
		}
		return androidVersionInfo;
	}

	/**
	 * 得到服务器版本信息
	 */
	private static VersionInfo getVersionInfoFromServer(String ip2, String port2) {
		// Returns null on a timeout, a non-200 status or any other exception. On success it also
		// writes the result into the static field.
		VersionInfo versionInfo = null;
		try {
			String url = "";

			// IPv6 literals are passed through NetUtil.toIPv6format before being placed between
			// scheme and port; other hosts are used as given.
			String readyIP = NetUtil.isValidIPv6(ip2) ? NetUtil
					.toIPv6format(ip2) : ip2;
			url = "https://" + readyIP + ":" + port2
					+ "/download/mobile/software/sslvpn-version.xml";
			PLog.v("get versionInfo from " + url);

			javax.net.ssl.SSLSocketFactory socketFactory = TrustAllSocket
					.getSSLSocketFactory();

			HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(SPHttpClient
					.getDefaultHostnameVerifier());

			HttpsURLConnection conn;
			URL obj = new URL(url);
			conn = (HttpsURLConnection) obj.openConnection();

			conn.setConnectTimeout(3000);
			conn.setRequestMethod("GET");
			// 访问服务器，成功返回200
			if (conn.getResponseCode() == 200) {
				// 得到服务器返回的输入流
				InputStream is = conn.getInputStream();
				versionInfo = XMLParserUtil.getUpdateInfo(is, "");
				UpdateManager.versionInfo = versionInfo;
			}
		} catch (SocketTimeoutException e) {
			PLog.v("socket Timeout " + e.getMessage());
		} catch (Exception e) {
			e.getMessage();
		}
		return versionInfo;
	}

	/**
	 * 当服务器端是mustUpdate级别时显示菜单
	 */
	static public void isCancelMustUpdate(final Context context,
			final ProgressDialog progressDialog,
			final DialogInterface dialogInterface,
			final Boolean isFinishDownLoad) {
		// Shows a non-cancelable dialog while a mandatory download runs. The flag is reset first
		// so it reflects only this dialog's choice.
		UpdateManager.isCancelMustUpdate = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.warning));
		builder.setMessage(context.getString(R.string.version_dismatch));

		builder.setPositiveButton(context.getString(R.string.update_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateManager.isPauseDownload = false;
						// 中断下载apk子线程
						dialogInterface.dismiss();
						UpdateManager.isCancelMustUpdate = true;
						dialog.dismiss();
						// DownLoadApkThread tests this after every pass of its loop, paused or
						// not. The download therefore stops, and installApk will then skip the
						// install.
						UpdateManager.isInterceptDownload = true;
					}
				});
		builder.setNegativeButton(context.getString(R.string.update_continue),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateManager.isPauseDownload = false;
						// 恢复下载，未下载完时重新显示进度对话框
						if (!isFinishDownLoad) {
							progressDialog.show();
						}
					}
				});
		builder.show();
	}

	/**
	 * 下载apk
	 */
	public static void showDownloadDialog(final DownLoadApkThread dt,
			final ProgressDialog progressDialog, final Context context,
			final Handler handler, String ip, String port) {
		// Without mounted external storage, message 309 is sent and no thread is started.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			handler.sendEmptyMessage(309);
			return;
		}
		progressDialog.setProgress(0);
		progressDialog.show();
		// The thread is given the static versionInfo from the last isNeedUpdate, not any value
		// from the caller.
		DownLoadApkThread d = new DownLoadApkThread(ip, port, handler,
				versionInfo, context.getApplicationContext());
		d.start();
	}

	// 下载替换包对话框
	public static void showReplaceAppDialog(final DownLoadApkThread dt,
			final ProgressDialog progressDialog, final Context context,
			final Handler handler, String ip, String port) {
		// Same storage check as showDownloadDialog: message 309 is sent and nothing is downloaded.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			handler.sendEmptyMessage(309);
			return;
		}

		progressDialog.setMessage(context.getResources().getString(
				R.string.replace_app));
		progressDialog.setProgress(0);
		progressDialog.show();

		// Both flags are cleared before the thread starts, so a pause or cancel left from an
		// earlier download cannot stop this one at once.
		UpdateManager.isPauseDownload = false;
		UpdateManager.isInterceptDownload = false;

		DownLoadApkThread d = new DownLoadApkThread(ip, port, handler,
				versionInfo, context.getApplicationContext());
		d.start();

	}

	/**
	 * 安装apk
	 */
	public static void installApk(Context context) {

		// Skipped entirely once the download was cancelled through isInterceptDownload.
		if (isInterceptDownload == false) {
			String path = context.getExternalFilesDir(null).getAbsolutePath();

			// The same path DownLoadApkThread writes to: the external files directory plus the APK
			// name from the stored versionInfo.
			String filepath = path + "/" + versionInfo.getApkName();
			File file = UriUtils.newFile(filepath);
			if (!file.exists()) {
				PLog.e("sslvpnlog file:" + filepath + " is no exists!");
				return;
			}

			Uri uri;

			int sdkVersion = Build.VERSION.SDK_INT;
			PLog.i("[portal] phone sdk is " + sdkVersion);

			if (sdkVersion >= 24) {
				uri = FileProvider.getUriForFile(context,
						"com.welvobex.sslvpn.fileProvider", file);
				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(uri);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			}

			else {
				uri = Uri.fromFile(UriUtils.newFile(file.getAbsolutePath()));

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				context.startActivity(intent);
			}

			PLog.i("[portal]   updateApp uri is => "
					+ uri.toString());

		}
	}

}
