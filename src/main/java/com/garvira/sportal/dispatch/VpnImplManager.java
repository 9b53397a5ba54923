/*
 * Keeps static registries of session and tunnel listeners and routes VPN events to them and to
 * per-call connect callbacks. The register and unregister methods fill two synchronized sets. Each
 * notify method copies a set and passes every listener to a dispatcher. That dispatcher checks the
 * shared async flag: when the flag is on and the caller is on the main looper thread, the call is
 * posted to the VpnSdkHelper pool; otherwise it runs on the caller's thread. Login results run on
 * the caller's thread through handleVpnLoginResult, or always go to the pool through
 * doVpnLoginResultAsync.
 */
package com.garvira.sportal.dispatch;

import android.content.Context;
import android.os.Looper;

import com.garvira.sportal.log.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class VpnImplManager {

    private static final String TAG = "VpnImplManager";

    /**
     * Backed by a HashSet, so each listener is held once by equals/hashCode and notification order
     * is unspecified. The synchronized wrapper lets registration and notification happen from
     * different threads.
     */
    private static final Set<VpnSessionCallback> SESSION_CALLBACKS = Collections.synchronizedSet(new HashSet<VpnSessionCallback>());
    private static final Set<VpnTunnelCallback> TUNNEL_CALLBACKS = Collections.synchronizedSet(new HashSet<VpnTunnelCallback>());

    /**
     * 执行 {@link VpnSessionCallback#onVpnSessionChanged(boolean, String)} 或{@link VpnTunnelCallback#onVpnTunnelChanged(VpnTunnelResult)} 回调时的模式
     */
    private static boolean sExecuteCallbackAsyncMode = false;

    /**
     * 设置 执行 {@link VpnSessionCallback#onVpnSessionChanged(boolean, String)} 或{@link VpnTunnelCallback#onVpnTunnelChanged(VpnTunnelResult)} 回调时的模式
     *
     * @param asyncMode 异步模式
     */
    public static void setExecuteCallbackAsyncMode(boolean asyncMode) {
        sExecuteCallbackAsyncMode = asyncMode;
    }

    /**
     * 执行 {@link VpnSessionCallback#onVpnSessionChanged(boolean, String)} 或{@link VpnTunnelCallback#onVpnTunnelChanged(VpnTunnelResult)} 回调时是否异步模式
     */
    public static boolean isExecuteCallbackAsyncMode() {
        return sExecuteCallbackAsyncMode;
    }

    /**
     * 动态注册VPN会话变化回调
     *
     * @param callback VpnSession变化回调接口
     */
    public static void registerSessionCallback(VpnSessionCallback callback) {
        // Registering a listener that is already present changes nothing, so registering twice
        // still gives one notification per event.
        if (!SESSION_CALLBACKS.contains(callback)) {
            SESSION_CALLBACKS.add(callback);
        }
    }

    /**
     * 反注册VPN会话变化回调
     *
     * @param callback VpnSession变化回调接口
     */
    public static void unregisterSessionCallback(VpnSessionCallback callback) {
        // Removing a listener that was never registered does nothing.
        if (SESSION_CALLBACKS.contains(callback)) {
            SESSION_CALLBACKS.remove(callback);
        }
    }

    /**
     * 动态注册VPN Tunnel变化回调
     *
     * @param callback VpnTunnel变化回调接口
     */
    public static void registerTunnelCallback(VpnTunnelCallback callback) {
        // Same duplicate rule as the session listeners: one entry per equal callback.
        if (!TUNNEL_CALLBACKS.contains(callback)) {
            TUNNEL_CALLBACKS.add(callback);
        }
    }

    /**
     * 反注册VPN Tunnel变化回调
     *
     * @param callback VpnTunnel变化回调接口
     */
    public static void unregisterTunnelCallback(VpnTunnelCallback callback) {
        if (TUNNEL_CALLBACKS.contains(callback)) {
            TUNNEL_CALLBACKS.remove(callback);
        }
    }

    /**
     * Empties only the session listener set; tunnel listeners added through registerTunnelCallback
     * stay registered.
     */
    public static void clearCallback() {
        SESSION_CALLBACKS.clear();
    }

    /**
     * Compares the calling thread's Looper with the main Looper. A worker thread with no Looper
     * gets null here and so counts as off the main thread.
     */
    private static boolean isRunningOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * True only when async mode is on and the caller is the main thread. For example, async on
     * with the main thread gives true, async on with a worker thread gives false, and async off
     * gives false on any thread. True means the callback goes to the pool instead of running
     * inline.
     */
    private static boolean needForceExecuteCallbackAsyncMode() {
        if (!isExecuteCallbackAsyncMode()) {
            return false;
        }
        if (!isRunningOnMainThread()) {
            // 已经在子线程了
            return false;
        }
        return true;
    }

    /**
     * Single optional hook read by doVpnEstablishConfirm; a later setEstablishCallback replaces
     * the earlier hook, and null removes it.
     */
    private static VpnEstablishCallback sEstablishCallback;

    public static void setEstablishCallback(VpnEstablishCallback callback) {
        sEstablishCallback = callback;
    }

    /**
     * @return true: 成功，无需再建立 VPN； fals: 返回false时，建立
     */
    public static boolean doVpnEstablishConfirm(Context context, String contextJs) {
        // Starts as false, so with no hook installed the answer is always that the tunnel must
        // still be established.
        boolean established = false;
        if (sEstablishCallback != null) {
            established = sEstablishCallback.onVpnEstablishConfirm(context, contextJs);
            VpnLogger.i(TAG, "doVpnEstablishConfirm: established=" + established
                    + " from sEstablishCallback=" + sEstablishCallback);
        }
        return established;
    }

    /**
     * A null callback is logged and dropped. Otherwise the result follows the same async rule as
     * listener events: it is posted to the pool from the main thread in async mode and delivered
     * inline in every other case.
     */
    public static void doVpnConnectTunnelResult(VpnConnectCallback callback, VpnTunnelResult tunnelResult) {
        if (callback == null) {
            Log.d(TAG, "doVpnConnectTunnelResult: " + tunnelResult + ", callback=" + callback);
            return;
        }

        Log.d(TAG, "doVpnConnectTunnelResult: " + tunnelResult + ", callback=" + callback);

        if (needForceExecuteCallbackAsyncMode()) {
            // 已经在主线程了, 异步执行
            execute(callback, tunnelResult);
        } else {
            // 同步
            callback.onVpnTunnelResult(tunnelResult);
        }
    }

    /**
     * The callback and tunnelResult are captured as finals for the Runnable. If all 128 pool
     * threads are busy, the pool's DiscardPolicy drops the task silently and onVpnTunnelResult is
     * never called.
     */
    private static void execute(final VpnConnectCallback callback, final VpnTunnelResult tunnelResult) {
        if (callback == null) {
            Log.w(TAG, "doVpnConnectTunnelResultAsync: callback is null");
            return;
        }

        VpnSdkHelper.execute(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    Log.i(TAG, "doVpnConnectTunnelResultAsync.run: callback=" + callback);
                    callback.onVpnTunnelResult(tunnelResult);
                } else {
                    Log.i(TAG, "doVpnConnectTunnelResultAsync.run: callback is null");
                }
            }
        });
    }

    /**
     * Runs the callback on the calling thread regardless of async mode, because the returned
     * boolean comes from the callback itself. True means the callback handled the login result;
     * false is also returned when no callback is given.
     */
    public static boolean handleVpnLoginResult(VpnConnectCallback callback, int code, String msg, String exception) {
        if (callback == null) {
            Log.i(TAG, "handleVpnLoginResult: callback is null, return false.");
            return false;
        }

        // 同步
        Log.i(TAG, "handleVpnLoginResult: callback=" + callback);
        boolean loginHandled = callback.onVpnLoginResult(code, msg, exception);
        Log.i(TAG, "handleVpnLoginResult: loginHandled=" + loginHandled);
        return loginHandled;
    }

    /**
     * Always posts to the pool, whatever the async flag or current thread, and discards the
     * callback's boolean return; handleVpnLoginResult is the path when that answer is needed.
     */
    public static void doVpnLoginResultAsync(final VpnConnectCallback callback, final int code, final String msg, final String exception) {
        if (callback == null) {
            Log.w(TAG, "doVpnLoginResultAsync: callback is null");
            return;
        }

        // 异步
        VpnSdkHelper.execute(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    Log.w(TAG, "doVpnLoginResultAsync.run: callback=" + callback);
                    callback.onVpnLoginResult(code, msg, exception);
                } else {
                    Log.w(TAG, "doVpnLoginResultAsync.run: callback is null");
                }
            }
        });
    }

    /**
     * Returns 0 with nothing logged when no listener is registered. The set is copied to an array
     * first, so listeners can register or unregister inside their own callback without disturbing
     * the loop. The returned count is the size read before the copy.
     */
    public static int notifyVpnSessionChanged(boolean isOnline, final String contextJs) {
        if (SESSION_CALLBACKS == null || SESSION_CALLBACKS.isEmpty()) {
            return 0;
        }
        int sessionCallbacksSize = SESSION_CALLBACKS.size();
        Log.d(TAG, "notifyVpnTunnelChanged: isOnline=" + isOnline + ", contextJs="
                + contextJs + ", sCallbacks count=" + sessionCallbacksSize);
        // If the set shrank between size() and toArray, the array keeps trailing nulls, which
        // doVpnSessionChanged skips.
        VpnSessionCallback[] callbacks = SESSION_CALLBACKS.toArray(new VpnSessionCallback[sessionCallbacksSize]);
        for (VpnSessionCallback cb : callbacks) {
            doVpnSessionChanged(cb, isOnline, contextJs);
        }
        return sessionCallbacksSize;
    }

    /**
     * Each call re-checks the flag and thread. In async mode on the main thread, every listener
     * gets its own pool task, and those tasks may run in any order or at the same time.
     */
    private static void doVpnSessionChanged(final VpnSessionCallback cb, final boolean isOnline, final String contextJs) {
        if (cb == null) {
            return;
        }

        if (needForceExecuteCallbackAsyncMode()) {
            // 已经在主线程了, 异步执行
            doVpnSessionChangedAsync(cb, isOnline, contextJs);
        } else {
            // 同步
            cb.onVpnSessionChanged(isOnline, contextJs);
        }
    }

    /**
     * Runs cb on a pool thread; when all 128 threads are busy, the task is discarded without
     * notice.
     */
    private static void doVpnSessionChangedAsync(final VpnSessionCallback cb, final boolean isOnline, final String contextJs) {
        if (cb == null) {
            return;
        }

        VpnSdkHelper.execute(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "doVpnSessionChangedAsync.run: callback=" + cb);
                cb.onVpnSessionChanged(isOnline, contextJs);
            }
        });
    }

    /**
     * Tunnel counterpart of notifyVpnSessionChanged: it returns 0 when the set is empty, otherwise
     * copies the set and returns the count read before the copy. Every listener receives the same
     * tunnelResult instance, whose fields are public, so a listener that changes it affects the
     * listeners after it.
     */
    public static int notifyVpnTunnelChanged(VpnTunnelResult tunnelResult) {
        if (TUNNEL_CALLBACKS == null || TUNNEL_CALLBACKS.isEmpty()) {
            return 0;
        }
        int tunnelCallbackSize = TUNNEL_CALLBACKS.size();
        Log.d(TAG, "notifyVpnTunnelChanged: tunnelResult=" + tunnelResult + ", sCallbacks count=" + tunnelCallbackSize);
        VpnTunnelCallback[] callbacks = TUNNEL_CALLBACKS.toArray(new VpnTunnelCallback[tunnelCallbackSize]);
        for (VpnTunnelCallback cb : callbacks) {
            doVpnTunnelChanged(cb, tunnelResult);
        }
        return tunnelCallbackSize;
    }

    /**
     * Same routing rule as doVpnSessionChanged, applied to onVpnTunnelChanged.
     */
    private static void doVpnTunnelChanged(final VpnTunnelCallback cb, final VpnTunnelResult tunnelResult) {
        if (cb == null) {
            return;
        }

        if (needForceExecuteCallbackAsyncMode()) {
            // 已经在主线程了, 异步执行
            doVpnTunnelChangedAsync(cb, tunnelResult);
        } else {
            // 同步
            cb.onVpnTunnelChanged(tunnelResult);
        }
    }

    /**
     * Pool-thread delivery for one tunnel listener, subject to the same discard when the pool is
     * full.
     */
    private static void doVpnTunnelChangedAsync(final VpnTunnelCallback cb, final VpnTunnelResult tunnelResult) {
        if (cb == null) {
            return;
        }

        VpnSdkHelper.execute(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "doVpnTunnelChangedAsync.run: callback=" + cb);
                cb.onVpnTunnelChanged(tunnelResult);
            }
        });
    }

}
