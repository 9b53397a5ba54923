/*
 * Sends the user's login choice through JsonLoginAction.msgSacLoginChoice on a background thread.
 * The handler gets flag_success with the result, or flag_fail with a null obj on an exception or a
 * missing context.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonLoginAction;
import com.welvobex.sslvpn.development.model.LoginChoice;
import com.garvira.PLog;

public class LoginChoiceThread extends Thread {
	private Handler handler;
	private int flag_success;
	private int flag_fail;
	private String ip;
	private int port;
	private LoginChoice choice;

	public LoginChoiceThread(Handler handler, int flag_success, int flag_fail,
			String ip, int port, LoginChoice choice) {
		this.handler = handler;
		this.flag_success = flag_success;
		this.flag_fail = flag_fail;
		this.ip = ip;
		this.port = port;
		this.choice = choice;
	}

	@Override
	public void run() {
		Context context = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		if (context != null) {
			try {
				msg.obj = new JsonLoginAction()
						.msgSacLoginChoice(context, choice);
				msg.what = flag_success;// 成功
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = flag_fail;
			}
		} else {
			PLog.e("LoginChoiceThread.run: context is null.");
		}
		// There is no interrupt check here, so the handler always gets exactly one message.
		handler.sendMessage(msg);
	}
}
