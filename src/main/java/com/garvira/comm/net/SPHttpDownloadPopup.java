/*
 * Shows a non-cancelable progress dialog while an SPHttpDownloadTask downloads a file, and keeps
 * the dialog in step with the task. The task calls onTaskState on its worker thread; each call is
 * posted to a main-looper Handler with the state as what and the task's progress as arg1, and the
 * callback updates the dialog. Dismissing the dialog, by its button or by auto-open, cancels the
 * task.
 */
package com.garvira.comm.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garvira.comm.utils.SPIntentUtil;

/**
 * 带进度弹窗的文件下载
 */
public class SPHttpDownloadPopup implements DialogInterface.OnDismissListener, SPHttpDownloadTask.OnStateListener {
    private Context context;
    private ProgressDialog dialog;
    private SPHttpDownloadTask task;
    private Handler handler;
    private Runnable failure;
    private boolean autoOpen;

    /**
     * 弹出进度框并下载文件
     *
     * @param ctx
     * @param url         URL
     * @param filepath    下载到哪里
     * @param autoOpen    true=下载完自动打开
     * @param asyncFailed 失败执行（当前未使用）
     */
    static public void download(Context ctx, String url, String filepath, boolean autoOpen, Runnable asyncFailed) {
        // The dialog is shown before the download thread starts, so the first progress message
        // finds it on screen.
        SPHttpDownloadPopup popup = new SPHttpDownloadPopup(ctx);
        popup.autoOpen = autoOpen;
        popup.dialog.show();
        popup.task = SPHttpDownloadTask.execute(url, filepath, popup);
    }

    private SPHttpDownloadPopup(Context ctx) {
        // The application context is kept for opening the finished file, while the dialog needs
        // the caller's context to get a window.
        this.context = ctx.getApplicationContext();
        dialog = new ProgressDialog(ctx);
        dialog.setTitle("请稍候");
        dialog.setMessage("下载文件中...");
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        // The button starts with an empty label and only dismisses; on completion without
        // auto-open it is relabelled "确定".
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(this);
        // Messages are handled on the main looper because the worker thread may not touch the
        // dialog.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case SPHttpDownloadTask.STATE_ERROR:
                        dialog.setProgress(100);
                        dialog.setTitle("错误");
                        dialog.setMessage("下载失败");
                        break;
                    case SPHttpDownloadTask.STATE_OVER:
                        if (autoOpen) {
                            dialog.dismiss();
                            SPIntentUtil.openFile(context, task.filepath);
                        } else {
                            dialog.setMessage("下载完成");
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("确定");
                        }
                        break;
                    case SPHttpDownloadTask.STATE_PROGRESS:
                        // arg1 is 0 (or -1) before any percentage is known, e.g. when the server
                        // sent no length, so no percent is shown.
                        if (msg.arg1 <= 0) {
                            dialog.setProgress(msg.arg1);
                            dialog.setMessage("正在下载，请稍后 ");
                        } else {
                            dialog.setProgress(msg.arg1);
                            dialog.setMessage("正在下载 " + msg.arg1 + "%");
                        }
                        break;
                }
                return false;
            }
        });
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancelling first stops the worker's notifications; cancel() has no effect if the task
        // already finished or reached 100%.
        if (task != null) {
            task.cancel();
            if (task.getState() == SPHttpDownloadTask.STATE_ERROR && failure != null) {
                failure.run();
            }
        }
    }

    @Override
    public void onTaskState(SPHttpDownloadTask task, int state) {
        // The task's current progress rides along as arg1 so the handler needs no access to the
        // task.
        handler.sendMessageDelayed(handler.obtainMessage(state, task.progress, 100), 0);
    }
}
