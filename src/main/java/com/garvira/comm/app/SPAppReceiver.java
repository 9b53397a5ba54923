package com.garvira.comm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.garvira.PLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听应用安装、更新、卸载, 通知已注册的监听者。
 * 第一个监听者加入时在 SPApplication.appContext() 上动态注册(Android 8 起清单注册收不到这些广播),
 * 最后一个移除时注销。
 */
public class SPAppReceiver extends BroadcastReceiver {

    private static final int ACTION_APP_ADDED = 1;
    private static final int ACTION_APP_REPLACED = 2;
    private static final int ACTION_APP_REMOVED = 4;

    public interface OnAppChangedListener {
        /** 关心的动作的按位或: 1=安装, 2=更新, 4=卸载 */
        int getAction();

        void onAppChanged(int action, String pkgName);
    }

    private static final List<OnAppChangedListener> sListeners = new CopyOnWriteArrayList<OnAppChangedListener>();
    private static SPAppReceiver sReceiver = null;
    private static Context sReceiverContext = null;

    public static synchronized void addListener(OnAppChangedListener listener) {
        if (listener == null || sListeners.contains(listener)) {
            return;
        }
        sListeners.add(listener);
        if (sReceiver == null) {
            Context context = SPApplication.appContext();
            if (context == null) {
                PLog.w("SPAppReceiver.addListener: appContext is null, receiver not registered");
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            sReceiver = new SPAppReceiver();
            sReceiverContext = context;
            context.registerReceiver(sReceiver, filter);
        }
    }

    public static synchronized void removeListener(OnAppChangedListener listener) {
        sListeners.remove(listener);
        if (sListeners.isEmpty() && sReceiver != null) {
            try {
                sReceiverContext.unregisterReceiver(sReceiver);
            } catch (Exception e) {
                PLog.w("SPAppReceiver.removeListener: " + e);
            }
            sReceiver = null;
            sReceiverContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String pkgName = data != null ? data.getSchemeSpecificPart() : null;
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        String action = intent.getAction();
        int appAction;
        // 更新时系统依次发 REMOVED(replacing)、ADDED(replacing)、REPLACED, 只把 REPLACED 记作更新
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
            appAction = ACTION_APP_ADDED;
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            appAction = ACTION_APP_REPLACED;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            appAction = ACTION_APP_REMOVED;
        } else {
            return;
        }
        PLog.d("SPAppReceiver.onReceive: action=%d, pkgname=%s", appAction, pkgName);
        for (OnAppChangedListener l : sListeners) {
            if ((l.getAction() & appAction) != 0) {
                l.onAppChanged(appAction, pkgName);
            }
        }
    }
}
