/*
 * Receives session broadcasts and logs any other action. Only "session_status" topics are
 * forwarded to VpnClientDispatcher, with the online flag parsed from the content extra.
 */
package com.garvira.sportal.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VpnSessionReceiver extends BroadcastReceiver {

    private static final String TAG = "VpnSessionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.garvira.sdk.session.notification".equals(intent.getAction())) {
            VpnLogger.w(TAG, "onReceive: Unknown action: " + intent.getAction());
            return;
        }

        final String topic = intent.getStringExtra("topic");
        final String contextJs = intent.getStringExtra("content");

        VpnLogger.d(TAG, "onReceive: topic=" + topic + ", content=" + contextJs);

        // Other topics are logged above and then dropped. Since the topic is already checked,
        // parseSessionOnline here only reads session_state.
        if (VpnSessionManager.TOPIC_SESSION_STATUS.equals(topic)) {
            // 转发VpnSession变化回调
            final boolean isOnline = VpnSessionManager.parseSessionOnline(topic, contextJs);
            VpnClientDispatcher.forwardVpnSessionChangedFromReceiver(isOnline, contextJs);
        }
    }
}
