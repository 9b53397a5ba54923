/*
 * Static hub for SDK alert dialogs. It keeps feature switches, custom texts and listeners in
 * static fields, turns VPN session and tunnel notifications into dialogs, and routes button clicks
 * back to registered listeners. Notifications enter through dispatchVpnUserSession or
 * dispatchVpnTunnelState. Each one must pass the master VPN SDK switch and a per-kind switch, then
 * gets its title, message, detail and button texts built, and ends at
 * SPAlertDialogActivity.showAlert. A keyed, synchronized listener map lets callers fire confirm or
 * cancel on one listener by key, or on all of them at once. Every alert reads the static
 * configuration when it is built, so a setter affects only alerts built after it is called.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPErrorUtil;
import com.garvira.comm.utils.SPIntUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPTextUtil;
import com.garvira.libsportal.R;
import com.garvira.sportal.dispatch.VpnClientDispatcher;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPVPNClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SPAlertUiController {

    private static final String TAG = "SPAlertUiController";

    /**
     * Per-kind alert switches, all false until set; this first one is false through Java's default
     * for a static boolean. The is...AlertEnabled getters combine each switch with
     * sVpnSdkAlertEnabled.
     */
    static boolean sSessionOfflineAlertEnabled;
    static boolean sTunnelErrorAlertEnabled = false;
    static boolean sTunnelStoppedAlertEnabled = false;
    static boolean sVpnSdkAlertEnabled = false;
    /**
     * Theme flag passed as isWhiteTheme by alertVpnLogin and alertVpnConnect. The generic
     * showAlert overloads take the theme as an argument and ignore this field.
     */
    static boolean sThemeWhiteDimDialog = false;

    /**
     * Custom handler for the tunnel connect dialog. When it is null, getVpnConnectAlertListener
     * builds a default listener that reconnects on confirm.
     */
    static OnAlertListener sConnectAlertListener;

    /**
     * Custom handler for the session-offline dialog. When it is null and a login callback exists,
     * getOfflineSilentLoginAlertListener builds a default listener that logs in silently.
     */
    static OnAlertListener sSilentLoginAlertListener;
    /**
     * Override texts for the two built-in dialogs, where null means the resource string is used. A
     * non-null message override, and for the connect dialog also a title override, keeps the
     * replaced text in the detail string.
     */
    private static String sSilentLoginMessage;
    private static String sSilentLoginTitle;
    private static String sSilentLoginConfirmText;
    private static String sSilentLoginCancelText;
    private static String sConnectAlertMessage;
    private static String sConnectAlertTitle;
    private static String sConnectAlertConfirmText;
    private static String sConnectAlertCancelText;
    /**
     * Supplies eventSyncMode for showAlert calls that don't pass it, and is always used by
     * alertVpnLogin. Its effect on clicks is decided in SPAlertDialogActivity.
     */
    private static boolean sClickEventSyncMode;

    /**
     * Listeners keyed by string. The synchronizedMap wrapper makes single put, get and remove
     * calls atomic, but iterating over the map must hold the map's own lock, as the notify methods
     * do.
     */
    static Map<String, OnAlertListener> sAlertListeners;

    static {
        sAlertListeners = Collections.synchronizedMap(new HashMap<String, OnAlertListener>());
    }

    public static void setClickEventSyncMode(boolean b) {
        Log.i(TAG, "setClickEventSyncMode: " + b);
        sClickEventSyncMode = b;
    }

    public static boolean isClickEventSyncMode() {
        return sClickEventSyncMode;
    }

    /**
     * Builds the key from the class name and hashCode, so a listener of class pkg.MyListener with
     * hash 42 gets "pkg.MyListener_42". The same instance yields the same key as long as its
     * hashCode doesn't change, which lets addListener and removeListener pair up. A null listener
     * throws NullPointerException. Two instances of one class with equal hash codes share a key,
     * and the later registration replaces the earlier one.
     */
    public static String generateListenerKey(OnAlertListener alertListener) {
        int hashCode = alertListener.hashCode();
        return alertListener.getClass().getName() + "_" + hashCode;
    }

    /**
     * Adding the same instance twice produces the same key, so the entry is replaced and the
     * listener is still notified only once.
     */
    public static void addListener(OnAlertListener alertListener) {
        Log.i(TAG, "addListener: listener=" + alertListener);
        final String key = generateListenerKey(alertListener);
        Log.i(TAG, "addListener: generated listener key=" + key);
        registerListener(key, alertListener);
    }

    /**
     * Returns the removed listener, or null when nothing is stored under the generated key.
     */
    public static OnAlertListener removeListener(OnAlertListener listener) {
        Log.i(TAG, "removeListener: listener=" + listener);
        final String key = generateListenerKey(listener);
        Log.i(TAG, "removeListener: key=" + key);
        return unregisterListener(key);
    }

    public static void registerListener(String key, OnAlertListener alertListener) {
        Log.i(TAG, "registerListener: put key=" + key + ", listener=" + alertListener);
        // put replaces any listener already stored under the key and returns it. The replaced
        // listener is no longer notified by any notify method.
        OnAlertListener previous = sAlertListeners.put(key, alertListener);
        Log.i(TAG, "registerListener: put result previous=" + previous);
    }

    /**
     * It has the same effect with popListener method
     */
    public static OnAlertListener unregisterListener(String key) {
        Log.i(TAG, "unregisterListener: listenerKey=" + key);
        return popListener(key);
    }

    /**
     * Returns null for an unknown key. The single-key notify methods call this when asRemove is
     * true, so the listener fires at most once.
     */
    public static OnAlertListener popListener(String key) {
        Log.i(TAG, "popListener: listenerKey=" + key);
        OnAlertListener pop = sAlertListeners.remove(key);
        Log.i(TAG, "popListener: removed listener=" + pop);
        return pop;
    }

    public static OnAlertListener getListener(String key) {
        return sAlertListeners.get(key);
    }

    /**
     * Drops every listener, including those addressed by key. Later single-key notifications find
     * nothing and return 0.
     */
    public static void clearAlertListeners() {
        sAlertListeners.clear();
    }

    /**
     * Notifies every registered listener of a confirm action.
     *
     * @return The listener count of total.
     */
    public static int notifyListenerConfirm() {
        Log.i(TAG, "notifyListenerConfirm: sAlertListeners size=" + sAlertListeners.size());
        final Collection<OnAlertListener> listeners;
        // Iterating a synchronizedMap view requires the map's lock. The values are copied under
        // the lock and the listeners are called outside it. This keeps other threads unblocked
        // during callbacks and lets a callback add or remove listeners without a
        // ConcurrentModificationException.
        synchronized (sAlertListeners) {
            listeners = new ArrayList<OnAlertListener>(sAlertListeners.values());
        }
        for (OnAlertListener alertListener : listeners) {
            Log.i(TAG, "notifyListenerConfirm: alertListener=" + alertListener);
            alertListener.onConfirm();
        }
        // The size is read after the callbacks run. If a callback removes listeners, for example
        // through removeListener, the returned number can differ from the number of listeners just
        // notified.
        return sAlertListeners.size();
    }

    /**
     * @return The listener count of total.
     * @see #notifyListenerConfirm()
     */
    public static int notifyListenerCancel() {
        Log.i(TAG, "notifyListenerCancel: sAlertListeners size=" + sAlertListeners.size());
        final Collection<OnAlertListener> listeners;
        // Same snapshot pattern as notifyListenerConfirm: the values are copied under the map lock
        // and onCancel runs outside it.
        synchronized (sAlertListeners) {
            listeners = new ArrayList<OnAlertListener>(sAlertListeners.values());
        }
        for (OnAlertListener listener : listeners) {
            Log.i(TAG, "notifyListenerCancel: alertListener=" + listener);
            listener.onCancel();
        }
        return sAlertListeners.size();
    }

    public static int notifyListenerConfirm(String listenerKey, boolean asRemove) {
        Log.i(TAG, "notifyListenerConfirm: listenerKey=" + listenerKey + ", isPop=" + asRemove);
        OnAlertListener alertListener = null;
        // With asRemove true the entry is popped, so a later call with the same key finds nothing
        // and returns 0. With false the entry stays for further notifications.
        if (asRemove) {
            alertListener = popListener(listenerKey);
        } else {
            alertListener = getListener(listenerKey);
        }
        // Result is 1 when a listener was found and called, and 0 for an unknown or already popped
        // key.
        int count = 0;
        if (alertListener != null) {
            Log.i(TAG, "notifyListenerConfirm: alertListener=" + alertListener);
            alertListener.onConfirm();
            count++;
        }
        Log.i(TAG, "notifyListenerConfirm: onConfirm count=" + count);
        return count;
    }

    public static int notifyListenerCancel(String listenerKey, boolean asRemove) {
        Log.i(TAG, "notifyListenerCancel: listenerKey=" + listenerKey + ", isPop=" + asRemove);
        OnAlertListener alertListener = null;
        // Same lookup rules as notifyListenerConfirm(String, boolean), but calls onCancel instead.
        if (asRemove) {
            alertListener = popListener(listenerKey);
        } else {
            alertListener = getListener(listenerKey);
        }
        int count = 0;
        if (alertListener != null) {
            Log.i(TAG, "notifyListenerCancel: alertListener=" + alertListener);
            alertListener.onCancel();
            count++;
        }
        Log.i(TAG, "notifyListenerCancel: onCancel count=" + count);
        return count;
    }

    /**
     * Set a switch action for popping up alerts about the VPN by the prepared widget, such as session offline.
     *
     * @param enabled {@code true} enables auto alerts from the VPN SDK, by default to {@code false}.
     */
    public static void setVpnSdkAlertEnabled(boolean enabled) {
        Log.i(TAG, "setVpnSdkAlertEnabled: " + enabled);
        sVpnSdkAlertEnabled = enabled;
    }

    public static boolean isVpnSdkAlertEnabled() {
        return sVpnSdkAlertEnabled;
    }

    public static boolean isSessionOfflineAlertEnabled() {
        // Both switches must be on. For example, after setSessionOfflineAlertEnabled(true) with
        // the master switch still off, attemptAlertSessionOffline shows nothing.
        return isVpnSdkAlertEnabled() && sSessionOfflineAlertEnabled;
    }

    /**
     * Tunnel error and stopped alerts use the same master-switch gating, checked by
     * attemptAlertVpnTunnelError and attemptAlertVpnTunnelStopped.
     */
    public static boolean isTunnelErrorAlertEnabled() {
        return isVpnSdkAlertEnabled() && sTunnelErrorAlertEnabled;
    }

    public static boolean isTunnelStoppedAlertEnabled() {
        return isVpnSdkAlertEnabled() && sTunnelStoppedAlertEnabled;
    }

    /**
     * Control silent login alarm dialog when user session offline.
     *
     * @param enabled {@code true} represents open the silent login alarm, otherwise alert.
     * @see #setVpnSdkAlertEnabled(boolean)
     */
    public static void setSessionOfflineAlertEnabled(boolean enabled) {
        Log.i(TAG, "setSessionOfflineAlertEnabled: " + enabled);
        sSessionOfflineAlertEnabled = enabled;
        // Enabling also calls VpnClientDispatcher.setSilentLoginParamRequired(true). Disabling
        // leaves that dispatcher setting unchanged, because false is never passed to it.
        if (sSessionOfflineAlertEnabled) {
            VpnClientDispatcher.setSilentLoginParamRequired(true);
        }
    }

    /**
     * Enable dispatching errors notified by the VPN SDK.
     *
     * @param enabled {@code true} enables, by default to {@code false}.
     * @see #setVpnSdkAlertEnabled(boolean)
     * @see #dispatchVpnTunnelState(Context, int, int, String, String)
     */
    public static void setTunnelErrorAlertEnabled(boolean enabled) {
        sTunnelErrorAlertEnabled = enabled;
    }

    /**
     * Enable dispatching stopped states notified by the VPN SDK.
     *
     * @param enabled {@code true} enables, by default to {@code false}.
     * @see #setVpnSdkAlertEnabled(boolean)
     * @see #dispatchVpnTunnelState(Context, int, int, String, String)
     */
    public static void setTunnelStoppedAlertEnabled(boolean enabled) {
        sTunnelStoppedAlertEnabled = enabled;
    }

    /**
     * Set gray dim alert with white theme.
     */
    public static void setThemeWhiteDimDialog(boolean enabled) {
        Log.i(TAG, "setThemeWhiteDimDialog: " + enabled);
        SPAlertUiController.sThemeWhiteDimDialog = enabled;
    }

    public static void setSilentLoginMessage(String msg) {
        Log.i(TAG, "setSilentLoginMessage: " + msg);
        sSilentLoginMessage = msg;
    }

    public static void setSilentLoginTitle(String title) {
        Log.i(TAG, "setSilentLoginTitle: " + title);
        sSilentLoginTitle = title;
    }

    public static void setSilentLoginConfirmText(String confirmText) {
        Log.i(TAG, "setSilentLoginConfirmText: " + confirmText);
        sSilentLoginConfirmText = confirmText;
    }

    public static String getSilentLoginConfirmText() {
        return sSilentLoginConfirmText;
    }

    public static void setSilentLoginCancelText(String cancelText) {
        Log.i(TAG, "setSilentLoginCancelText: " + cancelText);
        sSilentLoginCancelText = cancelText;
    }

    public static String getSilentLoginCancelText() {
        return sSilentLoginCancelText;
    }

    public static void setConnectAlertMessage(String msg) {
        Log.i(TAG, "setConnectAlertMessage: " + msg);
        sConnectAlertMessage = msg;
    }

    public static void setConnectAlertTitle(String title) {
        Log.i(TAG, "setConnectAlertTitle: " + title);
        sConnectAlertTitle = title;
    }

    public static void setConnectAlertConfirmText(String confirmText) {
        Log.i(TAG, "setConnectAlertConfirmText: " + confirmText);
        sConnectAlertConfirmText = confirmText;
    }

    public static String getConnectAlertConfirmText() {
        return sConnectAlertConfirmText;
    }

    public static void setConnectAlertCancelText(String cancelText) {
        Log.i(TAG, "setConnectAlertCancelText: " + cancelText);
        sConnectAlertCancelText = cancelText;
    }

    public static String getConnectAlertCancelText() {
        return sConnectAlertCancelText;
    }

    /**
     * Custom the silent login alarm action. If set an implementation of the silent login listener, actions of login
     * silently will be intercepted which is default behaviors for the prepared widget by sdk.
     * <p>
     * Set {@code null} to enable the default silent login alert.
     */
    public static void setSilentLoginAlertListener(OnAlertListener listener) {
        Log.i(TAG, "setSilentLoginAlertListener: " + listener);
        sSilentLoginAlertListener = listener;
    }

    public static void setConnectAlertListener(OnAlertListener connectAlertListener) {
        Log.i(TAG, "setConnectAlertListener: " + connectAlertListener);
        SPAlertUiController.sConnectAlertListener = connectAlertListener;
    }

    /**
     * @see SPAlertUiController#showAlert(Context, String, String, String, String, String ,boolean, boolean,
     * OnAlertListener)
     */
    public static void showAlert(
            Context context,
            String titleText, String msgText, String jsonMsg,
            String confirmTxt, String cancelTxt, boolean isWhiteTheme,
            OnAlertListener listener) {

        // Fills in eventSyncMode from the current static click-sync setting.
        showAlert(context, titleText, msgText, jsonMsg, confirmTxt, cancelTxt, isWhiteTheme, isClickEventSyncMode(),
                listener);
    }

    /**
     * Show alerts with a white theme or not.
     *
     * @see SPAlertUiController#showAlert(Context, String, String, String, String, String, OnAlertListener)
     */
    public static void showAlert(
            Context context,
            String titleText, String msgText, String jsonMsg,
            String confirmTxt, String cancelTxt, boolean isWhiteTheme, boolean eventSyncMode,
            OnAlertListener listener) {

        Log.i(TAG, "showAlert: title=%s, message=%s, detail=%s, confirmText=%s, cancelText=%s, themeWhiteDimDialog"
                + "=%b", titleText, msgText, jsonMsg, confirmTxt, cancelTxt, isWhiteTheme);
        Log.i(TAG, "showAlert: clickEventSyncMode=" + eventSyncMode + ", listener=%s" + listener);

        // All themed overloads end here. The five-argument overload calls a different
        // SPAlertDialogActivity.showAlert that takes no button texts and no theme.
        SPAlertDialogActivity.showAlert(context, titleText, msgText, jsonMsg, confirmTxt, cancelTxt, isWhiteTheme,
                eventSyncMode, listener);
    }

    /**
     * Shows an alert without the white theme.
     *
     * @param context     The context to show the alert from
     * @param titleText   The alert dialog title, might be empty
     * @param msgText     The alert dialog main message, might be empty
     * @param jsonMsg     The alert dialog message as of json type, might be empty
     * @param cancelText  The alert dialog cancel, might be empty
     * @param confirmText The alert dialog confirm, might be empty
     * @param listener    An instance of {@link OnAlertListener}, to observe clicking events on button of the alert
     *                    dialog, might be {@code null}
     * @see SPAlertDialogActivity
     */
    public static void showAlert(
            Context context,
            String titleText, String msgText, String jsonMsg,
            String confirmText, String cancelText,
            OnAlertListener listener) {
        // Always uses the non-white theme, whatever sThemeWhiteDimDialog holds.
        showAlert(context, titleText, msgText, jsonMsg, confirmText, cancelText, false, listener);
    }

    public static void showAlert(
            Context context,
            String titleText, String msgText, String jsonMsg,
            String confirmText, String cancelText) {
        // Passes a null listener, so clicks on this dialog call back no listener passed from here.
        showAlert(context, titleText, msgText, jsonMsg, confirmText, cancelText, null);
    }

    /**
     * @see #showAlert(Context, String, String, String, String, String, OnAlertListener)
     */
    public static void showAlert(
            Context context,
            String titleText, String msgText, String jsonMsg,
            OnAlertListener listener) {
        // Skips the theme and sync-mode settings and passes no button texts; SPAlertDialogActivity
        // decides what to use for them.
        SPAlertDialogActivity.showAlert(context, titleText, msgText, jsonMsg, listener);
    }

    /**
     * Both built-in dialogs use this check to decide whether to offer a confirm button and a
     * default listener.
     */
    public static boolean isLoginCallbackAvailable() {
        return VpnClientDispatcher.isLoginCallbackAvailable();
    }

    /**
     * Login silently when user session offline.
     *
     * @param context the context of an Activity.
     * @see #alertSessionOffline(Context, String)
     */
    public static void loginSilently(Context context) {
        VpnClientDispatcher.loginSilently(context);
    }

    private static OnAlertListener getOfflineSilentLoginAlertListener(final Context context) {
        // A listener set through setSilentLoginAlertListener takes priority. Otherwise a new
        // default listener is created on every call.
        OnAlertListener offlineListener = SPAlertUiController.sSilentLoginAlertListener;
        if (offlineListener == null) {
            offlineListener = new OnAlertListener() {

                // Captures the context given to alertSessionOffline so that onConfirm can start
                // the silent login with it.
                final Context ctx = context;

                @Override
                public void onConfirm() {
                    Log.i(TAG, "getOfflineSilentLoginAlertListener.onConfirm: login silently");
                    loginSilently(ctx);
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "getOfflineSilentLoginAlertListener.onCancel: ");
                }
            };
            Log.i(TAG, "getOfflineSilentLoginAlertListener: new listener=" + offlineListener);
        }
        return offlineListener;
    }

    /**
     * Alert of session offline and login again or not.
     */
    public static void alertVpnLogin(
            Context context,
            String titleText, String msgText, String jsonMsg,
            String confirmText, String cancelText,
            OnAlertListener listener) {

        // Applies the static theme and click-sync settings, unlike the seven-argument showAlert,
        // which always uses the non-white theme.
        showAlert(context, titleText, msgText, jsonMsg, confirmText, cancelText, sThemeWhiteDimDialog,
                sClickEventSyncMode,
                listener);
    }

    /**
     * Default alerts for session offline: show dialogs with an instance of {@link OnAlertListener}.
     * <p>
     * The button confirmed will login silently.
     *
     * @see #setThemeWhiteDimDialog(boolean)
     * @see #setSilentLoginAlertListener(OnAlertListener)
     */
    public static void alertSessionOffline(Context context, String contentJs) {
        Log.w(TAG, "alertSessionOffline: contentJs=" + contentJs);
        // Starts from the resource message and a single close button. confirmText stays empty
        // unless a login callback exists.
        String msg = context.getString(R.string.sportal_user_session_offline_alert_msg);
        StringBuffer title = new StringBuffer();
        String titleText = "";
        String confirmText = "";
        String cancelText = SPTextUtil.getString(context, R.string.sportal_close, "关闭");
        // Without a login callback, this custom listener is used as it is, even when null. With a
        // callback it is replaced by getOfflineSilentLoginAlertListener, which returns the same
        // custom listener when one is set.
        OnAlertListener listener = SPAlertUiController.sSilentLoginAlertListener;

        // A custom title replaces the default empty title.
        if (sSilentLoginTitle != null) {
            if (!TextUtils.isEmpty("")) {
                title.append("title=").append("");
            }
            titleText = sSilentLoginTitle;
        }

        // A custom message replaces the resource message, and the resource text is written to the
        // detail buffer as "message=...".
        if (sSilentLoginMessage != null) {
            if (title.length() > 0) {
                title.append("\n");
            }
            title.append("message=").append(msg);
            msg = sSilentLoginMessage;
        }

        // With a login callback the dialog gets two buttons. The confirm text comes from
        // setSilentLoginConfirmText or the login-again resource, and the cancel text from
        // setSilentLoginCancelText or the cancel resource. Each resource is read through
        // SPTextUtil.getString with a literal as its third argument.
        if (isLoginCallbackAvailable()) {
            Log.w(TAG, "alertSessionOffline: Login callback is available");

            confirmText = getSilentLoginConfirmText();
            Log.w(TAG, "Custom silent login confirmText=" + confirmText);
            if (confirmText == null) {
                confirmText = SPTextUtil.getString(context, R.string.sportal_login_again, "重新登录");
            }

            cancelText = getSilentLoginCancelText();
            Log.w(TAG, "Custom silent login cancelText=" + cancelText);
            if (cancelText == null) {
                cancelText = SPTextUtil.getString(context, R.string.sportal_cancel, "取消");
            }

            listener = getOfflineSilentLoginAlertListener(context);
        } else {
            Log.w(TAG, "alertSessionOffline: Login callback is not available");
        }

        // Example: with only a custom message set, title holds "message=<resource text>" and
        // contentJs becomes "message=<resource text>\ncontentJs=<original>". With no overrides,
        // contentJs passes through unchanged.
        if (title.length() > 0) {
            contentJs = title.append("\ncontentJs=").append(contentJs).toString();
        }

        Log.w(TAG, "alertSessionOffline: confirmText=" + confirmText + "， cancelText=" + cancelText + ", listener=" +
                listener);
        alertVpnLogin(context, titleText, msg, contentJs, confirmText, cancelText, listener);
    }

    /**
     * Shows the dialog only when both the master VPN SDK switch and the session-offline switch are
     * on.
     */
    public static void attemptAlertSessionOffline(Context context, String contentJs) {
        if (isSessionOfflineAlertEnabled()) {
            alertSessionOffline(context, contentJs);
        }
    }

    /**
     * Only the offline case can lead to a dialog; online notifications are just logged.
     */
    public static void dispatchVpnUserSession(Context appContext, boolean isOnline,
                                              String contentJs) {
        if (!isOnline) {
            Log.w(TAG, "dispatchVpnUserSession: Not Online contentJs=" + contentJs);
            attemptAlertSessionOffline(appContext, contentJs);
        } else {
            Log.v(TAG, "dispatchVpnUserSession: Online contentJs=" + contentJs);
        }
    }

    private static OnAlertListener getVpnConnectAlertListener(final Context context) {
        // Same pattern as getOfflineSilentLoginAlertListener. A custom connect listener takes
        // priority; otherwise the default listener calls SPVPNClient.attemptConnect with the
        // captured context on confirm.
        OnAlertListener offlineListener = SPAlertUiController.sConnectAlertListener;
        if (offlineListener == null) {
            offlineListener = new OnAlertListener() {

                final Context ctx = context;

                @Override
                public void onConfirm() {
                    Log.i(TAG, "getVpnConnectAlertListener.onConfirm: attempt connect VPN");
                    SPVPNClient.attemptConnect(ctx);
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "getVpnConnectAlertListener.onCancel: ");
                }
            };
            Log.i(TAG, "getVpnConnectAlertListener: new listener=" + offlineListener);
        }
        return offlineListener;
    }

    /**
     * A default implementation of showing dialog on VPN connect, especially for an error occurred on connecting the
     * VPN.
     *
     * @see #setThemeWhiteDimDialog(boolean)
     * @see #setConnectAlertListener(OnAlertListener)
     */
    public static void alertVpnTunnelConnect(Context context, String titleText, String message, String detail) {
        // Catches every Throwable, so a failure while building or showing the dialog is only
        // logged and does not reach the tunnel-state dispatch that called this method.
        try {
            Log.i(TAG, "alertVpnTunnelConnect: title=" + titleText + ", message=" + message + ", detail=" + detail);

            StringBuffer title = new StringBuffer();
            String confirmText = "";
            String cancelText = SPTextUtil.getString(context, R.string.sportal_close, "关闭");
            // Stays null when there is no login callback, so the close-only dialog has no listener
            // attached.
            OnAlertListener listener = null;

            // Unlike alertSessionOffline, a custom title here records the incoming title in the
            // detail: titleText "T" becomes "title=T". The callers in this class pass "", so
            // nothing is recorded for them.
            if (sConnectAlertTitle != null) {
                if (!TextUtils.isEmpty(titleText)) {
                    title.append("title=").append(titleText);
                }
                titleText = sConnectAlertTitle;
            }

            if (sConnectAlertMessage != null) {
                if (title.length() > 0) {
                    title.append("\n");
                }
                title.append("message=").append(message);
                message = sConnectAlertMessage;
            }

            // Example: with both overrides set and inputs T, M and D, detail becomes
            // "title=T\nmessage=M\ndetail=D". With neither override set, detail passes through
            // unchanged.
            if (title.length() > 0) {
                detail = title.append("\ndetail=").append(detail).toString();
            }

            // The retry button and the default reconnect listener also depend on
            // isLoginCallbackAvailable.
            if (isLoginCallbackAvailable()) {
                confirmText = getConnectAlertConfirmText();
                if (confirmText == null) {
                    confirmText = SPTextUtil.getString(context, R.string.sportal_connect_again, "重新连接");
                }

                cancelText = getConnectAlertCancelText();
                if (cancelText == null) {
                    cancelText = SPTextUtil.getString(context, R.string.sportal_cancel, "取消");
                }

                listener = getVpnConnectAlertListener(context);
            } else {
                Log.w(TAG, "alertVpnTunnelConnect: Login callback is not available");
            }

            alertVpnConnect(context, titleText, message, detail, confirmText, cancelText, listener);
        } catch (Throwable e) {
            Log.e(TAG, "alertVpnTunnelConnect: failed", e);
        }
    }

    public static void alertVpnConnect(
            Context context,
            String titleText, String msgText, String jsonMsg,
            String confirmText, String cancelText,
            OnAlertListener listener) {
        // Uses the static white-theme flag, and takes the sync mode from isClickEventSyncMode
        // through the eight-argument showAlert.
        showAlert(context, titleText, msgText, jsonMsg, confirmText, cancelText, sThemeWhiteDimDialog, listener);
    }

    public static void alertVpnTunnelError(Context ctx, int errcode, String errmsg, String detail) {
        // The hex form is used only in the log line and in the detail text.
        final String errcodeHex = SPIntUtil.toHexString(errcode);
        Log.w(TAG, "alertVpnTunnelError: errcode=" + errcodeHex
                + ", errmsg=" + errmsg
                + ", detail=" + detail
        );

        // An errcode of 0 produces no dialog, even when the dispatched state is an error state.
        if (errcode == 0) {
            Log.w(TAG, "alertVpnTunnelError: Ignored for errcode is 0");
            return;
        }

        try {
            final String defaultMsg = ctx.getString(R.string.sportal_vpn_tunnel_state_error_msg);

            // Message choice: the resource text for a null or empty errmsg, the parsed message
            // when errmsg looks like a JSON object, and errmsg itself otherwise.
            String msg = defaultMsg;
            if (!TextUtils.isEmpty(errmsg)) {
                if (SPStringUtil.isJsonObjectStr(errmsg)) {
                    msg = SPErrorUtil.parseJsonErrorMsg(errmsg);
                } else {
                    msg = errmsg;
                }
            }

            // Wraps the incoming detail with the hex code and the raw errmsg, so the dialog detail
            // keeps the unparsed input even when msg was parsed.
            detail = "SPAlertUiController.alertVpnTunnelError: errcode=" + errcodeHex
                    + ", errmsg=" + errmsg
                    + ", detail=" + detail;
            // Passes an empty title, so a custom connect title adds no "title=" line to the
            // detail.
            alertVpnTunnelConnect(ctx, "", msg, detail);
        } catch (Throwable e) {
            Log.e(TAG, "alertVpnTunnelError: failed", e);
        }
    }

    /**
     * Uses the same message selection as alertVpnTunnelError, but has no zero-code check and does
     * not add the code to the detail, which is passed on as given.
     */
    public static void alertVpnTunnelStopped(Context ctx, int errcode, String errmsg, String detail) {
        try {
            Log.i(TAG, "alertVpnTunnelStopped: errcode=" + errcode + ", errmsg=" + errmsg + ", detail=" + detail);
            final String defaultMsg = ctx.getString(R.string.sportal_vpn_tunnel_state_stopped_msg);

            String msg = defaultMsg;
            if (!TextUtils.isEmpty(errmsg)) {
                if (SPStringUtil.isJsonObjectStr(errmsg)) {
                    msg = SPErrorUtil.parseJsonErrorMsg(errmsg);
                } else {
                    msg = errmsg;
                }
            }

            alertVpnTunnelConnect(ctx, "", msg, detail);
        } catch (Throwable e) {
            Log.e(TAG, "alertVpnTunnelStopped: Failed", e);
        }
    }

    public static void attemptAlertVpnTunnelError(Context context, int errcode, String errmsg, String detail) {
        if (isTunnelErrorAlertEnabled()) {
            alertVpnTunnelError(context, errcode, errmsg, detail);
        }
    }

    public static void attemptAlertVpnTunnelStopped(Context context, int errcode, String errmsg, String detail) {
        if (isTunnelStoppedAlertEnabled()) {
            alertVpnTunnelStopped(context, errcode, errmsg, detail);
        }
    }

    /**
     * @see #dispatchVpnTunnelState(Context, int, int, String, String)
     */
    public static void dispatchVpnTunnelState(int state, int errcode, String errmsg, String detail) {
        // Uses the application context from SPApplication, so a default listener built for this
        // alert captures that context rather than an Activity.
        dispatchVpnTunnelState(SPApplication.appContext(), state, errcode, errmsg, detail);
    }

    /**
     * Dispatch tunnel states notified by the VPN SDK: state 0 alerts as stopped, states 3 and 4 alert as errors,
     * states 1 and 2 are ignored.
     *
     * @param context App context
     */
    public static void dispatchVpnTunnelState(Context context, int state, int errcode, String errmsg, String detail) {
        Log.d(TAG, "dispatchVpnTunnelState: state=" + state);
        // Example: state 3 with errcode 0x10 shows an error dialog only when both the master
        // switch and the tunnel-error switch are on. The same state with errcode 0 shows nothing.
        // State 0 takes the stopped path, and an unknown state such as 7 is only logged.
        switch (state) {
            case 0:
                attemptAlertVpnTunnelStopped(context, errcode, errmsg, detail);
                break;

            case 1:
            case 2:
                break;

            case 3:
            case 4:
                attemptAlertVpnTunnelError(context, errcode, errmsg, detail);
                break;

            default:
                Log.w(TAG, "dispatchVpnTunnelState: Unknown state=" + state);
                break;
        }
    }

}
