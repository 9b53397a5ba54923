package com.pribevel.common.utils;

import android.view.View;

public class ViewUtil {

    /**
     * bgResId为0(Color.TRANSPARENT)时按钮置为处理中: 不可点击并变淡;
     * 否则恢复可点击并使用该背景
     */
    public static void setButtonStatus(View button, int bgResId) {
        if (bgResId == 0) {
            button.setEnabled(false);
            button.setAlpha(0.5f);
        } else {
            button.setBackgroundResource(bgResId);
            button.setAlpha(1.0f);
            button.setEnabled(true);
        }
    }
}
