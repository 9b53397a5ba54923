/*
 * Opens the password-recovery page of the configured VPN server inside ProxyWebActivity.
 */
package com.welvobex.secmobi.login;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.activity.ProxyWebActivity;
import com.welvobex.secmobi.utils.VpnClientUtil;

public class PwdManager {
    private static final String TAG = "PwdManager";

    public static boolean startForgotPasswordActivity(Context context, String username) {
        try {
            // The stored server host and port fill the two %s slots, giving a find_pass.php
            // address on that server over https.
            String passUrlPattern = "https://%s:%s/find_pass.php";
            String passUrl = String.format(passUrlPattern,
                    VpnClientUtil.getPrefVpnServerHost(context),
                    VpnClientUtil.getPrefVpnServerPort(context));
            log.d("startForgotPasswordActivity: url=%s", passUrl);
            Intent intent = new Intent(context, ProxyWebActivity.class);
            intent.putExtra("url", passUrl);
            // The username goes along under the extra key "remark".
            intent.putExtra("remark", username);
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            log.d("startForgotPasswordActivity: intent=%s", intent.toUri(0));
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            String trace = Log.getStackTraceString(e);
            log.w("startForgotPasswordActivity: " + e + "\n" + trace);
            return false;
        }
    }
}
