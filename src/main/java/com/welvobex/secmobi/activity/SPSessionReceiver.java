/*
 * Listens for the SDK's session-notification broadcast. When VpnClientUtil judges the notification
 * content to mean the session went offline, it marks the VPN login as no longer successful.
 */
package com.welvobex.secmobi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.utils.VpnClientUtil;

public class SPSessionReceiver extends BroadcastReceiver {
    private static final String TAG = "SPSessionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        log.i("SPSessionReceiver.onReceive: " + action);

        if ("com.garvira.sdk.session.notification".equals(action)) {
            // 意外断开时（后台被杀、被踢、超时未ack等）回到登录页面
            String topic = intent.getStringExtra("topic");
            String content = intent.getStringExtra("content");

            log.i("SPSessionReceiver.onReceive: ACTION_SESSION_NOTIFY: topic= " +
                    topic + ", content= " + content);

            // The topic is only logged; the offline decision rests on the content extra alone.
            if(VpnClientUtil.isSessionContentOffline(content)) {
                log.w("SPSessionReceiver.onReceive: Session Offline content=" + content);
                VpnClientUtil.setVpnLoginSuccessful(false);
            }
        }
    }
}
