package com.garvira.sportal.sdk;

import android.content.Context;

import com.garvira.sportal.sdk.app.OnAlertListener;
import com.garvira.sportal.sdk.app.SPAlertUiController;

/**
 * Static facade over SPAlertUiController. It keeps no state of its own, so each setting applies to
 * the whole process.
 */
public class SPAlertSDK {
	/**
	 * 管理端离线提示开关
	 * @param enabled
	 */
	public static void setSessionOfflineAlertEnabled(boolean enabled) {
		SPAlertUiController.setSessionOfflineAlertEnabled(enabled);
	}
	
	/**
	 * VPN启动错误提示开关
	 * @param enabled
	 */
	public static void setTunnelErrorAlertEnabled(boolean enabled) {
		SPAlertUiController.setTunnelErrorAlertEnabled(enabled);
	}

	/**
	 * VPN被关闭的提示开关
	 * @param enabled
	 */
	public static void setTunnelStoppedAlertEnabled(boolean enabled) {
		SPAlertUiController.setTunnelStoppedAlertEnabled(enabled);
	}
	
	/**
	 * VPN SDK提示开关
	 * @param enabled
	 */
	public static void setVpnSdkAlertEnabled(boolean enabled) {
		SPAlertUiController.setVpnSdkAlertEnabled(enabled);
	}

	/**
	 * 弹框主题样式为白色
	 * @param enabled
	 */
	public static void setThemeWhiteDimDialog(boolean enabled) {
		SPAlertUiController.setThemeWhiteDimDialog(enabled);
	}

	/**
	 * Text for the silent-login prompt. This and the three setters below only store strings for
	 * SPAlertUiController to use when the prompt is shown.
	 */
	public static void setSilentLoginMessage(String message) {
		SPAlertUiController.setSilentLoginMessage(message);
	}

	public static void setSilentLoginTitle(String title) {
		SPAlertUiController.setSilentLoginTitle(title);
	}

	public static void setSilentLoginConfirmText(String confirm) {
		SPAlertUiController.setSilentLoginConfirmText(confirm);
	}

	public static void setSilentLoginCancelText(String cancel) {
		SPAlertUiController.setSilentLoginCancelText(cancel);
	}

	/**
	 * Text for the tunnel-connect prompt, paired with the three setters that follow.
	 */
	public static void setConnectAlertMessage(String message) {
		SPAlertUiController.setConnectAlertMessage(message);
	}

	public static void setConnectAlertTitle(String title) {
		SPAlertUiController.setConnectAlertTitle(title);
	}

	public static void setConnectAlertConfirmText(String confirm) {
		SPAlertUiController.setConnectAlertConfirmText(confirm);
	}

	public static void setConnectAlertCancelText(String cancel) {
		SPAlertUiController.setConnectAlertCancelText(cancel);
	}

	/**
	 * Receives the button events of the silent-login prompt. setConnectAlertListener does the same
	 * for the connect prompt.
	 */
	public static void setSilentLoginAlertListener(OnAlertListener listener) {
		SPAlertUiController.setSilentLoginAlertListener(listener);
	}

	public static void setConnectAlertListener(OnAlertListener listener) {
		SPAlertUiController.setConnectAlertListener(listener);
	}

	/**
	 * 是否同步模式处理提示框的事件
	 * @param enabled
	 */
	public static void setClickEventSyncMode(boolean enabled) {
		SPAlertUiController.setClickEventSyncMode(enabled);
	}

	/**
	 * 弹框接口，方便app只需要使用SDK，就可以弹出一些通用的提示框
	 * @param context
	 * @param message
	 * @param title
	 * @param positivelyText
	 * @param nagativitiveText
	 * @param dismissReason
	 * @param listener
	 */
	public static void showAlert(Context context, String message, String title,
								 String positivelyText, String nagativitiveText, String dismissReason, OnAlertListener listener) {
		// The arguments are passed through unchanged. The spelling of the button parameters is
		// kept as it stands.
		SPAlertUiController.showAlert(context, message, title, positivelyText, nagativitiveText, dismissReason, listener);
	}
	
	/**
	 * 处理VPN（NC）隧道状态变更
	 * @param context (can be null)
	 * @param tunnelCode
	 * @param errcode
	 * @param vpnhost
	 * @param text
	 */
	public static void dispatchVpnTunnelState(Context context, int tunnelCode, int errcode, String vpnhost, String text) {
		// tunnelCode, errcode and vpnhost go to the controller as given. No check or mapping is
		// done here.
		SPAlertUiController.dispatchVpnTunnelState(context, tunnelCode, errcode, vpnhost, text);
	}
	
	/**
	 * 处理用户登录状态变更
	 * @param context (can be null)
	 * @param offline
	 * @param text （content or session_id）
	 */
	public static void dispatchVpnUserSession(Context context, boolean offline, String text) {
		SPAlertUiController.dispatchVpnUserSession(context, offline, text);
	}

	/**
	 * 
	 * @param context (can be null)
	 * @param title
	 */
	public static void alertSessionOffline(Context context, String title) {
		SPAlertUiController.alertSessionOffline(context, title);
	}
	
	/**
	 * 
	 * @param context (can be null)
	 * @param title
	 */
	public static void attemptAlertSessionOffline(Context context, String title) {
		// Separate entry point from alertSessionOffline, with the same arguments. Which one
		// applies is decided by SPAlertUiController.
		SPAlertUiController.attemptAlertSessionOffline(context, title);
	}
	
	/**
	 * 
	 * @param context (can be null)
	 * @param vpnhost
	 * @param message
	 * @param reason
	 */
	public static void alertVpnTunnelConnect(Context context, String vpnhost, String message, String reason) {
		SPAlertUiController.alertVpnTunnelConnect(context, vpnhost, message, reason);
	}
	
	/**
	 * 
	 * @param context (can be null)
	 * @param errcode
	 * @param title
	 * @param message
	 */
	public static void alertVpnTunnelError(Context context, int errcode, String title, String message) {
		SPAlertUiController.alertVpnTunnelError(context, errcode, title, message);
	}
	
	/**
	 * 
	 * @param context (can be null)
	 * @param code
	 * @param vpnhost
	 * @param message
	 */
	public static void attemptAlertVpnTunnelError(Context context, int code, String vpnhost, String message) {
		// Counterpart of alertVpnTunnelError, taking vpnhost in place of a title.
		SPAlertUiController.attemptAlertVpnTunnelError(context, code, vpnhost, message);
	}
}
