package com.welvobex.secmobi.download;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the queued SPDownloadTasks one after another on a single background thread.
 */
public class SPDownloadWorker {
    private static ExecutorService sExecutor;
    /** queued or running tasks by item id */
    private static final Map<Integer, SPDownloadTask> sTasks = new HashMap<Integer, SPDownloadTask>();
    /** ids stopped by pause before their task ended */
    private static final Set<Integer> sPaused = new HashSet<Integer>();

    private SPDownloadWorker() {
    }

    public static synchronized void submit(final Context context, DownItem item) {
        if (sTasks.containsKey(item.id)) {
            SPDownloadManager.LOG.v("SPDownloadWorker.submit: id=%d already queued", item.id);
            return;
        }
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
        final SPDownloadTask task = new SPDownloadTask(context.getApplicationContext(), item);
        sTasks.put(item.id, task);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int id = task.item().id;
                synchronized (SPDownloadWorker.class) {
                    if (sTasks.get(id) != task) {
                        sPaused.remove(id); // stopped while waiting
                        return;
                    }
                }
                try {
                    task.execute();
                } catch (Exception e) {
                    SPDownloadManager.LOG.i(e);
                }
                boolean paused;
                synchronized (SPDownloadWorker.class) {
                    if (sTasks.get(id) == task) {
                        sTasks.remove(id);
                    }
                    paused = sPaused.remove(id);
                }
                // the task may end on "downloading" when its stream is closed under it
                if (paused) {
                    SPDownloadManager.updateProgressOrState(context, task.item().name, id, -1, 2, "");
                }
            }
        });
    }

    /**
     * Stops the task of this item, queued or running. Returns false if there was none.
     */
    public static synchronized boolean stop(int id, boolean pause) {
        SPDownloadTask task = sTasks.remove(id);
        if (task == null) {
            return false;
        }
        if (pause) {
            sPaused.add(id);
        }
        task.stop();
        return true;
    }

    /**
     * Stops every queued and running download (logout).
     */
    public static synchronized void terminal() {
        for (SPDownloadTask task : sTasks.values()) {
            task.stop();
        }
        sTasks.clear();
        sPaused.clear();
        if (sExecutor != null) {
            sExecutor.shutdownNow();
            sExecutor = null;
        }
    }
}
