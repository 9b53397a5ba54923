/*
 * Sends a secondary-authentication request on a background thread through
 * JsonSubAuthAction.msgSacSubAuth, passing the stored socket. It posts flag_success with the
 * result, or flag_fail with a null obj when the context is missing or the call throws.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.JsonSubAuthAction;
import com.welvobex.sslvpn.development.model.SubAuth;
import com.garvira.PLog;

import java.net.Socket;

public class CertificateSubLoginThread extends Thread {
	
	private Handler handler;
	private int flag_success;
	private int flag_fail;
	private Socket socket;
	private SubAuth subAuth;
	String ip;
	int port;
	public CertificateSubLoginThread(Handler handler, int flag_success,
			int flag_fail, Socket socket,SubAuth mSubAuth,String ip2,int port2) {
		super();
		this.handler = handler;
		this.flag_success = flag_success;
		this.flag_fail = flag_fail;
		this.socket = socket;
		this.subAuth = mSubAuth;
		ip=ip2;
		port=port2;
	}

	public void run() {		
		// The message starts as a failure, so a null context silently reports flag_fail.
		Message msg = handler.obtainMessage();
		msg.what = flag_fail;
		msg.obj = null;
		Context context = GlobalApp.getContext();
		if(context != null){
			try {
				msg.obj = new JsonSubAuthAction().msgSacSubAuth(context, subAuth, socket);
				msg.what = flag_success;//成功
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = flag_fail;
			}
		}
		
		// Checked only after the request finishes; an interrupted thread sends no message at all.
		if(this.isInterrupted()){
			PLog.d("sslvpnlog ertificateLoginThread");
			return;
		}
		handler.sendMessage(msg);
	}
	
}
