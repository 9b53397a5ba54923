package com.welnenia.freerdpcore.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.PLog;

/**
 * Screen off (re)starts the RDP disconnect timer (GlobalSettings.getDisconnectTimeout()), screen
 * on cancels it.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PLog.v("ScreenReceiver", "onReceive " + action);
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // 先取消旧的定时器, 避免重复灭屏时留下多个定时器
            GlobalApp.cancelDisconnectTimer();
            GlobalApp.startDisconnectTimer();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            GlobalApp.cancelDisconnectTimer();
        }
    }
}
