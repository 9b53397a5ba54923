/*
 * Performs a single-login exchange with a ticket on a worker thread and posts the result to a
 * Handler. The action returns a map whose first key is the result code and whose value is the
 * server text. Code 0 becomes the success message; any other code becomes failure but still
 * carries the text. Interrupted runs send nothing.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.SingleLoginAction;
import com.garvira.PLog;

import java.util.HashMap;
import java.util.Iterator;

public class SingleLoginThread extends Thread {
	private Handler handler;
	private String ip;
	private int port;
	private String ticket;
	private int flag_success;
	private int flag_fail;

	public SingleLoginThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail,
			String msg_ip, int msg_port, String tikey) {
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;

		this.ip = msg_ip;
		this.port = msg_port;
		this.ticket = tikey;
	}

	@Override
	public void run() {

		Context cxt = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		HashMap<Integer, String> result;

		if (cxt != null) {
			try {
				// Unchecked cast; a null or empty map throws here or at next(), which lands in the
				// catch and reports failure with no payload.
				result = (HashMap<Integer, String>) SingleLoginAction
						.sendSingleLoginMsg(cxt, ticket);

				// the single map key is the result code, its value the server text
				Iterator<Integer> iter1 = result.keySet().iterator();
				// Only the first key the iterator yields is read; with several keys, HashMap
				// iteration order decides which one.
				int key = (Integer) iter1.next();
				// For example, {0:"ok"} sends the success code with "ok", while {3:"locked"} sends
				// the failure code yet still with "locked" as payload.
				msg.what = (key == 0) ? flag_success : flag_fail;
				msg.obj = result.get(key);
				PLog.d("socket single login :" + result.get(key));
			} catch (Exception e) {
				PLog.d("socket single login error:" + e.toString());
				msg.what = flag_fail;
				msg.obj = null;
			}
		}
		// Checked after the exchange; if interrupted, the prepared message is never sent.
		if (this.isInterrupted()) {
			PLog.d("user kill SubAuthThread");
			return;
		}
		handler.sendMessage(msg);

	}

}
