/*
 * Shows user-facing notices: a centered toast and three modal dialog helpers. The two close-alert
 * methods take one of two paths. When GlobalApp.isShowUploadLog() is true, they hand off to
 * SPPopupMsgBox with a close button and a log-upload button. Otherwise they build a plain
 * AlertDialog that cannot be cancelled. The error variant and the OK/cancel dialog report button
 * presses to the caller by posting Message codes to a supplied Handler.
 */
package com.welvobex.sslvpn.development.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.pribevel.common.utils.FileUtil;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.R;
import com.garvira.comm.utils.SPLogUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;

public class AlertAndToast {

    /**
     * Uses LENGTH_LONG and moves the toast from its default position to the screen center with
     * zero offset.
     */
    public static void showToast(Context ctx, CharSequence toast) {
        Toast t = Toast.makeText(ctx, toast, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Delegates with a null detail message, so only title and message are shown.
     */
    public static void showAlertClose(final Context ctx, CharSequence title, CharSequence msg, CharSequence closeovent) {
        showAlertClose(ctx, title, msg, null, closeovent);
    }

    public static void showAlertClose(final Context ctx, CharSequence title, CharSequence msg, CharSequence dtail_msg, CharSequence closeovent) {
        // In this branch the closeovent label is ignored in favour of R.string.button_close, and
        // ctx is used before the null check below.
        if(GlobalApp.isShowUploadLog()) {
            SPPopupMsgBox.msgbox(ctx, title, msg, dtail_msg, new SPPopupClosedListener() {
                        @Override
                        public void onDismissNegative(DialogInterface dialog) {
                            // Closing through the negative path merges the log files and uploads
                            // the result together with the server address, port and username held
                            // in GlobalApp.login_data.
                            String log = FileUtil.mergeLog();
                            SPLogUtil.uploadLog(ctx, log, GlobalApp.login_data.server_addrs,
                                    GlobalApp.login_data.server_port, GlobalApp.login_data.username, "");
                        }
                    },
                    ctx.getResources().getString(R.string.button_close),
                    ctx.getResources().getString(R.string.log_upload), null);
            return;
        }

        if(ctx == null) {
            return ;
        }

        try {
            AlertDialog ad = new AlertDialog.Builder(ctx).create();
            ad.setTitle(title);
            ad.setMessage(msg);
            // Both outside touches and the back key are disabled, so the close button is the only
            // way to dismiss this dialog.
            ad.setCanceledOnTouchOutside(false);
            ad.setCancelable(false);
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, closeovent, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        } catch(Exception e) {
            Log.e("sslvpnlog", "showAlertClose Error:"+e.toString());
        }
    }

    /**
     * Behaves like showAlertClose but also notifies the caller. The handler is dereferenced when
     * the dialog closes, so it must be non-null by then.
     */
    public static void showAlertErrorClose(final Context ctx, CharSequence title, CharSequence msg, CharSequence closeovent, final Handler handler) {
        if(GlobalApp.isShowUploadLog()) {
            SPPopupMsgBox.msgbox(ctx, title,
                    msg,
                    new SPPopupClosedListener()
                    {
                        @Override
                        public void onDismissPositive(DialogInterface dialog)
                        {
                            // The positive dismissal posts code 530. The negative one uploads logs
                            // instead and posts nothing.
                            Message msg = new Message();
                            msg.what = 530;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onDismissNegative(DialogInterface dialog)
                        {
                            String log = FileUtil.mergeLog();
                            SPLogUtil.uploadLog(ctx, log, GlobalApp.login_data.server_addrs,
                                    GlobalApp.login_data.server_port, GlobalApp.login_data.username, "");
                        }
                    }, ctx.getResources().getString(R.string.button_close),
                    ctx.getResources().getString(R.string.log_upload), null);
            return;
        }

        if(ctx == null) {
            return ;
        }

        try {
            AlertDialog ad = new AlertDialog.Builder(ctx).create();
            ad.setTitle(title);
            ad.setMessage(msg);
            ad.setCanceledOnTouchOutside(false);
            ad.setCancelable(false);
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, closeovent, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Dismisses the dialog first, then posts code 530 so the caller can react to
                    // the closed error.
                    Message msg = new Message();
                    msg.what = 530;
                    handler.sendMessage(msg);
                }
            });
            ad.show();
        } catch(Exception e) {
            Log.e("sslvpnlog", "showAlertClose Error:"+e.toString());
        }
    }

    /**
     * msgOk and msgCancle are the Message.what codes to post for each button, and -1 means post
     * nothing. For example, msgOk = -1 with msgCancle = 7 sends a message only when cancel is
     * pressed.
     */
    public static void showOkAndCancelAlert(final Context ctx, String title, String msg, String btn_ok,
                                            String btn_cancel, final Handler handler, final int msgOk, final int msgCancle) {
        try {
            AlertDialog ad = new AlertDialog.Builder(ctx).create();
            ad.setTitle(title);
            ad.setMessage(msg);
            // Only outside touches are blocked here. setCancelable is left at its default, so the
            // back key can close the dialog without any message being sent.
            ad.setCanceledOnTouchOutside(false);
            ad.setButton(DialogInterface.BUTTON_POSITIVE, btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The -1 sentinel is checked after dismissal, so the dialog closes whether or
                    // not a message follows.
                    if(msgOk == -1) {
                        return;
                    }
                    Message msg = new Message();
                    msg.what = msgOk;
                    handler.sendMessage(msg);
                }
            });
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(msgCancle == -1) {
                        return;
                    }
                    Message msg = new Message();
                    msg.what = msgCancle;
                    handler.sendMessage(msg);
                }
            });
            ad.show();
        } catch (Exception e) {
            // Failures are only printed and then swallowed, matching the silent handling in the
            // other dialog helpers.
            e.printStackTrace();
        }
    }
}
