package com.garvira.comm.view;

import android.content.DialogInterface;

/**
 * 弹框关闭回调, 子类只需覆盖关心的按钮。
 */
public abstract class SPPopupClosedListener {
    public void onDismissPositive(DialogInterface dialog) {
    }

    public void onDismissNegative(DialogInterface dialog) {
    }

    public void onDismissNeutral(DialogInterface dialog) {
    }
}
