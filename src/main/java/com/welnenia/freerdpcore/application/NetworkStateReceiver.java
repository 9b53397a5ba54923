package com.welnenia.freerdpcore.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvira.PLog;

/**
 * Keeps GlobalApp.ConnectedTo3G current on CONNECTIVITY_CHANGE.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    // 当前活动网络是否为移动数据网络
    public static boolean isConnectedTo3G(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GlobalApp.ConnectedTo3G = isConnectedTo3G(context);
        PLog.v("NetworkStateReceiver", "ConnectedTo3G=" + GlobalApp.ConnectedTo3G);
    }
}
