package com.garvira.sportal.sdk;

import android.content.Context;

import com.garvira.sportal.gateway.GatewayDispatcher;

import java.net.Socket;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Static facade over GatewayDispatcher. Every method returns whatever the dispatcher returns,
 * unchanged.
 */
public class SPGatewaySDK {
	/**
	 * 初始化
	 *
	 * @param context
	 * @param mhost       Portal 域名
	 * @param mport       Portal 端口
	 */
	public static void init(Context context, String mhost, int mport) {
		GatewayDispatcher.init(context, mhost, mport);
	}

	/**
	 * Portal 获取全局参数
	 *
	 * @param context
	 * @param hostname
	 * @param port
	 * @return JSONObject which returns by server's json response
	 */
	public static JSONObject getPortalData(Context context, String hostname, int port) {
		return GatewayDispatcher.getPortalData(context, hostname, port);
	}

	/**
	 * 使用原生方式登录
	 *
	 * @param context
	 * @param userdata
	 * @return JSONObject which returns by server's json response
	 */
	public static JSONObject doVpnAuth(Context context, Properties userdata) {
		return GatewayDispatcher.doVpnAuth(context, userdata);
	}

	public static JSONObject subAuth(Context context, Properties userdata) {
		// Same as the three-argument form with a null socket.
		return subAuth(context, userdata, null);
	}
	/**
	 * The socket is handed to GatewayDispatcher as is and may be null.
	 */
	public static JSONObject subAuth(Context context, Properties userdata, Socket socket) {
		return GatewayDispatcher.subAuth(context, userdata, socket);
	}

	/**
	 * 重复登入
	 * @param ticket
	 * @param signal
	 */
	public static JSONObject loginRepeat(String ticket, int signal) {
		return GatewayDispatcher.loginRepeat(ticket, signal);
	}

	/**
	 * 请求短信验证码
	 *
	 * @param context
	 * @param userdata
	 * @return JSONObject which returns by server's json response
	 */
	public static JSONObject sendVerifyCode(Context context, Properties userdata) {
		return GatewayDispatcher.sendVerifyCode(context, userdata);
	}

	/**
	 * 校验用户的验证码
	 *
	 * @param context
	 * @param userdata
	 */
	public static JSONObject verifySentCode(Context context, Properties userdata) {
		return GatewayDispatcher.verifySentCode(context, userdata);
	}

	/**
	 * 获取用户信息.
	 *
	 * @param context
	 */
	public static JSONObject getUserData(Context context) {
		return GatewayDispatcher.getUserData(context);
	}

	/**
	 * 退出
	 *
	 * @param context
	 * @param logparas
	 */
	public static JSONObject logout(Context context, Properties logparas) {
		return GatewayDispatcher.logout(context, logparas);
	}

	/**
	 * Common API for request cloud service
	 * @param resource
	 * @param method
	 * @param args
	 * @return JSONObject which returns by server's json response
	 */
	public static JSONObject relayRequest(int resource, int method, JSONObject args) {
		// This overload takes an explicit method. The two-argument overload below leaves the
		// choice of method to GatewayDispatcher.
		return GatewayDispatcher.relayRequest(resource, method, args);
	}

	/**
	 * Common API for request cloud service
	 * @param resource
	 * @param args
	 * @return JSONObject which returns by server's json response
	 */
	public static JSONObject relayRequest(int resource, JSONObject args) {
		return GatewayDispatcher.relayRequest(resource, args);
	}

	/**
	 * Common API for request cloud service
	 *
	 * @param resource
	 * @param path
	 * @return JSONObject which returns by server's json response
	 */
	public static JSONObject relayCommon(int resource, String path) {
		// Takes a path string instead of JSON arguments.
		return GatewayDispatcher.relayCommon(resource, path);
	}
}
