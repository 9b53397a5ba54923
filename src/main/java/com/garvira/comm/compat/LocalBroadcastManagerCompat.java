package com.garvira.comm.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 进程内广播, 交给 support-v4 的 LocalBroadcastManager。
 */
public class LocalBroadcastManagerCompat {
    private final LocalBroadcastManager mManager;

    private LocalBroadcastManagerCompat(LocalBroadcastManager manager) {
        mManager = manager;
    }

    public static LocalBroadcastManagerCompat getInstance(Context context) {
        return new LocalBroadcastManagerCompat(LocalBroadcastManager.getInstance(context));
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        mManager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return mManager.sendBroadcast(intent);
    }
}
