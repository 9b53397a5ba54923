package com.garvira.sportal.sdk.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.view.SPPopup;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNTool;

/**
 * Small dialogs shared by the login screens.
 */
public class SPAuthViewKit {

    public static void showMsgBox(Context context, String title, String msg) {
        SPPopupMsgBox.popup(context, title, msg);
    }

    /**
     * Checks the TF-card PIN against the card; an empty or wrong PIN makes the user type one.
     * onOk runs on the main thread with mUserObject set to the accepted PIN. Cancelling the input
     * ends it without calling onOk.
     */
    public static void verifySdcardPin(Context context, String pin, String algCipher, String container, String app,
                                       SPRunnable<String> onOk) {
        if (TextUtils.isEmpty(pin)) {
            askPin(context, "请输入硬件证书的PIN码", algCipher, container, app, onOk);
        } else {
            checkPin(context, pin, algCipher, container, app, onOk);
        }
    }

    /**
     * With an SM cipher the PIN opens the card for the SM TLS channel; otherwise reading the
     * certificate with it proves it.
     */
    private static boolean isPinAccepted(String pin, String algCipher, String container, String app) {
        if (!TextUtils.isEmpty(algCipher)) {
            return SPLibBridge.setSSLSMX(algCipher, container, app, pin).errcode == 0;
        }
        return SPVPNTool.getTFCertInfo(pin, app, container).notAfter > 0;
    }

    private static void checkPin(final Context context, final String pin, final String algCipher,
                                 final String container, final String app, final SPRunnable<String> onOk) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = isPinAccepted(pin, algCipher, container, app);
                PLog.i("SPAuthViewKit.checkPin: ok=%b", ok);
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            onOk.mUserObject = pin;
                            onOk.run();
                        } else {
                            askPin(context, "PIN码校验失败，请重新输入", algCipher, container, app, onOk);
                        }
                    }
                }, 0);
            }
        }).start();
    }

    private static void askPin(final Context context, String message, final String algCipher,
                               final String container, final String app, final SPRunnable<String> onOk) {
        if (SPPopupMsgBox.isActivityFinishing(context)) {
            return;
        }
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(context, SPPopup.theme())
                .setTitle("PIN码")
                .setMessage(message)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pin = input.getText().toString().trim();
                        if (TextUtils.isEmpty(pin)) {
                            askPin(context, "PIN码不能为空", algCipher, container, app, onOk);
                        } else {
                            checkPin(context, pin, algCipher, container, app, onOk);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
