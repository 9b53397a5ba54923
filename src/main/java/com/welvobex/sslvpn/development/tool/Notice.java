package com.welvobex.sslvpn.development.tool;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * 状态栏上的连接状态通知(已连接/连接中/已断开)，点击回到指定界面。
 */
public class Notice {
    private static final int NOTICE_ID = 100;
    private static final String CHANNEL_ID = "vpn_state";

    private static NotificationManager mNotificationManager;

    private Notice() {
    }

    public static void notice(Context context, String title, String text, Class<?> activity) {
        Context app = context.getApplicationContext();
        // the manager of the current application context (cancel() has none of its own)
        mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    title, NotificationManager.IMPORTANCE_LOW));
        }

        Intent intent = new Intent(app, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(app, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int icon = app.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_notification_overlay)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        mNotificationManager.notify(NOTICE_ID, builder.build());
    }

    public static void cancel() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTICE_ID);
        }
    }
}
