/*
 * Sends a logout request through JsonLogoutAction.msgSacLogout on a background thread and posts
 * flag_success with its result. It posts flag_fail with a null obj on an exception or a missing
 * context.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonLogoutAction;
import com.welvobex.sslvpn.development.model.LogoutReqRsp;

public class LogoutThread extends Thread{

	private Handler handler;
	private int flag_success;
	private int flag_fail;
	private String ip;
	private int port;
	private LogoutReqRsp reqRsp;
	
	public LogoutThread(Handler handler, int flag_success, int flag_fail,
			String ip, int port, LogoutReqRsp reqRsp) {
		super();
		this.handler = handler;
		this.flag_success = flag_success;
		this.flag_fail = flag_fail;
		this.ip = ip;
		this.port = port;
		this.reqRsp = reqRsp;
	}

	@Override
	public void run() {
		Context context = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		if (context != null) {
			try {
				msg.obj = new JsonLogoutAction().msgSacLogout(context, reqRsp);
				msg.what = flag_success;//成功			
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = flag_fail;
			}
		}
		// There is no interrupt check, so one message is always delivered.
		handler.sendMessage(msg);
	}	
}
