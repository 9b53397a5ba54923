/*
 * Validates an SMS code on a worker thread and posts the validation state to a Handler. run
 * presets failure with a null payload and calls the validation action with the global context. A
 * normal return upgrades the message to success with the returned state. An interrupted thread
 * suppresses the message entirely.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonSmsValidationAction;
import com.welvobex.sslvpn.development.model.SmsValidation;
import com.garvira.PLog;

public class SmsValidationThread extends Thread{
	private Handler handler;
	private String ip;
	private int port;
	private SmsValidation smsValidation;
	
	private int flag_success;
	private int flag_fail;
	public SmsValidationThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail,
             String msg_ip, int msg_port, SmsValidation smsValidation)
	{
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;
		
		this.ip = msg_ip;
		this.port = msg_port;
		this.smsValidation = smsValidation;
	}

	@Override
	public void run() {
		
		Context cxt = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		// This default is what a null context or an exception delivers, since neither reaches the
		// success assignment.
		msg.what = flag_fail;
		msg.obj = null;
		
		if (cxt != null) {
			try {
				JsonSmsValidationAction smsValidationAction = new JsonSmsValidationAction();
				// The returned state is forwarded as-is; interpreting it is left to the handler,
				// which only learns success here from a normal return.
				Object smsValidationState = smsValidationAction.msgSacSmsValidation(cxt, smsValidation);
				msg.obj = smsValidationState;
				msg.what = flag_success;
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = flag_fail;
			}
		} 
		// Checked after the action finishes, so an interrupt cannot cut the request short, only
		// suppress its reply.
		if(this.isInterrupted()){
			PLog.d("user kill SmsValidationThread");
			return;
		}
		handler.sendMessage(msg);
	}

}
