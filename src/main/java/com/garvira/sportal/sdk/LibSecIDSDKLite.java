package com.garvira.sportal.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.log.Log;

/**
 * Bridge to the external SecID authenticator app. The request goes to the app's launch activity
 * by intent; its answer comes back in the caller's onActivityResult:
 * generateToken -> REQUEST_CODE_GEN_TOKEN (extras "totp_token", "secid_username"),
 * authorizeApp -> REQUEST_CODE_AUTH_APP (extra "secid_errcode", 0 = authorized).
 */
public class LibSecIDSDKLite {
    private static final String TAG = "LibSecIDSDKLite";

    public static final int REQUEST_CODE_AUTH_APP = 36023;
    public static final int REQUEST_CODE_GEN_TOKEN = 36024;

    private static final String[] SECID_PACKAGE_NAMES = {"com.pribevel.id", "com.garvira.secid", "com.welvobex.spa.secid"};

    private static final String EXTRA_REQUEST = "requset";
    private static final String REQUEST_GEN_TOKEN = "gen_token";
    private static final String REQUEST_QR_AUTH = "qr_auth";

    /** Set by an OEM build whose SecID app has its own package name; it is then the only one tried. */
    public static String secid_oem_package_name;

    public static void generateToken(Context context, String host, int port, String realm, boolean autoReturn) {
        Intent intent = buildRequest(context, REQUEST_GEN_TOKEN, host, port, realm);
        if (intent == null) return;
        intent.putExtra("secid_auto_return", autoReturn);
        start(context, intent, REQUEST_CODE_GEN_TOKEN);
    }

    public static void authorizeApp(Context context, String host, int port, String realm, String qrcodeData,
                                    String userName, String remark) {
        Intent intent = buildRequest(context, REQUEST_QR_AUTH, host, port, realm);
        if (intent == null) return;
        intent.putExtra("secid_qr_data", qrcodeData);
        if (!TextUtils.isEmpty(userName)) intent.putExtra("secid_username", userName);
        if (!TextUtils.isEmpty(remark)) intent.putExtra("secid_remark", remark);
        start(context, intent, REQUEST_CODE_AUTH_APP);
    }

    private static Intent buildRequest(Context context, String request, String host, int port, String realm) {
        String pkg = findSecIDPackage(context);
        Intent intent = pkg == null ? null : context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            Log.w(TAG, "buildRequest: SecID app not installed, oem package=" + secid_oem_package_name);
            SPPopupMsgBox.popup(context, "提示", "未检测到SecID应用，请先安装");
            return null;
        }
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra("secid_caller", context.getPackageName());
        intent.putExtra("secid_host", host);
        intent.putExtra("secid_port", port);
        intent.putExtra("secid_realm", realm);
        return intent;
    }

    private static String findSecIDPackage(Context context) {
        String[] candidates = TextUtils.isEmpty(secid_oem_package_name)
                ? SECID_PACKAGE_NAMES : new String[]{secid_oem_package_name};
        PackageManager pm = context.getPackageManager();
        for (String pkg : candidates) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    private static void start(Context context, Intent intent, int requestCode) {
        Log.i(TAG, "start: request=" + intent.getStringExtra(EXTRA_REQUEST) + ", package=" + intent.getPackage());
        try {
            if (context instanceof Activity) {
                // A launch intent carries NEW_TASK, for which Android cancels the result at once.
                intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                // No activity to receive a result: the app is only brought up.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e, e);
            SPPopupMsgBox.popup(context, "提示", "无法启动SecID应用: " + e.getMessage());
        }
    }
}
