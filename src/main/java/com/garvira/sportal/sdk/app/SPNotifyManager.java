/*
 * Shows or cancels the secure-connection notification that opens SPNotificationActivity when
 * tapped. The notification ID is the resource ID of the sportal_activity_notification layout, so
 * showing and cancelling address the same entry. notifyMsg picks a builder path by the androidx
 * compat check and falls back to notifyMsgDefault when that path reports failure or throws.
 */
package com.garvira.sportal.sdk.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.compat.SPCompatUtil;
import com.garvira.libsportal.R;
import com.garvira.sportal.service.PortalSession;

public class SPNotifyManager {
	private static final String TAG = "SPNotifyManager";

	public static void showNotification(Context context, boolean show) {
		context = context.getApplicationContext();
		NotificationManager mNM;
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int resId = SPResourseKit.getResId(context, "layout", "sportal_activity_notification");
		if (show) {
			// The notification is posted only when the session policy enables it; otherwise
			// showing does nothing.
			if (PortalSession.instance(context.getApplicationContext()).userdata().policy.pkgappNotifyEnable) {
				Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
				notificationIntent.setClass(context, SPNotificationActivity.class);
				// Before Lollipop, the intent reuses an existing top instance of the activity;
				// from Lollipop on, it opens as its own document task.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				} else {
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				}
				// FLAG_UPDATE_CURRENT makes a reused PendingIntent take this intent's contents.
				PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notifyMsg(context, mNM, resId, intent);
			}
		} else {
			mNM.cancel(resId);
		}
	}

	private SPNotifyManager() {
	}

	/**
	 * Any Throwable from the chosen path also triggers the default builder, so a notification is
	 * attempted in both failure cases.
	 */
	private static void notifyMsg(Context context, NotificationManager mNM, int resId, PendingIntent intent) {
		try {
			boolean notified;
			if (SPCompatUtil.isCompatAndroidx()){
				notified = notifyDef(context, mNM, resId, intent);
			}else {
				notified = notifyMsgSupportV4(context, mNM, resId, intent);
			}
			if (!notified) {
				Log.i(TAG, "notifyMsg: Not notified, try notify msg default");
				notifyMsgDefault(context, mNM, resId, intent);
			}
		} catch (Throwable e) {
			Log.e(TAG, "notifyMsg failed: " + e);
			Log.i(TAG, "notifyMsg: try notify msg default");
			notifyMsgDefault(context, mNM, resId, intent);
		}
	}

	private static boolean notifyMsgSupportV4(Context context, NotificationManager mNM, int resId, PendingIntent intent) {
		return false;
	}

	/**
	 * Every error is caught and reported as false, which lets notifyMsg retry with the default
	 * builder.
	 */
	private static boolean notifyDef(Context context, NotificationManager mNM, int resId, PendingIntent intent) {
		try {
			Notification.Builder builder = new Notification.Builder(context);
			String title = getSecureConnectNotifyTitle(context);
			String content = getSecureConnectNotifyContent(context);
			builder.setContentTitle(title).setContentText(content);
			builder.setSmallIcon(SPResourseKit.getResId(context, "drawable", "sportal_ic_notify"));
			builder.setLargeIcon(SPResourseKit.getBitmap(context, "sportal_ic_notify"));
			//设置通知显示的时间 
			builder.setWhen(System.currentTimeMillis()).setAutoCancel(false);
			builder.setContentIntent(intent);
			mNM.notify(resId, builder.build());
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "notifyDef failed: " + e);
			return false;
		}
	}

	/**
	 * Unlike notifyDef, this path catches nothing, and it builds with getNotification, so errors
	 * here reach the caller of notifyMsg.
	 */
	private static void notifyMsgDefault(Context context, NotificationManager mNM, int resId, PendingIntent intent) {
		Notification.Builder builder = new Notification.Builder(context);
		String title = getSecureConnectNotifyTitle(context);
		String content = getSecureConnectNotifyContent(context);
		builder.setContentTitle(title).setContentText(content);
		builder.setSmallIcon(SPResourseKit.getResId(context, "drawable", "sportal_ic_notify"));
		builder.setLargeIcon(SPResourseKit.getBitmap(context, "sportal_ic_notify"));
		//设置通知显示的时间 
		builder.setWhen(System.currentTimeMillis()).setAutoCancel(false);
		builder.setContentIntent(intent);
		mNM.notify(resId, builder.getNotification());
	}

	/**
	 * The given default is used when the resource cannot be resolved through SPCompatUtil.
	 */
	private static String getString(Context context, int resId, String defaultStr) {
		return SPCompatUtil.getString(context, resId, defaultStr);
	}

	private static String getSecureConnectNotifyContent(Context context) {
		return getString(context, R.string.sportal_secure_connect_notify_content_text, "已启用安全连接");
	}

	private static String getSecureConnectNotifyTitle(Context context) {
		return getString(context, R.string.sportal_secure_connect_notify_title, "点击进入配置界面");
	}
}
