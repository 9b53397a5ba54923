package com.welvobex.secmobi.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welvobex.sslvpn.R;

/**
 * The download notification (id 121): progress of the running download, then its end state.
 * Tapping it opens the download list.
 */
public class DownloadNotify {
    public static final int NOTIFY_ID = 121;
    private static final String CHANNEL_ID = "download";

    public NotificationManager mNotifyMgr;
    private Context mContext;

    public void create(Context context) {
        mContext = context.getApplicationContext();
        mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * state as in DownItem.downstat; progress 0-100.
     */
    public void show(String name, int progress, int state, String errMsg) {
        String text;
        int icon = android.R.drawable.stat_sys_download;
        switch (state) {
            case 11:
                text = mContext.getString(R.string.download_state_complete);
                icon = android.R.drawable.stat_sys_download_done;
                break;
            case 2:
                text = mContext.getString(R.string.download_state_paused);
                break;
            case 4:
                text = mContext.getString(R.string.download_state_failed) + (errMsg == null ? "" : " " + errMsg);
                icon = android.R.drawable.stat_notify_error;
                break;
            default:
                text = progress + "%";
                break;
        }
        Intent intent = new Intent(mContext, UserDownListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(name == null ? "" : name)
                .setContentText(text)
                .setContentIntent(pi)
                .setOnlyAlertOnce(true)
                .setAutoCancel(state != 1 && state != 0)
                .setOngoing(state == 1);
        if (state == 1 || state == 0) {
            builder.setProgress(100, Math.max(0, progress), false);
        }
        mNotifyMgr.notify(NOTIFY_ID, builder.build());
    }
}
