package com.welvobex.secmobi.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The MQTT keep-alive alarm: reconnects the push channel when it was lost.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MqttService.keepAlive(context.getApplicationContext());
    }
}
