/*
 * Changes the user's password through the VPN client on a worker thread and reports through a
 * Handler. The request object supplies the old and new passwords and the ticket. The client calls
 * back with a result id, which is stored on that same request object. That object is then posted
 * as the message payload. The message is sent only from the callback, so no reply arrives if the
 * callback never fires.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;

import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.garvira.PLog;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.sportal.sdk.SPVPNClient;

public class UpdatePasswordThread extends Thread {
	private static final String TAG = UpdatePasswordThread.class.getSimpleName();
	private Handler handler;
	private String ip;
	private int port;
	private UpdatePassword updatePassword;

	private int flag_success;
	private int flag_fail;

	public UpdatePasswordThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail,
			String msg_ip, int msg_port, UpdatePassword updatePassword) {
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;

		this.ip = msg_ip;
		this.port = msg_port;
		this.updatePassword = updatePassword;
	}

	@Override
	public void run() {
		// run only starts the change; it can finish before the callback runs, so the thread ending
		// does not mean a reply was sent.
		doChangePassword();
	}

	@SuppressWarnings("deprecation")
	private void doChangePassword() {
		// Declared final so the anonymous callback can fill in and send this same message later.
		final Message msg = handler.obtainMessage();

		msg.what = flag_fail;
		msg.obj = null;

		String oldPwd = updatePassword.getPassword_old();
		String newPwd = updatePassword.getPassword_new();

		@SuppressWarnings("rawtypes")
		SPMessageCallback changePwdCallback = new SPMessageCallback() {
			@Override
			public void onMessageCallback(int msgid, String msgtxt) {
				// This is the same request object, not a copy, so the caller's instance itself
				// gains the result id; 0 means success.
				UpdatePassword updatePasswordResult = updatePassword;
				updatePasswordResult.setResult(msgid);
				
				if(msgid == 0) {
					PLog.i(TAG + ".onMessageCallback: Successful msgid=" + msgid + ", msgtxt=" + msgtxt);
				} else {
					PLog.w(TAG + ".onMessageCallback: Failed msgid=" + msgid + ", msgtxt=" + msgtxt);
				}
				// 这里没有区分成功失败，结果在 updatePasswordResult 中
				msg.obj = updatePasswordResult;
				// The success code is sent for both outcomes, so receivers must read the result id
				// stored on the payload to tell them apart.
				msg.what = flag_success;
				handler.sendMessage(msg);
			}
		};
		
		String ticket = updatePassword.getStringTicket();

		// The callback is invoked by the client, possibly on another thread, so the handler
		// delivers the message to its own thread.
		SPVPNClient.changePassword(oldPwd, newPwd, ticket, changePwdCallback);

	}
}
