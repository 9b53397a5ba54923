/*
 * Drives the authentication-server login page: it binds the layout's widgets, rearranges them for
 * the selected authentication server, and submits username/password or certificate credentials
 * through mAuthModel.vpnAuth. It also runs a QR-code sign-in. qrcodeGet requests a token,
 * onGatewayBrokerRsp hands the returned data to LibSecIDSDKLite.authorizeApp, and onActivityResult
 * (request code 36023) starts qrcodeCheck polling. Polling continues until the gateway accepts,
 * rejects or 60 seconds pass. The qrcode, qrtime and mQRCodeTask fields carry that flow between
 * the callbacks, and setPageActived(false) clears them to stop it.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopupChoice;
import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

import java.io.File;

public class SPLoginPageAuth extends SPLoginPageHolder implements GatewayBroker.BrokerCallback {
	private TextView mAuthsvrText, mCertfileText, mModeText, mSecTokenBtn;
	private EditText mUnameText, mPasswText;
	private ImageView mPasswmaskImage;

	private CheckBox mRememberCKBox;
	private View mAuthsvrPane, mAuthsvrMoreView, mUnameMoreView;
	private View mSecidBtn, mBackBtn;
	private ViewFlipper mModeFlipper;

	private ImageView mModeImage;

	@Override
	protected String layoutResName(Context context) {
		return "sportal_page_login_auth";
	}

	@Override
	protected void onInflatedView() {
		mModeFlipper = (ViewFlipper) findSubView("sportal_login_flipper_mode");

		mAuthsvrPane = findSubView("sportal_login_pane_authsvr");
		mAuthsvrText = (TextView) findSubView("sportal_login_txt_authsvr");
		mAuthsvrMoreView = findSubView("sportal_login_ic_authsvr_more");
		mCertfileText = (TextView) findSubView("sportal_login_txt_certfile");
		mUnameMoreView = findSubView("sportal_login_ic_uname_more");
		mUnameText = (EditText) findSubView("sportal_login_edit_username");
		mPasswText = (EditText) findSubView("sportal_login_edit_password");
		mPasswmaskImage = (ImageView) findSubView("sportal_login_img_passmask");
		mSecTokenBtn = (TextView) findSubView("sportal_login_btn_secid");

		mRememberCKBox = (CheckBox) findSubView("sportal_login_chk_autologin");
		mSubmitBtn = (Button) findSubView("sportal_login_btn_login");

		mSecidBtn = findSubView("sportal_login_img_mode_qrcode");
		mModeText = (TextView) findSubView("sportal_login_txt_mode");
		mModeImage = (ImageView) findSubView("sportal_login_img_mode_ic");

		mBackBtn = findSubView("sportal_login_img_back");

		// The password box doubles as the inherited token text field.
		mSecIDTokenText = mPasswText;

		SPViewUtil.disableAutoKB(mActivity, mUnameText);
		mBackBtn.setVisibility(View.INVISIBLE);

		mAuthsvrText.setOnClickListener(this);
		mCertfileText.setOnClickListener(this);
		mPasswmaskImage.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		mSecidBtn.setOnClickListener(this);
		mModeText.setOnClickListener(this);
		mModeImage.setOnClickListener(this);

		mBackBtn.setOnClickListener(this);
		mSecTokenBtn.setOnClickListener(this);

		mModeImage.setVisibility(View.INVISIBLE);
		mModeText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Disabling submit while busy keeps a second vpnAuth from starting during one in flight.
	 */
	public void setBusy(boolean busy) {
		super.setBusy(busy);
		mSubmitBtn.setEnabled(!busy);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// setPageActived(false) runs first because it zeroes qrtime; qrtime is then set to now,
		// which both lets qrcodeCheck run and starts the 60-second polling window. A null data
		// intent makes getIntExtra throw; the throw is swallowed, errcode stays 0, and the check
		// still runs.
		if (requestCode == 36023) {
			int errcode = 0;
			setPageActived(false);
			qrtime = System.currentTimeMillis();
			try {
				errcode = data.getIntExtra("secid_errcode", 0);
			} catch (Exception e) {
			}
			if (errcode == 0) {
				qrcodeCheck();
			}
		} else {
			return super.onActivityResult(requestCode, resultCode, data);
		}
		return true;
	}

	public void onClick(View v) {
		if (v == mSubmitBtn) {
			String uid = null;
			mAuthModel.remember = mRememberCKBox.isChecked();
			// In the certificate branch (sub_type 5) the file must exist and be under 10240 bytes.
			// A 12000-byte or missing file falls to the SD-card PIN path when an external card and
			// smxCertEnable are present, otherwise to an error box.
			if (mAuthModel.currentAuthServer().sub_type == 5) {
				File file = UriUtils.newFile(mCertfileText.getText().toString());
				if (!file.exists() || file.length() >= 10240) {
					if (SPFileUtil.getExtSdCardPath(mActivity) != null && mAuthModel.portalInfo.smxCertEnable) {
						// After PIN verification, authentication goes ahead with empty
						// credentials.
						SPAuthViewKit.verifySdcardPin(mActivity, "", mAuthModel.portalInfo.smxAlgCipher,
								mAuthModel.portalInfo.smxContainer, mAuthModel.portalInfo.smxApp, new SPRunnable<String>() {
									public void run() {
										mAuthModel.vpnAuth("", "", null, null, null);
									}
								});
						return;
					}
					SPAuthViewKit.showMsgBox(mActivity, "提示", "请选择正确的证书文件");
					return;
				} else {
					uid = file.getAbsolutePath();
				}
			} else {
				if (TextUtils.isEmpty(mUnameText.getText().toString())) {
					SPAuthViewKit.showMsgBox(mActivity, "提示", "请输入正确的用户名");
					return;
				}
				uid = mUnameText.getText().toString();
			}
			mAuthModel.vpnAuth(uid, mPasswText.getText().toString(), null, null, null);
		} else if (v == mAuthsvrText) {
			// The picker opens only when there is more than one server; it preselects the entry
			// whose name matches the current label, defaulting to index 0.
			if (mAuthModel.portalInfo.authList.size() > 1) {
				String choices[] = new String[mAuthModel.portalInfo.authList.size()];
				int checked = 0;
				for (int i = 0; i < mAuthModel.portalInfo.authList.size(); ++i) {
					choices[i] = mAuthModel.portalInfo.authList.get(i).name;
					if (choices[i].equals(mAuthsvrText.getText())) {
						checked = i;
					}
				}
				SPPopupChoice.singleChoice(mActivity, "指定认证服务器", choices, checked, new SPPopupChoice.SPChoiceCallback() {
					@Override
					public void OnPopupChoicedIndex(int index, CharSequence currentContents) {
						mAuthModel.setAuthServer(index);
					}
				});
			}
		} else if (v == mSecidBtn) {
			qrcodeGet();
		} else if (v == mModeText || v == mModeImage) {
			// Child 0 is the password view, so tapping while on it flips to the QR view and
			// tapping again flips back.
			onAuthViewFliped(mModeFlipper.getDisplayedChild() == 0);
		} else if (v == mBackBtn) {
			mAuthModel.goBack();
		} else if (v == mPasswmaskImage) {
			// The selected state means the password is visible, so passing it masks visible text
			// and unmasks hidden text.
			setPasswordMask(mPasswmaskImage.isSelected());
		} else if (v == mCertfileText) {
			SPPopupChoice.choiceFile(mActivity, new String[] { ".pfx", ".p12", ".pem" }, new SPPopupChoice.SPChoiceCallback() {
				@Override
				public void OnPopupChoicedIndex(int index, CharSequence currentContents) {
					mCertfileText.setText(currentContents);
				}
			});
		} else if (v == mSecTokenBtn) {
			LibSecIDSDKLite.generateToken(mActivity, "", 443, "", true);
		}
	}

	/**
	 * Resets every widget to the username/password defaults, then adjusts them for the server's
	 * sub_type. The QR view opens when sub_qrcode is above 1, or when it is 1 and the model was
	 * already in QR mode. For example, sub_qrcode 1 with qrcode_state false stays on the password
	 * view.
	 */
	public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo sis) {
		mAuthsvrText.setText(sis.name);

		mUnameText.setVisibility(View.VISIBLE);
		mUnameMoreView.setVisibility(View.INVISIBLE);
		mCertfileText.setVisibility(View.INVISIBLE);
		mModeImage.setVisibility(View.INVISIBLE);
		mModeText.setVisibility(View.INVISIBLE);
		mSecTokenBtn.setVisibility(View.GONE);
		mPasswmaskImage.setSelected(true);
		mPasswmaskImage.setVisibility(View.VISIBLE);
		onAuthViewFliped(sis.sub_qrcode > 0 && (sis.sub_qrcode > 1 || mAuthModel.qrcode_state));

		// Stays false only for sub_type 16, leaving that password text visible.
		boolean isPwdSameSms = false;
		if (sis.sub_type == 5) {
			isPwdSameSms = true;
			mUnameText.setVisibility(View.INVISIBLE);
			mUnameMoreView.setVisibility(View.VISIBLE);
			mCertfileText.setVisibility(View.VISIBLE);
			mCertfileText.setText(mAuthModel.getUsername());
			mCertfileText.setHint("请单击选择证书文件");
			mPasswText.setHint("请输入证书密码");
		} else if (sis.sub_type == 16) {
			if (sis.sub_token == 1) {
				mPasswText.setHint("请输入密码+奇安信ID动态口令");
			} else if (sis.sub_token == 2) {
				mPasswText.setHint("请输入前缀+奇安信ID动态口令");
			} else {
				mPasswText.setHint("请输入奇安信ID动态口令");
			}
			mSecTokenBtn.setVisibility(View.VISIBLE);
			mPasswmaskImage.setVisibility(View.INVISIBLE);

			// Simulates a tap on the token button 50 ms later, so a token is generated as soon as
			// this server is shown.
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					onClick(mSecTokenBtn);
				}
			}, 50);
		} else {
			mUnameText.setText(mAuthModel.getUsername());
			mModeImage.setVisibility(sis.sub_qrcode > 0 ? View.VISIBLE : View.INVISIBLE);
			mModeText.setVisibility(sis.sub_qrcode > 0 ? View.VISIBLE : View.INVISIBLE);
			mPasswText.setHint("请输入登录密码");
			isPwdSameSms = true;
		}
		setPasswordMask(isPwdSameSms);
		// The password is filled after the input type is set, so setPasswordMask's cursor
		// placement applies to the old text, not the restored one.
		mPasswText.setText(mAuthModel.getPassword());
	}

	private void setPasswordMask(boolean ismask) {
		// The icon's selected state is the inverse of masking, which lets onClick toggle by
		// passing isSelected.
		mPasswmaskImage.setSelected(!ismask);
		int type = ismask ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
				: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		mPasswText.setInputType(type);
		mPasswText.setSelection(mPasswText.getText().length());
	}

	private void onAuthViewFliped(boolean isQRCode) {
		// The mode is stored in the model, so a later server change can reopen the QR view through
		// qrcode_state.
		mAuthModel.qrcode_state = isQRCode;
		mModeFlipper.setDisplayedChild(isQRCode ? 1 : 0);
		mModeImage.setSelected(!isQRCode);
		mModeText.setText(isQRCode ? "用户名密码登录" : "奇安信ID快速登录");
	}

	/**
	 * Activation draws the current server and may auto-submit after 100 ms when auto-login is set
	 * in the package config or the saved record. Deactivation clears the busy state, aborts any QR
	 * request, and zeroes qrtime so pending polls do nothing.
	 */
	public void setPageActived(boolean active) {
		if (active) {
			SPAuthServerInfo sis = mAuthModel.currentAuthServer();
			mAuthsvrText.setText(sis.name);
			mAuthsvrMoreView.setVisibility(mAuthModel.portalInfo.authList.size() <= 1 ? View.GONE : View.VISIBLE);
			// The server pane is hidden when showAuthen is 2, or when it is 0 and only one server
			// exists.
			if (mAuthModel.portalInfo.showAuthen == 2
					|| (mAuthModel.portalInfo.showAuthen == 0 && mAuthModel.portalInfo.authList.size() == 1)) {
				mAuthsvrPane.setVisibility(View.INVISIBLE);
			}
			onAuthModelAuthChanged(null, sis);

			if (mAuthModel.pkgconfig.auth_autologin || mAuthModel.record.auto_login) {
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onClick(mSubmitBtn);
					}
				}, 100);
			}
		} else {
			mAuthModel.fireBusy(false, "");
			if (mQRCodeTask != null) {
				mQRCodeTask.abort();
			}
			mQRCodeTask = null;
			qrtime = 0;
		}
	}

	public int index() {
		return 1;
	}

	/**
	 * Holds the token from the get response; each check request and the final vpnAuth reuse it.
	 */
	private SPAuthQRCodeInfo qrcode = null;
	/**
	 * Start time of QR polling; 0 means no polling is active, and qrcodeCheck then sends nothing.
	 */
	private long qrtime = 0;
	/**
	 * The gateway request in flight, if any; it is cleared when a response arrives and aborted on
	 * deactivation.
	 */
	private GatewayBroker mQRCodeTask = null;

	/**
	 * Clearing qrcode and qrtime first discards the state of any earlier attempt before the new
	 * token arrives.
	 */
	private void qrcodeGet() {
		qrcode = null;
		qrtime = 0;
		GatewayReq req = new GatewayReq("sac_qrcode_get");
		req.data.put("auth_sub_id", String.valueOf(mAuthModel.currentAuthServer().sub_id));
		mQRCodeTask = mAuthModel.vpnRequest(req, this);
	}

	private void qrcodeCheck() {
		if (qrtime > 0) {
			GatewayReq req = new GatewayReq("sac_qrcode_check");
			req.data.put("auth_sub_id", String.valueOf(mAuthModel.currentAuthServer().sub_id));
			req.data.put("token", qrcode.token);
			mQRCodeTask = mAuthModel.vpnRequest(req, this);
		}
	}

	@Override
	public void onGatewayBrokerRsp(GatewayRsp rsp) {
		// The task is finished once a response arrives, so the reference is dropped before any
		// branch.
		mQRCodeTask = null;
		if (rsp.errcode != 0) {
			SPAuthViewKit.showMsgBox(mActivity, "提示",
					"奇安信ID快速认证失败: " + (TextUtils.isEmpty(rsp.errmsg) ? GatewayErrorText.getErrMsg(rsp.errcode) : rsp.errmsg));
		} else {
			if ("sac_qrcode_get".equals(rsp.msgid)) {
				qrcode = new SPAuthQRCodeInfo();
				qrcode.parse(rsp.json);
				// Only status 200 passes the QR data to the SDK; the result comes back through
				// onActivityResult.
				if (qrcode.status == 200) {
					LibSecIDSDKLite.authorizeApp(mActivity, "", 443, "", qrcode.qrcode_data, "", "");
				} else {
					SPAuthViewKit.showMsgBox(mActivity, "提示", "奇安信ID快速认证失败: " + qrcode.message);
				}
			} else if ("sac_qrcode_check".equals(rsp.msgid) && qrcode != null) {
				SPAuthQRCodeInfo cinfo = new SPAuthQRCodeInfo();
				cinfo.parse(rsp.json);
				qrcode.uid = cinfo.uid;
				if (cinfo.status == 200) {
					mAuthModel.vpnAuth(qrcode.uid, "", qrcode.token, null, null);
				} else if (cinfo.status == 405) {
					// Status 405 means still waiting: the check is repeated every 1000 ms until
					// more than 60 000 ms have passed since qrtime. For example, a 405 at 61 s
					// ends in the timeout message.
					if (System.currentTimeMillis() - qrtime > 60 * 1000) {
						SPAuthViewKit.showMsgBox(mActivity, "提示", "奇安信ID快速认证超时，请重试");
					} else {
						SPIntentUtil.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								qrcodeCheck();
							}
						}, 1000);
					}
				} else {
					SPAuthViewKit.showMsgBox(mActivity, "提示", "奇安信ID快速认证失败: " + cinfo.message);
				}
			}
		}
	}
}
