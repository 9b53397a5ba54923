/*
 * Downloads the APK named in versionInfo from the gateway into the app's external files directory,
 * reporting through the handler. It sends 307 after each read, 308 at end of stream, 310 on a
 * non-200 status and 311 on an IOException. UpdateManager's static flags steer it: isPauseDownload
 * stalls reading, isInterceptDownload ends the loop, and progress is written here. ip, handler and
 * versionInfo are static, so each new instance replaces them for all instances.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welvobex.sslvpn.development.model.VersionInfo;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.tool.TrustAllSocket;
import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;
import com.garvira.comm.net.SPHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownLoadApkThread extends Thread {

	private static Handler handler;
	private static String ip;
	private String port;
	private static VersionInfo versionInfo;
	private Context context;

	public DownLoadApkThread(String ip, String port, Handler handler,
			VersionInfo versionInfo, Context context) {
		DownLoadApkThread.ip = ip;
		DownLoadApkThread.handler = handler;
		DownLoadApkThread.versionInfo = versionInfo;
		this.port = port;
		this.context = context;
	}

	@Override
	public void run() {
		Looper.prepare();

		String path = context.getExternalFilesDir(null).getAbsolutePath();
		String filepath = path + "/" + versionInfo.getApkName();

		try {
			File file1 = UriUtils.newFile(path);

			// Creates the directory if needed; the mkdirs result is only logged.
			if (!file1.exists()) {
				PLog.i("info " + file1.mkdirs());
			}

			String url = "https://" + ip + ":" + port
					+ "/download/mobile/software/"
					+ versionInfo.getApkName();
			URL url2 = new URL(url);

			javax.net.ssl.SSLSocketFactory socketFactory = TrustAllSocket
					.getSSLSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(SPHttpClient
					.getDefaultHostnameVerifier());

			HttpsURLConnection conn;

			conn = (HttpsURLConnection) url2.openConnection();

			conn.setConnectTimeout(10 * 1000);// 连接超时
			conn.setRequestMethod("GET");// 请求方式
			conn.connect();

			if (conn.getResponseCode() == 200) {// 从服务器获得一个输入流
				int length = (int) conn.getContentLength();// 获取文件大小
				InputStream is = conn.getInputStream();
				File file = UriUtils.newFile(filepath);

				// Any earlier copy with the same name is deleted before writing starts.
				if (file.exists())
					file.delete();
				FileOutputStream fileOutputStream = UriUtils.newFileOutputStream(file);
				byte[] buf = new byte[1024];
				int ch = 0;
				int count = 0;
				Boolean isPauseLog = false;
				Boolean isPause = false;
				PLog.d("sslvpnlog user begin download apk thread!");
				// 暂停时空转等待，直到恢复或被中断
				do {
					if (UpdateManager.isPauseDownload) {
						if (!isPauseLog) {
							PLog.d("sslvpnlog user pause download app!");
							isPause = true;
							isPauseLog = true;
						}
					} else {
						if (isPause) {
							PLog.d("sslvpnlog user resume download app!");
							isPause = false;
						}
						ch = is.read(buf);
						count += ch;
						// For example, 512000 of 1024000 bytes gives 0.5 times 100, which is 50.
						// The float cast stops integer division from giving 0 until the very end.
						UpdateManager.progress = (int) ((float) count / length * 100);
						handler.sendEmptyMessage(307);

						// read returns -1 at end of stream. That sends 308 and leaves the loop
						// before anything is written.
						if (ch <= 0) {

							handler.sendEmptyMessage(308);
							PLog.d("sslvpnlog send message UPDATE_SOFT_FINISH!");
							break;
						}
						fileOutputStream.write(buf, 0, ch);
					}
				} while (!UpdateManager.isInterceptDownload);

				PLog.d("sslvpnlog exit DownLoadApkThread while loop!");
				fileOutputStream.close();

			} else {
				handler.sendEmptyMessage(310);
			}

			PLog.d("downloadApk download apk url is " + url);

		} catch (IOException e) {
			handler.sendEmptyMessage(311);
			e.printStackTrace();
		}

		PLog.d("sslvpnlog exit DownLoadApkThread!");
	}
}
