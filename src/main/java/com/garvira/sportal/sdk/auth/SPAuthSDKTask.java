/*
 * Drives a VPN login through SPAuthModel and reports each outcome to an OnVPNLoginCallback on the
 * main thread. vpnAuth stores the login Properties and starts the model connecting. The model then
 * calls onAuthModelStageChanged: at the connected stage it builds credentials from those
 * Properties and authenticates, at the first-step stage it prompts the client or sends an SMS or
 * email code, and at stage 10 it reports success. vpnVerifyCode continues multi-step logins, using
 * mState to tell a code send from a code submission. Errors from the gateway and the model go
 * through fireErrorMessage.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.PwdUtils;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;

import java.util.Properties;

public class SPAuthSDKTask implements GatewayBroker.BrokerCallback, SPAuthModel.OnAuthModelCallback {
	/**
	 * These match the SPAuthStages values. mState holds one of them, sometimes set as a literal,
	 * or 0 before a login starts.
	 */
	private static final int STATE_AUTHEN_ONE = 2;
	private static final int STATE_CONNECTED = 1;
	private static final int STATE_ERROR = 10;
	private static final int STATE_FINISHED = 4;
	private static final int STATE_SENT_CODE = 3;

	private int mState;
	private Context mContext;
	
	private SPAuthModel mModel;
	private GatewayBroker mPendingTask;
	private SPVPNClient.OnVPNLoginCallback mCallback;
	
	private Properties mParams;

	public SPAuthSDKTask(Context cxt, SPVPNClient.OnVPNLoginCallback callback) {
		// Only the application context is kept. A null context is passed on to SPAuthModel
		// unchanged.
		mContext = cxt != null ? cxt.getApplicationContext() : null;
		setCallback(callback);
		mPendingTask = null;
		mModel = new SPAuthModel(mContext, this, false);
		mState = 0; // 未开始
	}

	public void setCallback(SPVPNClient.OnVPNLoginCallback callback) {
		// A null callback is ignored and the previous one stays, so the callback can be replaced
		// but never cleared here.
		if (callback != null) {
			mCallback = callback;
		}
	}

	@Override public void onGatewayBrokerRsp(GatewayRsp rsp) {
		// Clearing the pending request first stops isPending from counting it. Only a non-zero
		// errcode reaches the client; success stays silent here.
		mPendingTask = null;
		
		if (rsp.errcode != 0) {			
			fireErrorMessage(rsp.errcode, rsp.errmsg);
		}
	}

	public boolean isPending() {
		return mPendingTask != null || mModel.hasPendingTask();
	}

	public void abort() {
		if (mPendingTask != null) {
			mPendingTask.abort();
			mPendingTask = null;
		}
		mModel.vpnAbort();
	}

	public void vpnAuth(String host, int port, Properties params) {
		mState = 0;
		mParams = params;
		mModel.vpnConnect(host, port);
	}

	public void vpnVerifyCode(String account, String receiver, String verifyCode) {
		String name = SPStringUtil.opt(account);
		String target = SPStringUtil.opt(receiver);
		String code = SPStringUtil.opt(verifyCode);
		
		// For sub_type 16 the code is submitted at once as the one-time password, whatever mState
		// is. The model's username is used when no account is given.
		if (mModel.currentAuthServer().sub_type==16) {
			if(name.length()<=0){ // 未传入用户名时使用当前用户名
				name = mModel.getUsername();
			}
	    	mModel.vpnAuth(name, "", code, null, null);
		} 
		else if (target.length() > 0 && mState == STATE_AUTHEN_ONE) {
			GatewayReq req = new GatewayReq("sac_code_send");

			if (mModel.currentAuthServer().sub_type==9) {
				req.data.put("code_type", "sms");
			} else if (mModel.currentAuthServer().sub_type==14) {
				req.data.put("code_type", "email");
			} else {
				return;
			}
			mModel.currentAuthServer().vcode_target = target;
			req.data.put("code_target", target);

			mPendingTask = mModel.vpnRequest(req, this);
			// mState moves to sent-code when the request is made, before the gateway answers. A
			// failed send arrives later in onGatewayBrokerRsp as an error message.
			mState = STATE_SENT_CODE;
		} else if (code.length() > 0 && mState == STATE_SENT_CODE) {
			mModel.vpnAuth(mModel.getUsername(), "", code, null, null);
		} else {
			// Any other case is reported as an invalid session with msgid 256. Examples are a code
			// given before one was sent, or an empty receiver and code.
			fireLoginMessage(256, "[02000404]无效的认证会话", 10);
		}
	}

	public void vpnSilentLogin(String host, int port) {
		mModel.vpnSilentLogin(host, port);
	}

	private void fireLoginMessage(final int msgid, String msgtext, long delay_millis) {
		if (mCallback != null) {
			// 替换自定义错误
			if (!GetCustomErrorATSDK.errorBox.isEmpty() && !TextUtils.isEmpty(msgtext)) {
				for (String key : GetCustomErrorATSDK.errorBox.keySet()) {
					if (msgtext.contains(key)) {
						String value = GetCustomErrorATSDK.errorBox.get(key);
						msgtext = "["+key+"]" + value;
					}
				}
			}
			// 输出日志
			PLog.i("[" + SPVPNClient.getCurDeviceDate() + "] fireLoginMessage callback msgid: " + msgid + " , msgtext: " + msgtext );
			
			final String hintText = msgtext;
			// The client callback runs on the main thread after delay_millis. Any exception it
			// throws is caught and logged rather than propagated.
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override public void run() {
					try {
						mCallback.onVPNLoginMessage(msgid, hintText);
					} catch (Exception e) {
						PLog.w("[" + (mContext != null ? mContext.getPackageName() : "")
								+ "]fireLoginMessage.run: callback.onVPNLoginMessage Exception="
								+ e, e);
					}
				}
			}, delay_millis);
		}
	}

	private void fireErrorMessage(int errcode, String errmsg) {
		PLog.w("fireErrorMessage: Remote server errcode=ox%08X(%d), errmsg=%s", errcode, errcode, errmsg);
		int msgId = 256;
		// These two gateway codes become msgid 37, which the log names need-change-password. Every
		// other code uses the generic 256.
		if(errcode == 33555482
				|| errcode == 33555486) {
			msgId = 37;
			PLog.w("fireErrorMessage: assigned MSGID_LOGIN_NEED_CHANGE_PASSWORD msgId=0x%04X", msgId);
		}

		PLog.w("fireErrorMessage: Final assigned msgId=0x%04X(%d)", msgId, msgId);
		// Both branches format through GatewayErrorText. A null or empty errmsg is passed as "".
		if(TextUtils.isEmpty(errmsg)) {
			String msgtext = GatewayErrorText.formatErrMsg(errcode, "");
			PLog.w("fireErrorMessage: errmsg is empty, formatted msgtext=%s", msgtext);
			fireLoginMessage(msgId, msgtext, 10);
		} else {
			String msgtext = GatewayErrorText.formatErrMsg(errcode, errmsg);
			PLog.w("fireErrorMessage: formatted msgtext=%s", msgtext);
			fireLoginMessage(msgId, msgtext, 10);
		}
	}

	/////////////////////////////////////////////////////////
	// 这里onAuthModel表示与GatewayBroker无关的回调

	@Override public void onAuthModelError(SPAuthModel model, int errcode, String errmsg) {
		mState = STATE_ERROR; // 认证失败
		fireErrorMessage(errcode, errmsg);
	}

	@Override public void onAuthModelStageChanged(SPAuthModel model, int stage) {
		PLog.i("SPAuthSDKTask.onAuthModelStageChanged , current time = " + SPVPNClient.getCurDeviceDate() + "   stage = " + stage);
		if (stage == SPAuthStages.STATE_CONNECTED) {
			// 连接认证最前置的地方

			SPAuthServerInfo info = mModel.currentAuthServer();
			String authUser = "";
			String authPwd = "";
			String authOtp = "";

			// For sub_type 5 with smxCertEnable, a call on the main thread re-runs the whole stage
			// on a new thread and returns. The setSSLSMX call below then runs off the main thread,
			// and the re-entry passes this check.
			if (info.sub_type == 5 && mModel.portalInfo.smxCertEnable
					&& SPSystemUtil.isRunInMainThread()) {
				// 国密在子线程中执行
				Thread at = new Thread() {
					@Override public void run() {
						onAuthModelStageChanged(model, stage);
					}
				};
				at.start();
				return;
			} 

			mState = 1; // 已连接
			// Credentials come from the Properties stored by vpnAuth: auth_server, auth_username,
			// auth_password and sdcard_pin.
			mModel.setAuthServer(mParams.getProperty("auth_server"));
			authUser = mParams.getProperty("auth_username");
			authPwd = mParams.getProperty("auth_password");
			
			// pin
			authOtp = mParams.getProperty("sdcard_pin");
			// pin为空时使用默认值
			if(SPOEM.isOEM_MPolicyZJ() ) {
				// For this OEM, an empty pin becomes "1111111".
				authOtp =  TextUtils.isEmpty(authOtp)?"1111111":authOtp;
			} 
			//vendorExt
			SPLiteBundle vendorExt = new SPLiteBundle();
			if(SPOEM.isOEM_lx_taizhou()){
				String mobile = mParams.getProperty("mobile", "").trim();
				String token = mParams.getProperty("token", "").trim();
				vendorExt.put("mobile", mobile);	
				vendorExt.put("token", token);	
			}
			PLog.v("SPAuthSDKTask.onAuthModelStageChanged vpnauth extras:" + PwdUtils.toPwdStarsStr(mParams));
			PLog.v("SPAuthSDKTask.onAuthModelStageChanged vpnauth vendorExt:" + vendorExt.toString());
			SPLiteBundle extras = new SPLiteBundle(); // vpnauth扩展参数
			// Every key starting with "extra_" is copied with its prefix kept and its value
			// trimmed. For example, extra_lang=" en " becomes extra_lang="en".
			for (Object key : mParams.keySet()) {
				String key0 = key.toString();
				if(key0.startsWith("extra_")){
					extras.put(key0, mParams.getProperty(key0, "").trim());
				}
			}
			
			if(info.sub_type == 5 && mModel.portalInfo.smxCertEnable) {
				// 开始国密初始化
				if (SPLibBridge.setSSLSMX(mModel.portalInfo.smxAlgCipher, mModel.portalInfo.smxContainer,
						mModel.portalInfo.smxApp, authOtp).errcode != 0) {
					// 失败
					onAuthModelError(null, 251658481, "初始化国密TF卡失败");
					return;
				}
				
				// On the smx path the pin is sent as the password, with the user and one-time code
				// left empty. If setSSLSMX returns a non-zero errcode, the login instead ends with
				// error 251658481.
				authUser = "";
				authPwd = authOtp;
				authOtp = "";
			} else if (info.sub_type != 19) { // 仅sub_type 19时传递pin
				authOtp = "";
			} 

			// 开始authen1或者authen2
			mModel.vpnAuth(authUser, authPwd, authOtp, extras, vendorExt);
		} else if (stage == SPAuthStages.STATE_AUTHEN_ONE) {
			mState = 2; // 第一步认证

			SPAuthServerInfo info = mModel.currentAuthServer();
			int msgId;
			String codeType = "";

			// sub_types 16, 12 and 20 only notify the client with empty text: 36 for 16, and 35
			// for 12 and 20. vpnVerifyCode then takes over.
			if (info.sub_type==16) {
				msgId = 36;
				fireLoginMessage(msgId, "", 10);
				return;
			}

			if (info.sub_type == 12) {
				msgId = 35;
				fireLoginMessage(msgId, "", 10);
				return;
			}

			if (info.sub_type == 20) {
				msgId = 35;
				fireLoginMessage(msgId, "", 10);
				return;
			}

			String maskText = SPStringUtil.opt(info.vcode_target);
			// The message id depends on whether the server already knows a target. sms gives 17
			// with no target and 33 with one; email gives 18 and 34. Any other sub_type ends the
			// login with error 251658464.
			if (info.sub_type == 9) {
				msgId = (TextUtils.isEmpty(info.vcode_target))
						? 17
						: 33;
				codeType = "sms";
			} else if (info.sub_type == 14) {
				msgId = (TextUtils.isEmpty(info.vcode_target))
						? 18
						: 34;
				codeType = "email";
			} else {
				String errmsg = "不支持的多步认证";
				onAuthModelError(null, 251658464, errmsg);
				return;
			}

			// With a known target the code is sent at once and mState becomes 3, so the next
			// vpnVerifyCode submits a code. Without a target, mState stays 2 and vpnVerifyCode
			// expects a receiver.
			if (!TextUtils.isEmpty(info.vcode_target)) {
				GatewayReq req = new GatewayReq("sac_code_send");
				req.data.put("code_target", info.vcode_target);
				req.data.put("code_type", codeType);

				mPendingTask = mModel.vpnRequest(req, this);

				mState = SPAuthStages.STATE_SENT_CODE;
			}

			fireLoginMessage(msgId, maskText, 10);
		} else if (stage == 10) {
			mState = 4; // 认证完成
			fireLoginMessage(0, model.userinfo.toPartString(), 200);
		}
	}

	/**
	 * Auth server changes and busy notices from the model are not passed on to the client.
	 */
	@Override public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo auth) {

	}

	@Override public void onAuthModelBusy(SPAuthModel model, boolean busy, String message) {

	}
}
