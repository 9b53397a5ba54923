/*
 * Receives tunnel status broadcasts and passes the state, error code, message and detail to
 * VpnClientDispatcher. Other actions are only logged.
 */
package com.garvira.sportal.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VpnNcTunnelReceiver extends BroadcastReceiver {

    private static final String TAG = "VpnNcTunnelReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is ignored without logging.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        VpnLogger.i(TAG, "onReceiver action:" + action);

        if ("com.garvira.sportal.sdk.vpn.MSG_ACTION".equals(action)) {
            // Both the state and the error code fall back to -1 when their extra is absent;
            // decodeTunnelStatusText labels that state "UNKNOWN[-1]".
            int state = intent.getIntExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", -1);
            int errCode = intent.getIntExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE", -1);
            String errMsg = intent.getStringExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRMSG");
            String errDetail = intent.getStringExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_DETAIL");
            // The detail extra is left out of this log line but is still forwarded below.
            String msg = "status=" + VpnSdkHelper.decodeTunnelStatusText(state) + ", errcode=" + errCode + ", errmsg=" + errMsg;
            VpnLogger.i(TAG, "onReceiver: " + msg);
            VpnClientDispatcher.forwardVpnTunnelChangedFromReceiver(state, errCode, errMsg, errDetail);
        } else {
            VpnLogger.w(TAG, "NcStatusReceiver.onReceive: Unknown action: " + intent.getAction());
        }
    }
}
