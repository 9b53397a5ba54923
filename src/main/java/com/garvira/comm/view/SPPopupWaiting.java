package com.garvira.comm.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * 等待框: 转圈 + 消息, 消息可用 setMessage 更新, 按钮可选(如"取消")。
 */
public class SPPopupWaiting extends SPPopup {

    public static SPPopupWaiting popup(Context context, CharSequence message,
                                       SPPopupClosedListener listener, CharSequence cancel) {
        SPPopupWaiting box = create(context, message, listener, null, cancel, null);
        box.dialog().show();
        return box;
    }

    /**
     * 只创建不显示, 由调用方 dialog().show()。
     */
    public static SPPopupWaiting create(Context context, CharSequence message, SPPopupClosedListener listener,
                                        CharSequence pos, CharSequence neg, CharSequence neu) {
        SPPopupWaiting box = new SPPopupWaiting(listener);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        // 创建时的消息不能为空, 否则 AlertDialog 没有消息区, 之后的 setMessage 不显示
        box.build(context, null, message, progress, pos, neg, neu);
        return box;
    }

    private SPPopupWaiting(SPPopupClosedListener listener) {
        super(listener);
    }

    @Override
    protected void onClosePopup(int which) {
    }
}
