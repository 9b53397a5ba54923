/*
 * Fetches the portal description from the gateway on a worker thread and reports it back as one
 * Handler message. run presets the message to the failure code with no payload. It switches to the
 * success code and the fetched object only when the fetch returns without throwing. The message is
 * dropped if the thread was interrupted by then.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonGetPortalAction;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.garvira.PLog;

public class PortalThread extends Thread {
	private Handler handler;
	private String ip;
	private int port;
	private int flag_success;
	private int flag_fail;
	
	/**
	 * Prefix for every log line; setTag affects only lines logged after the call, so it must be
	 * called before start to cover the whole run.
	 */
	private String tag = PortalThread.class.getSimpleName(); 
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public PortalThread(Handler msg_handler, int msg_flag_success, int msg_flag_fail, String msg_ip, int msg_port) {
		this.handler = msg_handler;
		this.flag_success = msg_flag_success;
		this.flag_fail = msg_flag_fail;
		this.ip = msg_ip;
		this.port = msg_port;
	}
	
	
	@Override
	public void run() {
		PLog.d(tag+".run: "+"sslvpnlog PortalThread is run!");
		Context cxt = GlobalApp.getContext();
		// Preset to failure with no payload, so a null context or a thrown exception still
		// delivers a failure.
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		
		if (cxt != null) {
			try {
				PLog.d(tag+".run: "+"getPortalAction.msg_sac_get_portal...");
				
				JsonGetPortalAction getPortalAction = new JsonGetPortalAction();
				// Runs on this worker thread; a null portal returned here still counts as success,
				// because only an exception selects the failure code.
				GetPortal portal = getPortalAction.msg_sac_get_portal(cxt, ip, port);
				
				msg.obj = portal;
				msg.what = flag_success;
				PLog.d(tag+".run: "+"flag_success="+flag_success+", portal="+portal);
			} catch (Exception e) {
				PLog.e(tag+".run failed: "+e, e);
				e.printStackTrace();
				msg.what = flag_fail;
			}
		} else {
			PLog.w(tag+".run: "+"context is null.");
			msg.what = flag_fail;
		}
		// The interrupt flag is read only once the fetch is done; an interrupted run sends
		// nothing, so the handler gets no reply at all.
		if (this.isInterrupted()) {
			PLog.d(tag+".run: "+"sslvpnlog user kill PortalThread!");
			return;
		}
		
		handler.sendMessage(msg);
		PLog.d(tag+".run: "+"sslvpnlog PortalThread is over!, message="+msg);
	}
}
