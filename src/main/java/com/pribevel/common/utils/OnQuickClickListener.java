package com.pribevel.common.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止快速重复点击: 距上次执行不足1秒的点击被忽略
 */
public class OnQuickClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;

    private final Runnable mRunnable;
    private long mLastClickTime = 0;

    public OnQuickClickListener(Runnable runnable) {
        mRunnable = runnable;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        mRunnable.run();
    }
}
