/*
 * Fans login stage events out to listeners. Objects implementing LoginStateCallback register and
 * unregister through static methods. Each of the three notify methods calls the matching callback
 * method on every listener in turn, on the caller's thread. The listener set is static and
 * process-wide, so a listener stays registered until unregisterCallback is called with it. With no
 * listeners, a notify call only logs a warning, and notifyCallbackFinished also ignores a null
 * result.
 */
package com.welvobex.secmobi.login;

import com.pribevel.common.base.log;
import com.garvira.PLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 登录状态管理器.
 */
public class LoginStateManager {
    private static final String TAG = "LoginStateManager";

    /**
     * Progress milestones for notifyCallbackProgress, rising from 20 to 100 across the main stage
     * and the sub-auth stage.
     */
    public static final int PROGRESS_MAIN_MAIN_STARTING = 20;
    public static final int PROGRESS_MAIN_MAIN_FINISHED = 50;
    public static final int PROGRESS_SUB_AUTH_STARTING = 60;
    public static final int PROGRESS_SUB_AUTH_FINISHED = 90;
    public static final int PROGRESS_LOGIN_FINISHED = 100;

    /**
     * A synchronized HashSet: registering the same callback twice keeps one entry and logs
     * added=false, and matching relies on the callback's equals and hashCode.
     */
    static Set<LoginStateCallback> sLoginStateCallbacks = Collections.synchronizedSet(new HashSet<LoginStateCallback>());

    /**
     * 注册LoginStateCallback接口.
     *
     * @param callback
     */
    public static void registerCallback(LoginStateCallback callback) {
        // Registration is not paired with any lifecycle here, so a listener that is never
        // unregistered keeps receiving events and stays referenced by this static set.
        boolean added = sLoginStateCallbacks.add(callback);
        PLog.w("LoginStateManager.registerCallback: " + callback + ", added=" + added);
        log.w("registerCallback: " + callback + ", added=" + added);
    }

    /**
     * 卸载LoginStateCallback接口.
     *
     * @param callback
     */
    public static void unregisterCallback(LoginStateCallback callback) {
        boolean removed = sLoginStateCallbacks.remove(callback);
        PLog.w("LoginStateManager.unregisterCallback: " + callback + ", removed=" + removed);
        log.w("unregisterCallback: " + callback + ", removed=" + removed);
    }

    /**
     * 回调.
     * 登录状态改变时回调本函数.
     *
     * @param msg
     */
    public static void notifyCallbackStarted(String msg) {
        PLog.i("LoginStateManager.notifyCallbackStarted: msg=%s", msg);
        log.w("notifyCallbackStarted: msg=%s", msg);
        // Returning early skips building an empty array when nobody is listening.
        if (sLoginStateCallbacks.isEmpty()) {
            PLog.w("LoginStateManager.notifyCallbackStarted: sLoginStateCallbacks is empty.");
            return;
        }

        int count = sLoginStateCallbacks.size();
        PLog.i("LoginStateManager.notifyCallbackStarted: callback count=%d", count);

        // Dispatch walks an array copy rather than the set itself, so a callback that registers or
        // unregisters while being called does not disturb the loop. The array that toArray returns
        // is the one kept, because it may be a new array if the set grew after size was read.
        LoginStateCallback[] callbacks = new LoginStateCallback[count];
        callbacks = sLoginStateCallbacks.toArray(callbacks);
        for (LoginStateCallback callback : callbacks) {
            callback.onLoginStarted(msg);
        }
    }


    /**
     * 回调.
     * 登录状态改变时回调本函数.
     *
     * @param progress
     * @param msg
     */
    public static void notifyCallbackProgress(int progress, String msg) {
        PLog.i("LoginStateManager.notifyCallbackProgress: progress=%d, msg=%s", progress, msg);
        if (sLoginStateCallbacks.isEmpty()) {
            PLog.w("LoginStateManager.notifyCallbackProgress: sLoginStateCallbacks is empty.");
            return;
        }

        int count = sLoginStateCallbacks.size();
        PLog.i("LoginStateManager.notifyCallbackProgress: callback count=%d", count);

        // Same copy-then-call pattern as notifyCallbackStarted; the progress value is passed
        // through unchecked.
        LoginStateCallback[] callbacks = new LoginStateCallback[count];
        callbacks = sLoginStateCallbacks.toArray(callbacks);
        for (LoginStateCallback callback : callbacks) {
            callback.onLoginProgress(progress, msg);
        }
    }

    /**
     * 回调.
     * 登录状态改变时回调本函数.
     *
     * @param loginResult
     */
    public static void notifyCallbackFinished(LoginResult<?> loginResult) {
        // A null result is dropped before any logging, so listeners never receive
        // onLoginFinished(null).
        if (loginResult == null) {
            PLog.w("LoginStateManager.notifyCallbackFinished: result is null.");
            return;
        }

        PLog.i("LoginStateManager.notifyCallbackFinished: result=%s", loginResult.toString());
        log.w("notifyCallbackFinished: result=%s", loginResult.toString());
        if (sLoginStateCallbacks.isEmpty()) {
            PLog.w("LoginStateManager.notifyCallbackFinished: sLoginStateCallbacks is empty.");
            return;
        }

        int count = sLoginStateCallbacks.size();
        PLog.i("LoginStateManager.notifyCallbackFinished: callback count=" + count);

        LoginStateCallback[] callbacks = new LoginStateCallback[count];
        callbacks = sLoginStateCallbacks.toArray(callbacks);
        for (LoginStateCallback callback : callbacks) {
            callback.onLoginFinished(loginResult);
        }
    }
}
