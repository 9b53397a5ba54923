/*
 * Fetches the current user data on a worker thread and posts it to a Handler. run presets failure
 * with no payload and calls the static user-data action with the global context. A normal return
 * upgrades the message to success carrying the result. The request object is stored but not passed
 * to the action.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonUserDataAction;
import com.welvobex.sslvpn.development.model.UserDataRequest;
import com.garvira.PLog;

public class UserDataThread extends Thread {
	private Handler handler;
	private String ip;
	private int port;
	private UserDataRequest request;

	private int flag_success;
	private int flag_fail;
	public UserDataThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail,
	                String msg_ip, int msg_port, UserDataRequest request)
	{
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;

		this.ip = msg_ip;
		this.port = msg_port;
		this.request = request;
	}

	@Override
	public void run() {
		
		Context cxt = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		
		if (cxt != null) {
			try {
				// Any returned value, null included, is sent as success; only an exception
				// switches the outcome to failure.
				Object userData = JsonUserDataAction
						.msg_sac_get_userdata(cxt);
				msg.obj = userData;
				msg.what = flag_success;
			} catch (Exception e) {
				PLog.e("run: send getuserdata fail! " + e.toString());
				msg.what = flag_fail;
			}
		} else {
			// Only logged here; the preset failure code with a null payload is what gets sent.
			PLog.w("run: context is nul");
		}
		
		// Always sent, with no interrupt check, so every run produces exactly one reply.
		handler.sendMessage(msg);
	}

}
