/*
 * Turns a session notification, given as a topic plus a JSON payload, into an online flag and
 * passes it on. notifyVpnSessionChanged computes the flag and forwards it to VpnClientDispatcher
 * only when the dispatcher is not in receiver callback mode. It then always hands the flag to
 * SPAlertUiController through the application context.
 */
package com.garvira.sportal.dispatch;

import android.content.Context;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.sdk.app.SPAlertUiController;

import org.json.JSONObject;

public class VpnSessionManager {

    public static final String TOPIC_SESSION_STATUS = "session_status";
    public static final String KEY_SESSION_STATE = "session_state";
    public static final String SESSION_STATE_ONLINE = "online";
    public static final String SESSION_STATE_OFFLINE = "offline";

    public static void notifyVpnSessionChanged(String topic, String contextJs) {
        final boolean isOnline = parseSessionOnline(topic, contextJs);
        PLog.d("notifyVpnSessionChanged: isOnline=%b, topic=%s, contextJs=%s", isOnline, topic, contextJs);
        // 推送会话到外部应用
        if (!VpnClientDispatcher.isVpnReceiverCallbackMode()) {
            // 不是走广播回调，提前转发VpnSession变化回调
            VpnClientDispatcher.notifyVpnSessionChanged(isOnline, contextJs);
        }

        // 分发会话到 android VpnUserSession 模块
        dispatchVpnUserSession(isOnline, contextJs);

    }

    /**
     * Does nothing when the application context is null, so changes arriving before that context
     * exists are not dispatched.
     */
    public static void dispatchVpnUserSession(final boolean isOnline, final String contextJs) {
        Context context = SPApplication.appContext();
        if (context != null) {
            PLog.d("dispatchVpnUserSession: isOnline=%b, contextJs=%s", isOnline, contextJs);
            SPAlertUiController.dispatchVpnUserSession(context, isOnline, contextJs);
        }
    }

    /**
     * The topic check comes first: any topic other than "session_status" gives false without
     * parsing. For "session_status" with {"session_state":"online"} the result is true; "offline"
     * or a missing key gives false.
     */
    public static boolean parseSessionOnline(String topic, String contextJs) {
        if (!TOPIC_SESSION_STATUS.equals(topic)) {
            // 不是会话状态topic，不处理
            return false;
        }
        JSONObject jsonObject = SPJSONUtil.parseObject(contextJs);
        String state = jsonObject.optString(KEY_SESSION_STATE);
        return SESSION_STATE_ONLINE.equals(state);
    }

}
