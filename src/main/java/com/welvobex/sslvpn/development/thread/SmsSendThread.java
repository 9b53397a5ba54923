/*
 * Sends an SMS request from a worker thread and posts the action's returned state to a Handler.
 * run starts from failure with no payload and upgrades to success only when the action call
 * returns normally. A null context skips the call entirely and is reported as failure.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonSmsSendAction;
import com.welvobex.sslvpn.development.model.SmsSend;

public class SmsSendThread extends Thread{
	private Handler handler;
	private String ip;
	private int port;
	private SmsSend smsSend;
	
	private int flag_success;
	private int flag_fail;
	public SmsSendThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail,
             String msg_ip, int msg_port, SmsSend smsSend)
	{
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;
		
		this.ip = msg_ip;
		this.port = msg_port;
		this.smsSend = smsSend;
	}

	@Override
	public void run() {
		
		Context cxt = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		
		if (cxt != null) {
			try {
				JsonSmsSendAction smsSendAction = new JsonSmsSendAction();
				// Any returned value, null included, is treated as success; the payload carries
				// whatever state the action produced.
				Object sendState = smsSendAction.msgSacSmsSend(cxt, smsSend);
				msg.obj = sendState;
				msg.what = flag_success;
			} catch (Exception e) {
				// obj stays null on this path.
				e.printStackTrace();
				msg.what = flag_fail; // a send error is reported as failure
			}
		} 
		
		// Posted unconditionally with no interrupt check, so the caller always receives exactly
		// one message per run.
		handler.sendMessage(msg);
	}

}
