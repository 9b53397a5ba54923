/*
 * Answers a heartbeat by setting the HeartBeat's result to SPLibBridge.getWhoami() and returning
 * that same object; the socket argument is never read.
 */
package com.welvobex.sslvpn.development.action;

import com.welvobex.sslvpn.development.model.HeartBeat;
import com.garvira.sportal.jni.SPLibBridge;

import java.net.Socket;
import java.net.SocketException;

public class JsonHeartBeatAction {
	public JsonHeartBeatAction() {
	}

	public HeartBeat msgSacHeartBeat(Socket socket, HeartBeat heartbeat)
			throws SocketException, Exception {
		heartbeat.setResult(SPLibBridge.getWhoami());
		return heartbeat;
	}

}
