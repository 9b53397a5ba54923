/*
 * Performs a login on a background thread through JsonLoginAction.msg_sac_login and posts the
 * LoginResponse to the handler as flag_success. It posts flag_fail with a null obj when the
 * context is missing or the call throws.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.LoginActivity;
import com.welvobex.sslvpn.development.action.JsonLoginAction;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.garvira.PLog;

public class LoginThread extends Thread{

	private Handler handler;
	private int flag_success;
	private int flag_fail;
	private String ip;
	private int port;
	private LoginRequest request;
	
	public LoginThread(Handler handler, int flag_success, int flag_fail,
			String ip, int port, LoginRequest request) {
		super();
		
		this.handler = handler;
		this.flag_success = flag_success;
		this.flag_fail = flag_fail;
		this.ip = ip;
		this.port = port;
		this.request = request;
	}

	@Override
	public void run() {
		Context context = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		if (context != null) {
			try {
				LoginResponse response = new JsonLoginAction().msg_sac_login(
						context, request, ip, port);
				// A response without a login time clears LoginActivity.hide before the result is
				// posted. A null response throws here and is reported as flag_fail.
				if (response.getLogin_time() == null) {
					LoginActivity.hide = false;
				}
				msg.obj = response;
				msg.what = flag_success;//成功			
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = flag_fail;
			}
		} else {
			PLog.e("run: context is null");
		}
		
		
		// Checked only after the login completes; interrupting the thread just suppresses the
		// message.
		if (this.isInterrupted()) {
			PLog.d("user kill LoginThread");
			return;
		}
		handler.sendMessage(msg);
	}
}
