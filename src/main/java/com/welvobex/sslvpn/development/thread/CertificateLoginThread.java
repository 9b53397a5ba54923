/*
 * Runs a login on a background thread and reports the outcome to the handler. The message carries
 * flag_success with the result of JsonLoginAction.msg_sac_login, or flag_fail with a null obj when
 * the app context is missing or the call throws.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonLoginAction;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.garvira.PLog;

import java.net.Socket;

public class CertificateLoginThread extends Thread {

	private Handler handler;
	private int flag_success;
	private int flag_fail;
	private Socket socket;
	private LoginRequest loginRequest;
	String ip;
	int port;

	public CertificateLoginThread(Handler handler, int flag_success,
			int flag_fail, Socket socket, LoginRequest mLoginRequest,
			String ip2, int port2) {
		super();
		this.handler = handler;
		this.flag_success = flag_success;
		this.flag_fail = flag_fail;
		this.socket = socket;
		this.loginRequest = mLoginRequest;
		ip = ip2;
		port = port2;
	}

	public void run() {
		// Starting from the fail code means every path that does not reach the success assignment
		// reports failure.
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		Context context = GlobalApp.getContext();
		if (context != null) {
			try {

				msg.obj = new JsonLoginAction().msg_sac_login(context,
						loginRequest, ip, port);
				msg.what = flag_success;// 成功

			} catch (Exception e) {
				PLog.e("get exception " + e.toString());
				msg.what = flag_fail;
			}
		} else {
			PLog.e("run: context is null");
		}
		// The interrupt is only checked after the login call returns, so interrupting suppresses
		// the reply but does not shorten the call.
		if (this.isInterrupted()) {
			PLog.d("sslvpnlog user kill CertificateLoginThread");
			return;
		}
		handler.sendMessage(msg);

	}
}
