package com.welvobex.secmobi.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvira.comm.SPLog;
import com.garvira.comm.utils.SPIntentUtil;

import java.io.File;
import java.util.List;

/**
 * Download entry points: records in DownloadDB, tasks in SPDownloadWorker, state to the download
 * list through the local broadcast "msg.download.name" and to notification 121.
 */
public class SPDownloadManager {
    public static final SPLog LOG = SPLog.getLog("SPDownloadManager");

    public static final String MSG_DOWNLOAD = "msg.download.name";
    public static final String FIELD_ACTION = "field.download.action";
    public static final String FIELD_ID = "field.download.id";
    public static final String FIELD_DATA = "field.download.data";
    public static final String ACTION_UPDATE_STATUS = "action.download.update_status";
    public static final String ACTION_UPDATE = "action.download.update";
    public static final String ACTION_RELOAD = "action.download.reload";

    private static DownloadNotify sNotify;

    private SPDownloadManager() {
    }

    /**
     * Queues a new download. name may be null: the task then takes the server's file name.
     */
    public static void add(Context context, String url, boolean showList, String name) {
        DownItem item = new DownItem();
        item.url_media = url;
        item.name = name;
        item.downstat = 0;
        item.playtime = System.currentTimeMillis() / 1000L;
        new DownloadDB(context).insert(item);
        LOG.v("add %s", item);
        sendBroadcast(context, ACTION_RELOAD, item.id, null);
        SPDownloadWorker.submit(context, item);
        if (showList) {
            Intent intent = new Intent(context, UserDownListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * progress / state -1 leave that field unchanged.
     */
    public static void updateProgressOrState(Context context, String name, int id, int progress, int state, String errMsg) {
        DownloadDB db = new DownloadDB(context);
        DownItem item = db.findById(id);
        if (item == null) {
            LOG.v("updateProgressOrState: no item id=%d", id);
            return;
        }
        if (progress >= 0) {
            item.progress = progress;
        }
        if (state >= 0) {
            item.downstat = state;
            if (state == 11) {
                item.progress = 100;
            }
        }
        if (name != null) {
            item.name = name;
        }
        db.update(item);
        if (state == 4) {
            LOG.e("download %s failed: %s", item.name, errMsg);
        }

        notify(context).show(item.name, item.progress, item.downstat, errMsg);

        DownItem change = new DownItem();
        change.id = id;
        change.name = item.name;
        change.progress = progress;
        change.downstat = state;
        sendBroadcast(context, ACTION_UPDATE_STATUS, id, change);
    }

    public static void update(Context context, DownItem item) {
        new DownloadDB(context).update(item);
        sendBroadcast(context, ACTION_UPDATE, item.id, item);
    }

    public static void pauseDownload(Context context, int id) {
        SPDownloadWorker.stop(id, true);
        DownItem item = new DownloadDB(context).findById(id);
        if (item != null) {
            updateProgressOrState(context, item.name, id, -1, 2, "");
        }
    }

    public static void resumeDownload(Context context, int id) {
        DownItem item = new DownloadDB(context).findById(id);
        if (item == null) {
            return;
        }
        updateProgressOrState(context, item.name, id, -1, 0, "");
        item.downstat = 0;
        SPDownloadWorker.submit(context, item);
    }

    public static void delete(Context context, int id, boolean deleteLocalFile) {
        SPDownloadWorker.stop(id, false);
        DownloadDB db = new DownloadDB(context);
        DownItem item = db.findById(id);
        db.delete(id);
        if (deleteLocalFile && item != null && item.path_local != null) {
            File file = new File(item.path_local);
            LOG.v("delete local file %s: %s", item.path_local, file.delete());
        }
        sendBroadcast(context, ACTION_RELOAD, id, null);
    }

    /**
     * Queues again the downloads left waiting (DownloadDB.initialize turns interrupted ones into
     * waiting).
     */
    public static void recovery(Context context) {
        List<DownItem> list = new DownloadDB(context).queryByState(0);
        for (DownItem item : list) {
            LOG.v("recovery %s", item);
            SPDownloadWorker.submit(context, item);
        }
    }

    private static synchronized DownloadNotify notify(Context context) {
        if (sNotify == null) {
            sNotify = new DownloadNotify();
            sNotify.create(context);
        }
        return sNotify;
    }

    private static void sendBroadcast(Context context, String action, int id, DownItem item) {
        Bundle extras = new Bundle();
        extras.putString(FIELD_ACTION, action);
        extras.putInt(FIELD_ID, id);
        if (item != null) {
            extras.putParcelable(FIELD_DATA, item);
        }
        SPIntentUtil.sendLocalBroadcast(context, MSG_DOWNLOAD, extras);
    }
}
