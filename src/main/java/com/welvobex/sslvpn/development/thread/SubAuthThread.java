/*
 * Performs a sub-authentication request on a worker thread and posts its state to a Handler. run
 * presets failure with no payload and calls the action with the global context. A normal return
 * becomes success carrying the returned object. An interrupt observed afterwards means no message
 * is sent.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonSubAuthAction;
import com.welvobex.sslvpn.development.model.SubAuth;
import com.garvira.PLog;

public class SubAuthThread extends Thread{
	private Handler handler;
	private String ip;
	private int port;
	private SubAuth subAuth;
	
	private int flag_success;
	private int flag_fail;
	public SubAuthThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail,
             String msg_ip, int msg_port, SubAuth subAuth)
	{
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;
		
		this.ip = msg_ip;
		this.port = msg_port;
		this.subAuth = subAuth;
	}

	@Override
	public void run() {
		
		Context cxt = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		// Covers the null-context path, which never enters the try block.
		msg.what = flag_fail;
		msg.obj = null;
		
		if (cxt != null) {
			try {
				JsonSubAuthAction subAuthAction = new JsonSubAuthAction();
				// Any returned object, null included, is forwarded with the success code; only
				// exceptions map to failure.
				Object subSubAuthState = subAuthAction.msgSacSubAuth(cxt, subAuth);
				msg.obj = subSubAuthState;
				msg.what = flag_success;
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = flag_fail;
				msg.obj = null;
			}
		} 
		// An interrupted run returns before sending, so callers that interrupt must not wait for a
		// reply.
		if(this.isInterrupted()){
			PLog.d("user kill SubAuthThread");
			return;
		}
		handler.sendMessage(msg);
	}

}
