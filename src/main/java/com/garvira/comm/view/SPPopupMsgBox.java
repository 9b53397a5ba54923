/*
 * Message-box popups on SPPopup: the static factories fill in defaults and all end in the full
 * msgbox, which returns null without showing anything when given a finishing Activity and
 * otherwise builds and shows a new box. Closing adds nothing, so a button choice reaches the
 * caller only through the SPPopupClosedListener passed in.
 */
package com.garvira.comm.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.garvira.comm.app.SPApplication;

public class SPPopupMsgBox extends SPPopup {

    private static final String TAG = "SPPopupMsgBox";

    public static SPPopupMsgBox popup(Context context, CharSequence title, CharSequence message) {
        return popup(context, title, message, null);
    }

    /**
     * The single button is labelled "Confirm" when SPApplication reports an English locale,
     * otherwise "确定", and no listener is attached.
     */
    public static SPPopupMsgBox popup(Context context, CharSequence title, CharSequence message, CharSequence detailInfo) {
        if (!SPApplication.isLocale_En()) {
            return msgbox(context, title, message, detailInfo, null, "确定", null, null);
        } else {
            return msgbox(context, title, message, detailInfo, null, "Confirm", null, null);
        }
    }

    public static SPPopupMsgBox popup(Context context, CharSequence title, CharSequence message,
                                      SPPopupClosedListener listener, CharSequence positive) {
        return msgbox(context, title, message, null, listener, positive, null, null);
    }

    public static SPPopupMsgBox msgbox(Context context, CharSequence title, CharSequence message,
                                       SPPopupClosedListener listener, CharSequence pos,
                                       CharSequence neg, CharSequence neu) {
        return msgbox(context, title, message,null, listener, pos, neg, neu);
    }

    public static SPPopupMsgBox msgbox(Context context, CharSequence title, CharSequence message, CharSequence detailInfo,
                                       SPPopupClosedListener listener, CharSequence pos,
                                       CharSequence neg, CharSequence neu) {
        // Callers must allow for null here, since nothing is shown for a finishing Activity.
        if (isActivityFinishing(context)) {
            Log.w(TAG, "msgbox: Ignored for Activity is Finishing");
            return null;
        }

        SPPopupMsgBox box = new SPPopupMsgBox(listener);
        box.build(context, title, message, detailInfo, null, pos, neg, neu).show();
        return box;
    }

    /**
     * A context that is not an Activity never counts as finishing.
     */
    public static boolean isActivityFinishing(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            return activity.isFinishing();
        }
        return false;
    }

    /**
     * Private, so boxes are made only through the static factories.
     */
    private SPPopupMsgBox(SPPopupClosedListener listener) {
        super(listener);
    }

    @Override
    protected void onClosePopup(int which) {
    }
}
