/*
 * Receives a request's return code, message and result data.
 */
package com.garvira.sportal.sdk;

public interface SPRequestCallback {
	public void onRequestResult(int retcode, String message, String retdata);
}
