/*
 * Runs one SMS step, either sending the code or validating it, using the login ticket held in the
 * user data. The result code travels in arg1 rather than obj. The message is posted on every path,
 * including a null context or an exception.
 */
package com.welvobex.sslvpn.development.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.action.SmsAuzAction;
import com.welvobex.sslvpn.development.tool.UserData;

public class SmsAuzThread extends Thread {
	private Handler mHandler ;
	private int mFlag_success ;
	private int mFlag_fail ;
	private UserData mUserData ;
	
	public SmsAuzThread(Handler handler, int flag_success, int flag_fail, UserData mUserData){
		this.mHandler = handler ;
		this.mFlag_success = flag_success ;
		this.mFlag_fail = flag_fail ;
		this.mUserData = mUserData ;
	}
	
	@Override
	public void run() {
		Context mContext = GlobalApp.getContext();
		Message mMessage = mHandler.obtainMessage();
		// Failure is the default; obj is never set here.
		mMessage.what = mFlag_fail;
		if (mContext != null) {
			try {
				// the success flag tells whether to send the SMS or to validate it
				if(mFlag_success == 531) {
					mMessage.arg1 = SmsAuzAction
							.sendSmsAuzMsg(mContext, mUserData.getLoginResponse().getStringTicket());
				} else {
					mMessage.arg1 = SmsAuzAction
							.getSmsAuzValidation(mContext, mUserData.getLoginResponse().getStringTicket());
				}
	
				// Only a returned 0 switches to success. For example, a return of 2 sends the
				// failure code with arg1 = 2.
				if (mMessage.arg1 == 0) {
					mMessage.what = mFlag_success;
				}
	
			} catch (Exception e) {
				// A throw, including a missing login response, skips both assignments, leaving the
				// failure code and arg1 at whatever obtainMessage gave.
				e.printStackTrace();
			}
		}
		mHandler.sendMessage(mMessage);

	}

}
