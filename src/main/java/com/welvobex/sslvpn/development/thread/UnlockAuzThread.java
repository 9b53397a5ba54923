/*
 * Sends an unlock request on a worker thread and posts only a success or failure code to a
 * Handler. The result is decided by the integer the action returns. The payload stays null on
 * every path. Interrupted runs post nothing.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.UnlockAuzAction;
import com.garvira.PLog;

public class UnlockAuzThread extends Thread {
	private Handler handler;
	private int flag_success;
	private int flag_fail;
	private String ip;
	private int port;
	private String user;
	private int type ;
	private String code;
	private String ticket;

	public UnlockAuzThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail,
			String msg_ip, int msg_port, String ticket,String server_type,int type,String captcha) {
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;

		this.ip = msg_ip;
		this.port = msg_port;
		this.code = captcha;
		this.type = type;
		// The server_type argument is kept in the user field and later passed to the action in the
		// user position.
		this.user = server_type;
		this.ticket = ticket;
	}

	@Override
	public void run() {

		Context cxt = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;

		if (cxt != null) {
			try {
				// Return 0 gives success; any other value, such as 1, gives failure. The numeric
				// code itself is not forwarded.
				int ret = UnlockAuzAction.sendUnlockAuzMsg(cxt,ticket,user,type,code);
				msg.what = (ret == 0)? flag_success : flag_fail;
			} catch (Exception e) {
				PLog.d("socket unlockAuth error:" + e.toString());
				msg.what = flag_fail;
				msg.obj = null;
			}
		}
		// Checked after the request, so a reply is suppressed but the request still went out.
		if (this.isInterrupted()) {
			PLog.d("user kill SubAuthThread");
			return;
		}
		handler.sendMessage(msg);

	}

}
