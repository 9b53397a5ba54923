/*
 * Fetches portal data from the gateway on a background thread through JsonGetPortalAction. It
 * reports flag_success only when a non-null result comes back, and flag_fail on null, an exception
 * or a missing context.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonGetPortalAction;
import com.garvira.PLog;

public class GetNetworkThread extends Thread {
	private Handler handler;
	private int flag_success;
	private int flag_fail;
	private String ip;
	private int port;

	public GetNetworkThread(Handler handler, int flag_success, int flag_fail,
			String ip, int port) {
		this.handler = handler;
		this.flag_success = flag_success;
		this.flag_fail = flag_fail;
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void run() {
		PLog.d("GetNetworkThread is run!");

		Context context = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;

		if (context != null) {
			try {
				msg.obj = new JsonGetPortalAction().msg_sac_get_portal(context, ip, port);
				// Unlike the login threads, a call that returns without throwing still counts as
				// failure when its result is null.
				if (null != msg.obj) {
					msg.what = flag_success;// 成功
				} else {
					msg.what = flag_fail;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = flag_fail;
			}
		} else {
			PLog.w("run: context is null.");
			msg.what = flag_fail;
		}

		// An interrupt seen after the fetch drops the reply, so the handler gets no message.
		if (this.isInterrupted()) {
			PLog.d("user kill GetNetworkThread!");
			return;
		}

		handler.sendMessage(msg);

		PLog.d("GetNetworkThread is over!");
	}
}
