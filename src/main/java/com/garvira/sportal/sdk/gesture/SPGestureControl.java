/*
 * Gesture-lock gate for the app: startVerify stores uid, expiry and callback in static fields and
 * registers a lifecycle listener. That listener records when the app goes to the background and,
 * on return to the foreground, shows the gesture popup once more than expireMills has passed.
 * replaceVerify and the foreground check read the same static state and the last time kept in
 * SPGestureData, so startVerify must run first for any timing check to fire. An expiry of zero or
 * less switches the feature off and wipes the stored time and password.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.sdk.app.SPGestureActivity;

public class SPGestureControl {

    public static final int POINT_STATE_NORMAL = 0;     //正常状态
    public static final int POINT_STATE_SELECTED = 1;   //选中状态
    public static final int POINT_STATE_WRONG = 2;      //错误状态

    /**
     * Shared with the lifecycle trigger and replaceVerify; a value of zero or less makes every
     * expiry check fail.
     */
    private static int uid;
    /**
     * Clamped to non-negative by startVerify; zero means verification is off.
     */
    private static long expireMills;
    /**
     * Callback handed to the popup that is built on foreground return; replaced on each
     * startVerify call.
     */
    private static SPGestureHolder.OnSPGestureCallback callback;

    /**
     * 配置/设置手势
     */
    public static void configGesture(Context mContext) {
        try {
            Intent intent = new Intent(mContext, SPGestureActivity.class);
            mContext.startActivity(intent);
        } catch (Exception e) {
            // Only a missing manifest registration shows a message; any other start failure is
            // swallowed without notice.
            if (e instanceof ActivityNotFoundException) {
                SPPopupMsgBox.popup(mContext, "错误", "无法显示手势设置界面:\n"
                        + "请在 AndroidManifest.xml 中注册\n com.garvira.sportal.sdk.app.SPGestureActivity");
            }
        }
    }

    /**
     * 开启手势校验
     */
    public static void startVerify(final Activity mContext, int uid,
                                   long expireMills, boolean checkUserData, SPGestureHolder.OnSPGestureCallback callback) {
        SPGestureControl.uid = uid;
        // Negative values become 0, so they take the disable branch below.
        SPGestureControl.expireMills = Math.max(0, expireMills);
        SPGestureControl.callback = callback;
        if (SPGestureControl.expireMills > 0) {
            // Uses the singleton trigger so the remove call in the else branch removes the same
            // object that was added.
            SPAppLifecycleHandler.addActivateListener(GestureTrigger.instance());
            if (uid > 0 && checkUserData) {
                // Backdates the stored time by exactly expireMills, so the check "now minus last
                // time > expireMills" already holds a millisecond later; with an expiry of 300000
                // ms at time T the stored value is T-300000.
                SPGestureData.setLastTime(System.currentTimeMillis() - SPGestureControl.expireMills);
                SPGestureHolder.build(mContext, true, callback)
                        .popup(mContext);
            } else if (callback != null) {
                // There is no user gesture to verify here, so the caller is told the gesture is
                // closed; exceptions thrown by the callback are ignored.
                try {
                    callback.OnGestureClose(1);
                } catch (Exception e) {
                }
            }
        } else {
            // Expiry of zero: forget the last time and the saved password, and stop listening to
            // app lifecycle events.
            SPGestureData.setLastTime(0L);
            SPAppLifecycleHandler.removeActivateListener(GestureTrigger.instance());
            SPGestureData.setPassword(mContext, null);
        }
    }

    /**
     * 校验手势密码
     */
    public static void replaceVerify(final Activity mContext, final boolean forceClose, final SPGestureHolder.OnSPGestureCallback callback) {
        // Runs on the main thread after 100 ms; the activity is carried in SPRunnable and read
        // back as mUserObject.
        SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(mContext) {
            @Override
            public void run() {
                // Example: expireMills 300000, last time 10:00:00, now 10:06:00 gives 360000 >
                // 300000, so close is true; a stored time of 0 never counts as expired.
                boolean close = forceClose ||
                        (uid > 0 && expireMills > 0 && SPGestureData.getLastTime() > 0
                                && System.currentTimeMillis() - SPGestureData.getLastTime() > expireMills);
                SPGestureHolder.replacePopup(mUserObject, close, callback);
            }
        }, 100);
    }

    public static void closePopup() {
        SPIntentUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SPGestureHolder.clearPopup();
            }
        }, 0);
    }

    public static boolean isPopuping() {
        return SPGestureHolder.isPopuping();
    }

    /**
     * 禁用手势校验
     */
    public static void stopVerify() {
        // Zeroing both makes isEnabled false and makes the trigger callbacks skip their checks;
        // the stored time and password are left as they are.
        uid = 0;
        expireMills = 0;
    }

    /**
     * 是否已经启用手势校验
     */
    public static boolean isEnabled() {
        return uid > 0 && expireMills > 0;
    }

    /**
     * 获取手势密码过期时间
     */
    public static long getExpireMills() {
        return expireMills;
    }

    /**
     * 清除手势密码数据
     */
    public static void clearData(Context context) {
        SPGestureData.setLastTime(0L);
        SPGestureData.setPassword(context, null);
    }

    private static void onAppActive(final Activity mContext, final SPGestureHolder.OnSPGestureCallback callback) {
        Intent intent = mContext.getIntent();

        // One-shot opt-out: the flag is cleared on the intent, so the next return to the
        // foreground is checked normally.
        if (intent != null && intent.getBooleanExtra("sp_gesture_disable", false)) {
            intent.putExtra("sp_gesture_disable", false);
            return;
        }
        if (uid > 0) {
            // On this manufacturer any existing popup is cleared before the popup check below.
            if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
                SPGestureHolder.clearPopup();
            }
            // If the popup is already up, only fingerprint input is reopened after 200 ms instead
            // of building a second popup.
            if (isPopuping()) {
                //打开指纹
                SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(mContext) {
                    @Override
                    public void run() {
                        SPGestureHolder.openFingerPrint(mUserObject);
                    }
                }, 200);
            } else if (expireMills > 0 && SPGestureData.getLastTime() > 0
                    && System.currentTimeMillis() - SPGestureData.getLastTime() > expireMills) {
                SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(mContext) {
                    @Override
                    public void run() {
                        SPGestureHolder.build(mUserObject, true, callback)
                                .popup(mUserObject);
                    }
                }, 1);
            }
        }
    }

    private static void onAppDeactive(Context context) {
        // An already recorded time is kept, not overwritten; the time is stored as 0 when
        // verification is disabled.
        if (SPGestureData.getLastTime() == 0L) {
            SPGestureData.setLastTime((uid > 0 && expireMills > 0) ? System.currentTimeMillis() : 0L);
        }
    }

    public static class GestureTrigger implements SPAppLifecycleHandler.OnAppActivateListener {
        private static GestureTrigger _instance = null;

        /**
         * Lazily creates one shared instance under the class lock.
         */
        private static synchronized GestureTrigger instance() {
            return (_instance != null) ? _instance : (_instance = new GestureTrigger());
        }

        private GestureTrigger() {
        }

        @Override
        public void onAppEnterForeground(Activity foregroundActivity) {
            onAppActive(foregroundActivity, callback);
        }

        @Override
        public void onAppEnterBackground(Context context) {
            // Cancels any pending fingerprint read before recording the background time.
            SPGestureHolder.fpCancel();
            onAppDeactive(context);
        }
    }
}
