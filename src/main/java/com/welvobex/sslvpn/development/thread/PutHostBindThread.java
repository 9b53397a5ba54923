/*
 * Submits a host-binding request from a worker thread and posts the outcome to a Handler. run
 * presets the message to failure and calls the binding action with the global context. The
 * action's returned state becomes the payload with the success code. Any exception leaves failure
 * and a null payload.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonPutHostBindAction;
import com.welvobex.sslvpn.development.model.PutHostBind;

public class PutHostBindThread extends Thread
{
	private Handler handler;
	private String ip;
	private int port;
	private PutHostBind putHostBind;

	private int flag_success;
	private int flag_fail;
	public PutHostBindThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail,
	                String msg_ip, int msg_port, PutHostBind host_bind)
	{
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;

		this.ip = msg_ip;
		this.port = msg_port;
		this.putHostBind = host_bind;
	}

	@Override
	public void run()
	{

		Context cxt = GlobalApp.getContext();
		Message msg = handler.obtainMessage();
		// The failure preset also covers a null context, where the action is never called.
		msg.what = flag_fail;
		msg.obj = null;

		if (cxt != null)
		{
			try
			{
				JsonPutHostBindAction putHostBindAction = new JsonPutHostBindAction();
				// Whatever the action returns, null included, is forwarded as the success payload;
				// only a thrown exception reports failure.
				Object host_bind_state = putHostBindAction.msgSacPutHostbind(cxt, putHostBind);
				msg.obj = host_bind_state;
				msg.what = flag_success;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				msg.what = flag_fail;
			}
		}

		// Sent on every path, with no interrupt check, so a reply always reaches the handler.
		handler.sendMessage(msg);

	}

}
