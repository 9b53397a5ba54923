/*
 * Runs the VPN client's login screen. It builds the list of authentication servers from the portal
 * data, fills the form from saved login history, and sends the primary login and then any
 * secondary login through worker threads. Each thread reports back to the one Handler with the
 * success and failure codes given to its constructor. A few mutable fields carry state between
 * steps: server, loginRequest, loginResponse, loginOldResponse and mainAuthMask, where
 * mainAuthMask true means the next login press runs the primary request and false means it runs
 * subAuth with the ticket from the last response. Results flow through handleMessage into
 * loginSuccess, subAuthSuccess, choiceSuccess or the certificate branch, and full success ends in
 * gotoMenuActivity, which hands the response to MainPageActivity and finishes this screen. Side
 * flows cover SMS or mail codes with a countdown, QR login, TOTP entry from a companion app,
 * password change, administrator approval polling and fingerprint-gated login.
 */
package com.welvobex.secmobi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.pribevel.common.utils.BiometricUtil;
import com.pribevel.common.utils.KeystoreUtil;
import com.pribevel.common.utils.ViewUtil;
import com.pribevel.common.view.FingerDialogFragment;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.login.LoginResult;
import com.welvobex.secmobi.login.LoginResultCommon;
import com.welvobex.secmobi.login.LoginStateManager;
import com.welvobex.secmobi.login.PwdManager;
import com.welvobex.secmobi.model.MqttService;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.secmobi.utils.VpnClientUtil;
import com.welvobex.secmobi.view.ImageOrTextView;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.action.CertificateThread;
import com.welvobex.sslvpn.development.activity.ApplyCertActivity;
import com.welvobex.sslvpn.development.activity.HelpActivity;
import com.welvobex.sslvpn.development.activity.HistoryActivity;
import com.welvobex.sslvpn.development.activity.SlidingLayout;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.CertInfo;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginChoice;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.model.LogoutReqRsp;
import com.welvobex.sslvpn.development.model.PasswdPolicyClass;
import com.welvobex.sslvpn.development.model.SmsSend;
import com.welvobex.sslvpn.development.model.SmsValidation;
import com.welvobex.sslvpn.development.model.SubAuth;
import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.welvobex.sslvpn.development.services.CertsDB;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.thread.CertificateLoginThread;
import com.welvobex.sslvpn.development.thread.CertificateSubLoginThread;
import com.welvobex.sslvpn.development.thread.LoginChoiceThread;
import com.welvobex.sslvpn.development.thread.LoginThread;
import com.welvobex.sslvpn.development.thread.LogoutThread;
import com.welvobex.sslvpn.development.thread.SmsAuzThread;
import com.welvobex.sslvpn.development.thread.SmsSendThread;
import com.welvobex.sslvpn.development.thread.SmsValidationThread;
import com.welvobex.sslvpn.development.thread.SubAuthThread;
import com.welvobex.sslvpn.development.thread.UpdatePasswordThread;
import com.welvobex.sslvpn.development.tool.AlertAndToast;
import com.welvobex.sslvpn.development.tool.AuthTypes;
import com.welvobex.sslvpn.development.tool.CredentialType;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.welvobex.sslvpn.development.tool.NetWorkInfo;
import com.welvobex.sslvpn.development.tool.Notice;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.TimeFormat;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.welvobex.sslvpn.development.utils.PortalDataUtil;
import com.welvobex.sslvpn.development.utils.Util;
import com.mobile.emm.base.util.IntentExtraUtils;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPPrefUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;
import com.yanzhenjie.permission.AndPermission;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, AuthTypes {
  /**
   * Tag string reused as the caller name when the forgot-password screen is opened.
   */
  private static final String TAG = "LoginActivity";
  //短信/OTP 认证失败返回码
  private static final int OEM_ZSH_SMS_AUTH_ERROR = 33555959;
  /**
   * 选中主认证标志
   */
  private static final String SEL_AUTH_SVR_ID = "sel_auth_svr_id";
  /**
   * 选中主认证名称
   */
  private static final String SEL_AUTH_SVR_NAME = "sel_auth_svr_name";
  private static final int TRANSNAME = 1;
  private static final int TRANSNAMEPASS = 2;
  private static final int NOTRANS = 0;
  /**
   * Bit mask applied after shifting portal.getCert_flag() right by two: cert_flag 5 (binary 101)
   * gives 1, so user certificates are allowed; cert_flag 3 (binary 011) gives 0, so they are
   * refused.
   */
  private static final int JUMPMASK = 1;
  /**
   * Request code for the activity that is loaded by class name from the tv_bjca_chguser click;
   * onActivityResult accepts this code and does nothing with the result.
   */
  public final static int REQUEST_CODE_BJCA_REGISTER = 4032;
  private static final String SDK_REQUEST = "requset";
  private static final String SECID_PACKAGE_NAME_OLD = "com.garvira.secid";
  private static final String SECID_PACKAGE_NAME_NEW = "com.pribevel.id";
  private static final String SECID_PACKAGE_NAME_SPA = "com.welvobex.spa.secid";
  private static final String REQUEST_QR_AUTH = "qr_auth";
  private static final String RESPONSE_SECID_QR_DATA = "secid_qr_data";
  /**
   * 响应uri传回的username
   */
  public static final String RESPONSE_SECID_USERNAME = "secid_username";
  /**
   * 响应传回的TOTP
   */
  public static final String RESPONSE_TOTP_TOKEN = "totp_token";
  public static final String RESPONSE_QR_INFO = "qr_info";
  public final static int REQUEST_CODE_QR_AUTH = 84031;
  /**
   * Static, but onCreate replaces it with a new CertsDB each time; it is used to look up, save and
   * delete certificate passwords by file path.
   */
  private static CertsDB certsDB;
  /**
   * Static PIN store, filled from the PinCodeActivity result (request 36025); initLoginInfo asks
   * for a PIN only while it is empty.
   */
  private static String getPinCode = "";
  /**
   * Set true by runLogin after a primary attempt and false after a secondary attempt; handler
   * message 32 reads it to lock or unlock the auth-server picker.
   */
  public static boolean hide;
  /**
   * History table of saved logins, keyed by host alias, port, server name, subtype and credential
   * type.
   */
  private static LoginInfoDB loginInfoDB;
  /**
   * Currently selected server; most branching reads its getSubType(). List clicks, the history
   * result, the radio buttons, the OEM one-step logic and the deep-link logins all reassign it.
   */
  private AuthServer server = null;
  /**
   * Rebuilt from the form by setLoginInfo on every runLogin; onCreate also builds one early so a
   * fingerprint extra_token can be attached to it.
   */
  private LoginRequest loginRequest = null;
  /**
   * Latest server response; holds the ticket that subAuth, loginSecond, smsSend, doLogout and the
   * password screen send back to the gateway.
   */
  private LoginResponse loginResponse = null;
  //主认证返回内容，用于二次认证中重置返回值时使用
  private LoginResponse loginOldResponse = null;
  /**
   * Request sent by loginSecond when the user picks a session on the repeat-login prompt.
   */
  private LoginChoice loginChoice = null;
  private ListView loginTypeList;
  private GetPortal portal = null;
  private PasswdPolicyClass passwdPolicy = null;
  private UserData userData = null;
  private CertificateThread ct1 = null;
  private CertificateThread ct2 = null;
  private LoginThread lt = null;
  private CertificateLoginThread clt = null;
  private SubAuthThread sat = null;
  private SmsValidationThread svt = null;
  private UpdatePasswordThread upt = null;
  /**
   * When true, a TOTP delivered to onActivityResult (request 36024) submits the login right away;
   * that branch sets it back to false at its end.
   */
  private boolean totpAutoCommit = false;
  private CheckBox autoLoginCBox = null;
  private CheckBox savePasswdCBox = null;
  private LoginInfo loginInfo = null;
  /**
   * Most recent history row for this host and port, loaded once in onCreate. Its auto_connect and
   * save_pwd flags decide auto login and are copied onto every row saved later.
   */
  private LoginInfo mLastLoginInfo = null;
  /**
   * Row saved after primary authentication; handed to the main page as "trustLoginInfo".
   */
  private LoginInfo trustLoginInfo = null;
  private ImageView pass_eye = null;
  private Button login_button;
  private Button return_button;
  private TextView download_secid_tv;
  private LinearLayout quick_login_img;
  private TextView get_totp;
  private TextView secid_auth_totp;
  private TextView mTFCertInfoText = null;
  private ImageOrTextView navigate_authtype = null;
  private ImageOrTextView navigate_user = null;
  private ImageOrTextView navigate_pass = null;
  private ImageOrTextView navigate_phone = null;
  private ImageOrTextView navigate_code = null;
  private ImageOrTextView navigate_otp = null;
  private EditText rand_pass = null;
  private TextView tv_bjca_chguser = null;
  private RadioGroup rgOtpSms = null;
  private RadioButton rbOTP = null;
  private RadioButton rbSMS = null;
  private TextView tvSendCode = null;
  private LinearLayout linearAuthList;
  private LinearLayout linearType;
  private LinearLayout linearCertPath;
  private LinearLayout linearUser;
  private LinearLayout linearPassword;
  private LinearLayout linearCommand;
  private LinearLayout linearRandomNumber;
  private LinearLayout linearPhoneNumber;
  private TextView mSmsTimerTxt;
  private ImageView mSmsSendIcon;
  private LinearLayout linearIsSaveInfo;
  private LinearLayout qr_login_switch;
  private LinearLayout back;
  private LinearLayout login_view_bottom;
  private LinearLayout login_view_top;
  private ImageView switch_img;
  private TextView switch_tv;
  private TextView login_auth;
  private EditText login_ip;
  private EditText login_cert_path;
  private EditText login_type;
  private EditText user_name;
  private EditText password;
  private EditText login_command;
  private EditText login_phone;
  private String cert_filename;
  /**
   * 0-based index in the displayed server list; initLoginTypeList restores a selection only when
   * both this index and mSelAuthServerName match the saved values.
   */
  private int mSelAuthServerId;
  private String mSelAuthServerName;
  private Bitmap btpBg = null;
  /**
   * Substring searched for in the certificate thread's "info" text to tell a wrong password apart
   * from an invalid certificate.
   */
  private String CERTPASSWDERROR = "wrong password";
  private LinearLayout footView = null;
  private LinearLayout headView = null;
  /**
   * headMask and footMask record whether the header and footer views are attached, so
   * initLoginTypeList removes them before adding them again. Without this, each rebuild of the
   * list (for example for secondary auth) would stack another header and footer.
   */
  private boolean footMask = false;
  private boolean headMask = false;
  /**
   * True while the next submit is the primary login; loginSuccess clears it on success and several
   * failure paths set it back.
   */
  private boolean mainAuthMask = true;
  /**
   * Seconds left on the resend countdown; handler message 278 decrements it once per second.
   */
  private int mSmsWaitTimer = 60;
  /**
   * QR data from QRGETAT, replaced by the QRCHECKAT result at status 200; its uid and token become
   * the login name and password in runLogin(true).
   */
  private SPAuthQRCodeInfo codeInfo = null;
  private SlidingLayout slidingLayout;
  private Context mContext = null;
  private Timer mTimer;
  private StringBuilder certinfo_sb = null;
  /**
   * Package of the installed companion app as chosen by checkIdStatus; empty means the QR and TOTP
   * actions offer a download instead.
   */
  private String secid_pkg_name = "";
  private String service_url = "";
  private String dingding_code = "";
  private String url_callback = "";
  private String pin_code = "";
  private String zssz_vpn_token = "";
  private String zssz_start = "";
  private String zsszUriCallBack = "";
  /**
   * indexOtp and indeSms are positions in portal.getAuthsvr_list() of the servers whose
   * one_step_type is 20 and 9, found by initSinopecZBUI. The radio buttons and the failure path
   * switch server to these entries.
   */
  int indexOtp = 0;
  int indeSms = 0;
  /**
   * True when initSinopecZBUI finds any one-step server. It hides the auth list, keeps
   * initLoginInfo from clearing or refilling the fields, and lets loginResultSinopec start the
   * second step.
   */
  boolean oneStepLogin = false;
  /**
   * Set by the send-code button. After that, a primary success sends an SMS instead of
   * auto-submitting the second step, and loginToServer skips the progress dialog.
   */
  boolean isSinopecSendSms = false;
  /**
   * Marks that the current primary login came from the send-code button; loginResultSinopec clears
   * it at its end.
   */
  boolean isSendMsgClick = false;
  /**
   * After a successful SMS send (message 256), tells the handler to switch server back to the SMS
   * entry at indeSms.
   */
  boolean isResetAuthInfo = false;
  /**
   * Created without a Looper while the activity is constructed, so messages are handled on that
   * thread and may touch views. Every what code here must match the code passed to the thread or
   * dialog that posts it.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Primary login result from LoginThread or CertificateLoginThread; loginSuccess decides
        // the next step from the result code.
        case 32: {
          //主认证返回
          log.w("LoginActivity.handleMessage: LOGIN_SUCCESS");
          loginResponse = (LoginResponse) msg.obj;
          // Client IP is kept so that case 224 can stamp it onto the secondary response.
          mClientIp = loginResponse.getIpaddr();
          loginSuccess(loginResponse);
          //登录成功后，界面设为禁用
          if (hide) {
            linearAuthList.setEnabled(false);
            login_auth.setEnabled(false);
            findViewById(R.id.btn_select_login_auth).setEnabled(false);
          } else {
            linearAuthList.setEnabled(true);
            login_auth.setEnabled(true);
            findViewById(R.id.btn_select_login_auth).setEnabled(true);
          }
          // Runs after loginSuccess, so it sees mainAuthMask already updated; it returns at once
          // unless the OEM check passes.
          loginResultSinopec(loginResponse);
          break;
        }
        case 33: {
          // 失败
          if ((msg.obj != null) && (msg.obj instanceof LoginResponse)) {
            loginResponse = (LoginResponse) msg.obj;
          }
          log.w("LoginActivity.handleMessage: LOGIN_FAIL loginResponse=" + String.valueOf(loginResponse));
          // For a file certificate (subtype 5 without the smx hardware path),
          // deleteCertFileFromDBIfAuthFailed drops the stored path when the response marks a
          // certificate failure, so the password is asked for again next time.
          if (!portal.smxCertEnable && server.getSubType() == 5) {
            log.i("LoginActivity.handleMessage: delete cert file from db if auth failed");
            deleteCertFileFromDBIfAuthFailed();
          }
          progressDialog(false);
          // The detail text shown is Message.toString(), a description of the message itself.
          String errmsg = msg.toString();
          SPPopupMsgBox.msgbox(LoginActivity.this, getString(R.string.point_title), getText(R.string.loginFailAlert_message),
                  errmsg, null, getString(R.string.button_confirm), "", "");
          log.w("dbdebug,<<<Info>>> LOGIN_FAIL");
          break;
        }
        // 64 and 65 are the codes loginSecond gives LoginChoiceThread.
        case 64:
          choiceSuccess((LoginChoice) msg.obj);
          break;
        case 65:
          showAlertErrorInfo(getResources().getText(R.string.loginFailAlert_message));
          break;
        // CertificateThread result: an "Exception" extra means the handshake failed; without it,
        // msg.obj is the connected Socket.
        case 96:
          try {
            Bundle bundle = msg.getData();
            if (bundle == null) {
              log.e("handleMessage: SSL_CERT data is null");
              return;
            }
            String sslExce = (String) IntentExtraUtils.getSerializable(bundle, "Exception");
            String host = (String) IntentExtraUtils.getSerializable(bundle, "host");
            int port = msg.getData().getInt("port");
            // The thread may leave out the host; the gateway address from userData is used
            // instead.
            if (host == null || host.isEmpty()) {
              host = userData.getIp();
              port = userData.getPort();
            }
            log.d("SSL_CERT: exception = " + sslExce);
            if (sslExce != null) {
              String showStr = "证书认证失败!";
              progressDialog(false);
              /* 不存在该证书，从数据库删除记录 */
              if (sslExce.equals("1")) {
                // Code "1" and code "16" both delete the DB record whose id comes in "DBcertId",
                // so a bad stored entry is not reused.
                int DBcertId = msg.getData().getInt("DBcertId");
                showStr = "证书已不存在！";
                certsDB.delete(DBcertId);
                showAlertInfo(showStr);
              } else if (sslExce.equals("4")) {
                // Code "4" is split by the info text: a password error opens the retype dialog
                // with the same file, host and port, anything else is reported as an invalid
                // certificate.
                String filepath = (String) IntentExtraUtils.getSerializable(bundle, "filepath");
                String infos = (String) IntentExtraUtils.getSerializable(bundle, "info");
                if (Boolean.valueOf(infos.contains(CERTPASSWDERROR))) {
                  log.d("filepath " + filepath);
                  log.d("host " + host);
                  log.d("port " + port);
                  showcertPassErrorAlertInfo("证书密码错误或者文件损坏！", filepath, host, port);
                } else {
                  showStr = "无效的证书！";
                  showAlertInfo(showStr);
                }
              } else if (sslExce.equals("6")) {
                showAlertInfo(showStr);
              } else if (sslExce.equals("16")) {
                showStr = "证书或密码错误";
                int DBcertId1 = msg.getData().getInt("DBcertId");
                certsDB.delete(DBcertId1);
                showAlertInfo(showStr);
              } else {
                showAlertInfo(showStr);
              }
            } else {
              // Handshake succeeded. For a file certificate, the password is stored under its path
              // (inserted or updated), so the next runLogin finds it and skips the prompt.
              if (!portal.smxCertEnable) {
                String filepath = (String) IntentExtraUtils.getSerializable(bundle, "filepath");
                String passwd = (String) IntentExtraUtils.getSerializable(bundle, "passwd");
                log.d("cert filePath=" + filepath + " passwd=***");
                CertInfo certTmp = certsDB.findByFilename(filepath);
                if (certTmp == null) {
                  CertInfo certions = new CertInfo();
                  certions.setFilename(filepath);
                  certions.setPassword(passwd);
                  certsDB.insert(certions);
                } else {
                  certTmp.setPassword(passwd);
                  certsDB.update(certTmp);
                }
              }

              // The login continues over the same socket; certficateLogin picks primary or
              // secondary from mainAuthMask.
              certficateLogin((Socket) msg.obj, host, port);
            }
          } catch (Exception e) {
            log.d("SSL_CERT: failed = " + e);
          }
          break;
        // Secondary result from SubAuthThread or CertificateSubLoginThread. The primary response
        // is kept in loginOldResponse first, so case 208, request 7 and the subAuthSuccess failure
        // path can restore the primary ticket.
        case 224:
          //二次认证返回
          loginOldResponse = loginResponse;
          loginResponse = (LoginResponse) msg.obj;
          if (loginResponse == null) {
            subAuthSuccess(loginResponse);
            SPVPNClient.flushLog();
            return;
          }
          // Gives the secondary response the client IP from the primary one, because
          // gotoMenuActivity hands loginResponse on.
          loginResponse.setIpaddr(mClientIp);
          subAuthSuccess(loginResponse);
          break;
        case 225:
          subAuthSuccess(null);
          break;
        // 272 and 273 go to smsSuccess; 273 passes null so the failure text is shown.
        case 272:
          log.i("[login][auth] Get SMS verification code success");
          smsSuccess((SmsValidation) msg.obj);
          break;
        case 273:
          log.e("[login][auth] Get SMS verification code failed");
          smsSuccess(null);
          break;
        // Result of SmsSendThread started by smsSend; result 0 shows a toast, any other result
        // stops the countdown and shows the text XmlOperate maps to the code.
        case 256: {
          SmsSend sVsend = (SmsSend) msg.obj;
          if (sVsend != null) {
            if (sVsend.getResult() == 0) {
              log.i("[login][auth] Get SMS verification code success");
              if (!GlobalApp.isOemZsh()) {
                Toast.makeText(getApplicationContext(), getString(R.string.sms_send_success), Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(getApplicationContext(), getString(R.string.sms_send_success_sinopec), Toast.LENGTH_SHORT).show();
              }
            } else {
              log.e("[login][auth] Get SMS verification code failed");
              smsMailSendDesc(false);
              showAlertInfo(XmlOperate.getXmlData(getApplicationContext(), sVsend.getResult()));
            }
          }

          log.i("[login][auth] SMS_SEND_SUCCESS isResetAuthInfo " + isResetAuthInfo);
          // The send-code button runs a primary login that may have moved server; this puts server
          // back on the SMS entry at indeSms.
          if (isResetAuthInfo) {
            //重置为短信认证服务器
            server = (AuthServer) portal.getAuthsvr_list().get(indeSms);
            isResetAuthInfo = false;
          }
          break;
        }
        // smsMailSendDesc(false) sets the countdown to 0. The next 278 tick decrements it to -1,
        // fails the "> 0" test and restores the send icon.
        case 257:
          isResetAuthInfo = false;
          smsMailSendDesc(false);
          showAlertInfo(getResources().getText(R.string.sms_send_fail));
          log.e("[login][auth] Get SMS verification code failed");
          break;
        // Password change result; the primary response is restored first so later steps use the
        // primary ticket again.
        case 208:
          //恢复主认证返回内容
          if (loginOldResponse != null) {
            loginResponse = loginOldResponse;
          }
          updateSuccess((UpdatePassword) msg.obj);
          break;
        case 209:
          updateSuccess(null);
          break;
        // Delayed auto login from attemptAutoLogin. mIsCanLogin is checked again here because
        // initLoginInfo clears it when the saved fields are incomplete.
        case 283:
          log.d("do auto login");
          if (mIsCanLogin) {
            runLogin(false);
          }
          break;
        // Countdown tick that posts itself again 1000 ms later. Starting at 60, the first tick
        // shows 59; once the value reaches 0 the timer text is hidden and the send icon and button
        // label come back. Callers remove pending 278 messages before starting, so only one chain
        // runs.
        case 278:
          if (--mSmsWaitTimer > 0) {
            mSmsTimerTxt.setText(Integer.toString(mSmsWaitTimer));
            tvSendCode.setText(Integer.toString(mSmsWaitTimer));
            handler.sendEmptyMessageDelayed(278, 1000);
          } else {
            mSmsTimerTxt.setVisibility(View.GONE);
            mSmsSendIcon.setVisibility(View.VISIBLE);
            login_phone.setFocusable(true);
            tvSendCode.setText(getString(R.string.btn_send));
          }
          break;
        // Buttons of the repeat-login prompt in loginSuccess: 282 calls loginSecond(1), and 284
        // sets mainAuthMask back so the next press redoes the primary login.
        case 282:
          loginSecond(1);
          break;
        case 284:
          mainAuthMask = true;
          break;
        // Buttons of the expiring-password prompt: 279 opens the change-password screen; 280 and
        // 281 force the result to 0 and re-enter primary or secondary success handling.
        case 279:
          updatePasswordInfo();
          break;
        case 280:
          loginResponse.setResult(0);
          loginSuccess(loginResponse);
          break;
        case 281:
          loginResponse.setResult(0);
          subAuthSuccess(loginResponse);
          break;
        // 531 and 532 are the codes loginSuccess and subAuthSuccess give SmsAuzThread; 532 means
        // the approval request could not be made.
        case 532:
          showAlertErrorInfo("请求管理员审批信息失败！");
          break;
        case 531:
          showAuzAlert();
          // Polls every 1000 ms after a 1000 ms delay; each poll starts a new SmsAuzThread that
          // posts 533 on approval.
          mTimer = new Timer();
          mTimer.schedule(auztimerTask(), 1000, 1000);

          //审批超时处理
          auzTimeoutTask = new Runnable() {
            @Override
            public void run() {
              mTimer.cancel();
              AuzAlertClose();
              showAlertErrorInfo("等待管理员审批超时！");
            }
          };
          // Timeout of 3 * 60 * 1000 = 180000 ms; if 533 has not arrived by then, the runnable
          // stops the polling timer and closes the waiting dialog.
          handler.postDelayed(auzTimeoutTask, 3 * 60 * 1000);
          break;
        // Approval arrived: the timeout is removed before the dialog closes, so it cannot fire
        // after the user has moved on.
        case 533:
          handler.removeCallbacks(auzTimeoutTask);
          AuzAlertClose();
          mTimer.cancel();
          gotoMenuActivity();
          break;
        // Message 530 clears the password field.
        case 530:
          password.setText("");
          break;
        default:
          break;
      }
      super.handleMessage(msg);
    }
  };
  // a TimerTask can be scheduled only once: each wait for approval polls with its own
  private TimerTask auztimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
        // 534 has no case in handleMessage and falls to default, so a poll that is not yet
        // approved changes nothing.
        SmsAuzThread sat = new SmsAuzThread(handler, 533, 534, userData);
        sat.start();
      }
    };
  }
  /*管理员审批提示框*/
  private AlertDialog mAuzDialog;
  /*审批超时处理任务*/
  private Runnable auzTimeoutTask;
  /**
   * Client IP from the primary response, copied onto secondary responses.
   */
  private String mClientIp;
  private TextView mForgotPasswordTv;
  /**
   * 输入信息不完整时不允许自动登陆
   */
  boolean mIsCanLogin = true;
  /*
   * 查询二维码授权状态
   */
  private Runnable QRTask = new Runnable() {
    // Posted once each time the companion app returns from QR authorization (request 36023); it
    // starts one QRCHECKAT status query.
    @Override
    public void run() {
      log.d("QRTask called");
      new QRCHECKAT().execute("");
    }
  };
  /**
   * Hardware certificate info written by the showTFCertInfo worker thread and read in its
   * UI-thread runnable.
   */
  SPX509Info xinfo = null;

  public static String getGetPinCode() {
    return getPinCode;
  }

  public static void setGetPinCode(String getPinCode) {
    LoginActivity.getPinCode = getPinCode;
  }

  /**
   * The base context is wrapped by Language.setLocale before any resource lookup, so getString
   * returns text in the chosen language.
   */
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(Language.setLocale(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    log.w("LoginActivity.onCreate");
    // Sets the OEM name in the SDK before the SDK is used further.
    if (GlobalApp.isOemZsh()) {
      log.w("LoginActivity.onCreate: set OEM Name asd examplecorp");
      SPOEM.setOEMName("sinopec");
    }

    // VPN 登录过程中的界面安全性设置
    VpnClientUtil.setWindowSecureFlag(this);

    SPVPNTool.getSDKNetStatus();
    // Paired with setVpnLoginProcessing(false) in onDestroy.
    VpnClientUtil.setVpnLoginProcessing(true);
    mContext = getApplicationContext();
    back = (LinearLayout) findViewById(R.id.back);
    back.setOnClickListener(this);
    // Pans the window instead of resizing it when the keyboard opens.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    View loginView = findViewById(R.id.activity_login_layout);
    slidingLayout = (SlidingLayout) findViewById(R.id.login_slidingLayout);
    loginView.setClickable(true);
    // Lets swipes on the login view drive the sliding layout that holds the server list.
    slidingLayout.setScrollEvent(loginView);

    mTFCertInfoText = (TextView) findViewById(R.id.login_key_cert_info_text);
    mTFCertInfoText.setVisibility(View.GONE);

    navigate_authtype = (ImageOrTextView) findViewById(R.id.navigate_authtype);
    navigate_user = (ImageOrTextView) findViewById(R.id.navigate_user);
    navigate_pass = (ImageOrTextView) findViewById(R.id.navigate_pass);
    navigate_phone = (ImageOrTextView) findViewById(R.id.navigate_phone);
    navigate_code = (ImageOrTextView) findViewById(R.id.navigate_smscode);
    navigate_otp = (ImageOrTextView) findViewById(R.id.img_tv_otp);
    rand_pass = (EditText) findViewById(R.id.login_random_number);
    tv_bjca_chguser = (TextView) findViewById(R.id.tv_bjca_user);

    // The activity class is loaded by name at run time; if it is not present, the exception is
    // printed and nothing opens.
    tv_bjca_chguser.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          Intent intent = new Intent(LoginActivity.this, Class.forName("bjca.BjcaActivity"));
          intent.setPackage(getPackageName());
          startActivityForResult(intent, REQUEST_CODE_BJCA_REGISTER);
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
    });

    //用户数据获取
    Bundle bundle;
    // PublicData serves as a process-wide cache: once portal and userData are set there, later
    // instances reuse them and ignore the intent extras.
    if (PublicData.portal == null) {
      log.d("init PublicData.portal");
      try {
        bundle = getIntent().getExtras();
        if (bundle == null) {
          finish();
        }
        // A missing or failing extra calls finish().
        portal = (GetPortal) IntentExtraUtils.getSerializable(bundle, "portal");
        if (portal != null) {
          PublicData.portal = portal;
        } else {
          log.e("portal is null");
          finish();
        }
      } catch (Exception e) {
        log.e("portal failed : " + e);
        finish();
      }
    } else {
      portal = PublicData.portal;
    }
    //用户信息获取
    if (PublicData.userData == null) {
      log.d("init PublicData.userData");
      try {
        bundle = getIntent().getExtras();
        if (bundle == null) {
          finish();
        }
        userData = (UserData) IntentExtraUtils.getSerializable(bundle, "userData");
        if (userData != null) {
          PublicData.userData = userData;
        } else {
          log.e("userData is null");
          finish();
        }
      } catch (Exception e) {
        log.e("userData failed : " + e);
        finish();
      }
    } else {
      userData = PublicData.userData;
    }
    log.i("LoginActivity.onCreate: userData=" + userData);
    log.i("port is " + userData.getPort());

    //密码策略
    passwdPolicy = portal.getPasswdPolicy();
    // The password policy is copied onto userData so the change-password screen can read it from
    // the same object.
    userData.setPasswdPolicy(passwdPolicy);
    //清除保存的登录用户信息
    if (userData.getLstLoginUserInfo() != null) {
      // Clears the users recorded in an earlier session; loginSuccess and subAuthSuccess fill the
      // list again.
      log.d("LoginActivity clean lstLoginUserInfo");
      userData.getLstLoginUserInfo().clear();
      userData.setLstLoginUserInfo(null);
    }

    // Optional PIN from the launching intent; showTFCertInfo prefers it over GlobalApp.PIN_CODE.
    pin_code = getIntent().getStringExtra("pin");
    //数据库是否存在旧保存记录
    loginInfoDB = LoginInfoDB.getInstance(this);
    // History is keyed by GlobalApp.alias_ip, not by userData.getIp(); saveLoginInfo writes rows
    // with the same key.
    String host = GlobalApp.alias_ip;

    mLastLoginInfo = loginInfoDB.findByHostAndPort(host, userData.getPort(), 1);
    linearAuthList = (LinearLayout) findViewById(R.id.linear_auth_list);
    linearType = (LinearLayout) findViewById(R.id.linear_type);
    linearCertPath = (LinearLayout) findViewById(R.id.linear_cert_path);
    linearUser = (LinearLayout) findViewById(R.id.linear_user);
    linearPassword = (LinearLayout) findViewById(R.id.linear_password);
    linearCommand = (LinearLayout) findViewById(R.id.linear_command);
    linearRandomNumber = (LinearLayout) findViewById(R.id.linear_random_number);
    linearPhoneNumber = (LinearLayout) findViewById(R.id.linear_phone_number);
    mSmsTimerTxt = (TextView) findViewById(R.id.sms_timer_txt);
    mSmsSendIcon = (ImageView) findViewById(R.id.login_sendsms_Button);

    linearIsSaveInfo = (LinearLayout) findViewById(R.id.linear_isSave_info);
    // The save-info row starts hidden.
    linearIsSaveInfo.setVisibility(View.GONE);
    qr_login_switch = (LinearLayout) findViewById(R.id.qr_switch);
    login_view_bottom = (LinearLayout) findViewById(R.id.login_view_bottom);
    login_view_top = (LinearLayout) findViewById(R.id.login_view_top);

    //控件初始化
    autoLoginCBox = (CheckBox) findViewById(R.id.auto_login);
    savePasswdCBox = (CheckBox) findViewById(R.id.save_pasword);

    login_ip = (EditText) findViewById(R.id.login_ip);
    login_cert_path = (EditText) findViewById(R.id.login_cert_path);
    login_type = (EditText) findViewById(R.id.login_type);
    login_auth = (TextView) findViewById(R.id.login_auth);

    user_name = (EditText) findViewById(R.id.login_user);
    password = (EditText) findViewById(R.id.login_password);
    switch_tv = (TextView) findViewById(R.id.switch_tv);
    switch_img = (ImageView) findViewById(R.id.switch_img);
    download_secid_tv = (TextView) findViewById(R.id.download_secid_tv);
    quick_login_img = (LinearLayout) findViewById(R.id.quick_login_img);
    get_totp = (TextView) findViewById(R.id.totp_quick_get);
    secid_auth_totp = (TextView) findViewById(R.id.secid_pass_img);
    pass_eye = (ImageView) findViewById(R.id.pass_eye);
    // When getAutoLoginFlag holds, the eye keeps the password masked and shows a hint, so a stored
    // password used for auto login cannot be revealed.
    pass_eye.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The field is currently visible when its input type equals TEXT | VISIBLE_PASSWORD; the
        // toggle asks for the opposite.
        boolean passVisible = password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ? false : true;
        passVisible = getAutoLoginFlag(0) ? false : passVisible;
        if (getAutoLoginFlag(0)) {
          Toast.makeText(getApplicationContext(), getString(R.string.auto_eye_pass_hint), Toast.LENGTH_SHORT).show();
        }
        setPassVisible(passVisible);
      }
    });

    // Focus on either field highlights that field's row and clears the other; the focus flag
    // itself is ignored.
    user_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        linearUser.setBackgroundResource(R.drawable.login_selector_selected);
        linearPassword.setBackgroundResource(R.drawable.login_selector);
      }
    });
    password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        linearUser.setBackgroundResource(R.drawable.login_selector);
        linearPassword.setBackgroundResource(R.drawable.login_selector_selected);
      }
    });
    //密码输入框的观测
    password.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Once the field is emptied the eye comes back; initLoginInfo hides it when it fills in a
        // saved password.
        if (TextUtils.isEmpty(s.toString())) {
          setPassEyeVisible(true);
        }
      }
    });
    /*手机号或邮箱 焦点选择*/
    findViewById(R.id.login_phone_number).setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        linearPhoneNumber.setBackgroundResource(R.drawable.login_selector_selected);
        linearRandomNumber.setBackgroundResource(R.drawable.login_selector);
      }
    });
    /*验证码 焦点选择*/
    findViewById(R.id.login_random_number).setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        linearPhoneNumber.setBackgroundResource(R.drawable.login_selector);
        linearRandomNumber.setBackgroundResource(R.drawable.login_selector_selected);
      }
    });

    login_command = (EditText) findViewById(R.id.login_command);
    login_phone = (EditText) findViewById(R.id.login_phone_number);
    login_button = (Button) findViewById(R.id.login_button);
    return_button = (Button) findViewById(R.id.return_button);
    mForgotPasswordTv = (TextView) findViewById(R.id.forgot_password_tv);

    //切换二维码控件
    qr_login_switch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Switches to whichever panel is not showing now.
        if (login_view_top.getVisibility() == View.VISIBLE) {
          qr_view_switch(true);
        } else if (login_view_bottom.getVisibility() == View.VISIBLE) {
          qr_view_switch(false);
        }
      }
    });

    //扫描登录
    quick_login_img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        log.d("login_view_bottom click");
        // Fetches QR data in the background; on success quick_login hands it to the companion app.
        new QRGETAT().execute("");
      }
    });
    /*TOTP获取*/
    get_totp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Asks the companion app for a TOTP; onActivityResult case 36024 reads the returned token.
        LibSecIDSDKLite.generateToken(LoginActivity.this, "", 443, "", true);
      }
    });
    /*调起secid验证 填充*/
    secid_auth_totp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callQAXID();
      }
    });
    /*下载secid*/
    download_secid_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Download page on the gateway: the domain replaces the IP for one OEM.
        String url = "https://" + userData.getIp() + ":" + userData.getPort() + "/sectoken.php";
        if (GlobalApp.isOemCEIC()) {
          url = "https://" + userData.getDomain() + ":" + userData.getPort() + "/sectoken.php";
        }
        log.d("secid url:" + url);
        Uri uri = Uri.parse(url);
        Intent download_secid = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(download_secid);
      }
    });
    // Records the companion app package and hides the download link when one is installed.
    checkIdStatus();

    login_ip.setText(userData.getDomain());
    //不可点击
    login_type.setFocusable(false);
    // The certificate path is filled from the ApplyCertActivity result (request 1), not typed.
    login_cert_path.setFocusable(false);

    // Must exist before initLoginTypeList and any certificate flow that reads it.
    certsDB = new CertsDB(this);

    log.d("set changePasswdMask == false");
    // Resets the shared changePasswdMask flag in MsgSacTag at every login screen start.
    MsgSacTag.changePasswdMask = false;
    // Header and footer are inflated once and reused by every initLoginTypeList call.
    footView = (LinearLayout) LayoutInflater.from(LoginActivity.this).inflate(R.layout.list_footer, null);
    headView = (LinearLayout) LayoutInflater.from(LoginActivity.this).inflate(R.layout.list_header, null);
    //初始化加载 设置
    initLoginTypeList(setAuthList(portal));

    // The help button gets a click listener but starts INVISIBLE.
    ImageButton helpButton = (ImageButton) findViewById(R.id.helpButton);
    helpButton.setOnClickListener(this);
    helpButton.setVisibility(View.INVISIBLE);
    /*申请证书导航*/
    (findViewById(R.id.login_applyCertButton)).setOnClickListener(this);
    (findViewById(R.id.btn_select_login_auth)).setOnClickListener(this);
    (findViewById(R.id.login_cert_path)).setOnClickListener(this);
    // The auth list row, its label and its button all open HistoryActivity through onClick.
    linearAuthList.setOnClickListener(this);
    login_button.setOnClickListener(this);
    return_button.setOnClickListener(this);
    mSmsSendIcon.setOnClickListener(this);
    savePasswdCBox.setOnClickListener(this);
    login_auth.setOnClickListener(this);
    mForgotPasswordTv.setOnClickListener(this);


    // For this OEM, text labels replace the icons, with a fixed width of 86 for English, and hints
    // are cleared so the labels carry the meaning.
    if (GlobalApp.isOemZsh()) {
      displayCertList(false);
      navigate_authtype.setTextMode(true);
      navigate_user.setTextMode(true);
      navigate_pass.setTextMode(true);
      navigate_phone.setTextMode(true);
      navigate_code.setTextMode(true);
      navigate_otp.setTextMode(true);
      if (Language.isEnglish()) {
        navigate_authtype.setTextWidth(this, 86);
        navigate_user.setTextWidth(this, 86);
        navigate_pass.setTextWidth(this, 86);
        navigate_phone.setTextWidth(this, 86);
        navigate_code.setTextWidth(this, 86);
        navigate_otp.setTextWidth(this, 86);
      }
      user_name.setHint("");
      password.setHint("");
      rand_pass.setHint("");
      login_command.setHint("");
    }

    //MQTT 启动
    StartMqtt(PublicData.userData);

    // Cleared here; saveLocaluserInfo sets it again when a primary login is sent.
    GlobalApp.login_data.username = "";
    //钉钉登录
    if (GlobalApp.isOemDingDing()) {
      // Deep-link logins: each one picks its server from the portal list and submits at once when
      // the intent carries data.
      loginDingDing();
    }

    // Always called so the send-code button gets its listener; the rest of the method runs only
    // for its OEM.
    initSinopecZBUI();
    //zssz
    if (GlobalApp.isOemZSSZ()) {
      loginZSSZ();
    }

    // Saved "autoBox" preference that also triggers an auto-login attempt.
    SharedPreferences preferences = getSharedPreferences("addr_info", Context.MODE_PRIVATE);
    boolean autoBox = preferences.getBoolean("autoBox", false);
    // attemptAutoLogin applies its own rules and only schedules message 283 when they pass.
    if (userData.isFirstLogin() || GlobalApp.isOemMaipu() || autoBox) {
      // 第一次登录，自动登录
      log.i("LoginActivity.onCreate: attempt Auto Login for First Login or Oem Maipu");
      attemptAutoLogin(800);
    }

    // A non-empty token means fingerprint login is set up; the dialog then gates its use.
    String extraToken = isFingerprintLoginEnable(getApplicationContext());
    // loginRequest may still be null when no login has started, so one is built here to carry
    // extra_token.
    if (loginRequest == null) {
      setLoginInfo(userData.getIp());
    }
    loginRequest.extra_token = extraToken;
    if (!extraToken.isEmpty()) {
      FingerDialogFragment fingerDialogFragment = new FingerDialogFragment();
      fingerDialogFragment.setCallback(new FingerDialogFragment.IFingerprintCallback() {
        @Override
        public void fingerAuthSuccess() {
          // The stored token is cleared before use, so it serves one login. loginToServer is
          // called directly because runLogin would rebuild loginRequest through setLoginInfo and
          // drop extra_token.
          SharedPreferences preferences = getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE);
          preferences.edit().putString("extra_token", "").apply();
          loginToServer();
        }
      });

      fingerDialogFragment.show(getSupportFragmentManager(), "tag");
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only logs; the deep-link data is read from getIntent() during onCreate.
    log.i("onNewIntent: intent=" + intent.toUri(0));
  }

  /**
   * 配置页关闭且已有登录信息时，禁止编辑登录界面
   */
  private void handleMaipuView() {
    // Fields are locked only when the server configuration page is closed and a history row exists
    // for the selected server.
    boolean enabled = true;
    if (SPPrefUtil.getVpnPrefBoolean(this, "server_config_page_close", false) && loginInfo != null) {
      enabled = false;
    }
    user_name.setEnabled(enabled);
    password.setEnabled(enabled);
    pass_eye.setEnabled(enabled);
    back.setEnabled(enabled);
    linearAuthList.setEnabled(enabled);
    login_auth.setEnabled(enabled);
    findViewById(R.id.btn_select_login_auth).setEnabled(enabled);
    findViewById(R.id.login_applyCertButton).setEnabled(enabled);
    login_cert_path.setEnabled(enabled);
  }

  private boolean hasCurPermissions(String per) {
    return AndPermission.hasPermissions(LoginActivity.this, new String[]{per});
  }

  private void curHasPermission() {
    // Checks the phone-state permission first and storage second, one at a time. Each grant comes
    // back through onRequestPermissionsResult, which calls this again, so runLogin runs only once
    // both are granted.
    int PHONE_PERMISSION = PackageManager.PERMISSION_GRANTED;
    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE)
            != PHONE_PERMISSION) {
      requestSPPopupMsgBox(getResources().getString(R.string.request_devices_permission),
              android.Manifest.permission.READ_PHONE_STATE, 1230);
    } else if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
            != PHONE_PERMISSION) {
      requestSPPopupMsgBox(getResources().getString(R.string.request_storage_permission),
              android.Manifest.permission.READ_EXTERNAL_STORAGE, 1231);
    } else {
      // Same reset as the login button: a one-step press always starts from the primary login.
      if (oneStepLogin) {
        mainAuthMask = true;
        isSinopecSendSms = false;
        isSendMsgClick = false;
      }
      runLogin(false);
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    log.e(" reqCode:" + requestCode + " permission:" + permissions.toString() + " grant:" + grantResults.toString());
    // 1230 and 1231 are the codes curHasPermission passes through requestSPPopupMsgBox.
    if (requestCode == 1230 || requestCode == 1231) {
      // A grant re-runs the permission chain; when the rationale is no longer offered, the dialog
      // pointing to the settings screen is shown.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        log.d("request permission success");
        curHasPermission();
      } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
          log.d("Show permission explanation dialog");
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
          log.d("Show permission explanation dialog");
        } else {
          log.e("device not support or Never ask again selected");
          showDialog(this);
        }
      }
    }
  }

  /**
   * Cannot be dismissed by an outside touch; the positive button opens the app's settings page.
   */
  public void showDialog(Context context) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
    builder.setTitle("提示");
    builder.setMessage("您目前还没有给应用授予权限， 请开启权限");
    builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        simpleSetting(context);
      }
    });
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        log.d("Authorization cancelled! %d ", which);
      }
    });
    builder.show().setCanceledOnTouchOutside(false);
  }

  public void simpleSetting(Context context) {
    // Opens the app details page for this package; if that start throws, the general settings
    // screen opens instead.
    Intent intent = new Intent();
    try {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      intent.setData(Uri.fromParts("package", context.getPackageName(), null));
      context.startActivity(intent);
    } catch (Exception e) {
      context.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
  }

  /**
   * @param message
   * @param reqPermission
   * @param reqPermissionCode
   */
  private void requestSPPopupMsgBox(String message, final String reqPermission, final int reqPermissionCode) {
    // Explains the need first; the runtime request is made only from the positive button.
    log.e("requestSPPopupMsgBox message" + message + " req:" + reqPermission);
    SPPopupMsgBox.msgbox(this, "提示", message, new SPPopupClosedListener() {

      @Override
      public void onDismissPositive(DialogInterface dialog) {
        // Runtime requests exist from API 23; below that, and when the permission is already held,
        // the chain goes on through curHasPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          log.d("build version sdk is > 23, need request permission camera.");
          if (ContextCompat.checkSelfPermission(getApplicationContext(), reqPermission)
                  != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{reqPermission}, reqPermissionCode);
          } else {
            log.d(reqPermission + " permission is configured");
            curHasPermission();
          }
        } else {
          curHasPermission();
        }
      }
    }, "确定", "取消", "");
  }

  /*
   * 点击事件处理
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back:
        // Logs out the session ticket of the last response, if there is one, before leaving.
        doLogout();
        onBackPressed();
        break;
      case R.id.btn_select_login_auth:
      case R.id.login_auth:
      case R.id.linear_auth_list:
        // HistoryActivity returns the chosen server and loginInfo with request code 6, which
        // onActivityResult applies through initLoginInfo.
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("host", getIntent().getStringExtra("host"));
        intent.putExtra("port", getIntent().getStringExtra("port"));
        bundle.putSerializable("portal", portal);
        bundle.putSerializable("userData", userData);
        intent.putExtras(bundle);
        startActivityForResult(intent, 6);
        break;
      case R.id.login_cert_path:
      case R.id.login_applyCertButton:
        int caSubtype = portal.getCert_flag();
        // See JUMPMASK: bit 2 of cert_flag decides whether ApplyCertActivity lets the user apply
        // for a certificate.
        if (((caSubtype >> 2) & JUMPMASK) == JUMPMASK) {
          userData.setAllowUserCert(true);
        } else {
          log.e("Cert_flag < 4 , so user must not apply cert file! num = " + caSubtype);
          userData.setAllowUserCert(false);
        }

        bundle = new Bundle();
        bundle.putSerializable("userData", userData);
        intent = new Intent();
        intent.setClass(LoginActivity.this, ApplyCertActivity.class);
        intent.putExtras(bundle);
        // Request 1 returns "certfilepath", which onActivityResult writes into the certificate
        // path field.
        startActivityForResult(intent, 1);
        break;
      case R.id.login_button: {
        // Hides the keyboard first so alerts and the progress state are not covered.
        hideKeyboard(v);
        // Standard builds check permissions first; curHasPermission then makes the same one-step
        // reset and calls runLogin.
        if (GlobalApp.isOemStandard()) {
          curHasPermission();
        } else {
          if (oneStepLogin) {
            mainAuthMask = true;
            isSinopecSendSms = false;
            isSendMsgClick = false;
          }
          runLogin(false);
        }
        break;
      }
      case R.id.return_button:
        finish();
        break;
      case R.id.login_sendsms_Button:
        smsSend();
        break;
      case R.id.helpButton: {
        bundle = new Bundle();
        intent = new Intent();
        intent.setClass(LoginActivity.this, HelpActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        break;
      }
      case R.id.save_pasword:
        // Auto login is only possible while the password is saved: unchecking save also unchecks
        // and locks auto login.
        if (savePasswdCBox.isChecked()) {
          autoLoginCBox.setClickable(true);
        } else {
          autoLoginCBox.setChecked(false);
          autoLoginCBox.setClickable(false);
        }
        break;
      case R.id.forgot_password_tv:
        openForgotPasswordActivity();
        break;
      default:
        break;
    }
  }

  protected void openForgotPasswordActivity() {
    // Passes the application context and TAG as the caller name.
    PwdManager.startForgotPasswordActivity(mContext, TAG);
  }

  @Override
  protected void onStart() {
    super.onStart();
    log.d("onStart");
    //通知
    String OEM_TITLE = getResources().getString(R.string.app_name);
    // Posts the offline notification each time the screen starts; runLogin replaces it with
    // "connecting".
    Notice.notice(this, OEM_TITLE, getResources().getString(R.string.notification_offline), getClass());
  }

  @Override
  public void onPause() {
    super.onPause();
    /* 安全模式下提示应用已切换到后台 */
    if (GlobalApp.safeMode) {
      // In safe mode, warns the user that the app went to the background.
      Toast.makeText(getApplicationContext(),
              getString(R.string.app_name) + "已切换到后台运行，注意劫持风险!",
              Toast.LENGTH_SHORT).show();
    }
  }

  /*管理员审批等待提示框*/
  private void showAuzAlert() {

    // The dialog cannot be cancelled by back or an outside touch; its one button only dismisses
    // it.
    View view = LayoutInflater.from(this).inflate(R.layout.smsauz_waitting, null);
    mAuzDialog = new AlertDialog.Builder(this).create();
    mAuzDialog.setTitle("等待中");
    mAuzDialog.setView(view);
    mAuzDialog.setCanceledOnTouchOutside(false);
    mAuzDialog.setCancelable(false);
    // The button closes the dialog only; the polling timer and the timeout are left to messages
    // 533 and the timeout runnable.
    mAuzDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.waitting_cancel_button), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    mAuzDialog.show();
  }

  private void AuzAlertClose() {
    // Guarded because both the approval path and the timeout call it.
    if (mAuzDialog != null && mAuzDialog.isShowing()) {
      mAuzDialog.dismiss();
    }
  }

  private boolean isAutoLogin(long delayTime) {
    boolean autoLogin = false;
    if (mLastLoginInfo != null && mLastLoginInfo.get_auto_connect() == 1) {
      autoLogin = true;
      if (server.getSubType() == 0) {
        if (server.qrcode_flag == 2) {
          autoLogin = false;
          log.d("authtype is local only allow qr, do not auto login");
        }
      } else if (server.getSubType() == 18 || server.getSubType() == 25
              || server.getSubType() == 24) {
        autoLogin = false;
        log.d("authtype is " + server.getSubType() + ", do not auto login");
      }
    }

    if (autoLogin) {
      handler.sendEmptyMessageDelayed(283, delayTime);
    }
    return autoLogin;
  }

  /**
   * 根据条件自动尝试登录
   * 尝试登录没有弹窗，直接进入之后的验证流程
   *
   * @param delayTime 延时
   * @return 是否发起自动登录
   */
  private boolean attemptAutoLogin(long delayTime) {
    // Needs both the last history row and a selected server; without either, nothing is scheduled.
    if (mLastLoginInfo == null) {
      log.i("attemptAutoLogin: mLastLoginInfo is null");
      return false;
    }

    if (server == null) {
      log.i("attemptAutoLogin: server is null");
      return false;
    }

    int aubType = server.getSubType();
    int qr_flag = server.qrcode_flag;
    int auto_connect = mLastLoginInfo.get_auto_connect();

    log.i("attemptAutoLogin: aubType=" + aubType + ", auto_connect=" + auto_connect
            + ", qrcode_flag=" + qr_flag);
    boolean autoLogin = true;
    // Rules: auto_connect must be 1; subtype 0 is refused only when qrcode_flag is 2; subtypes 18,
    // 24 and 25 are refused; every other subtype also needs checkLoginAutoEnabled. For example,
    // subtype 0 with qrcode_flag 1 auto-logs in without consulting checkLoginAutoEnabled.
    if (auto_connect != 1) {
      autoLogin = false;
    } else {
      if (aubType == 0) {
        log.w("attemptAutoLogin: aubType is AUTH_PROTOCOL_LOCAL");
        if (qr_flag != 2) {
          log.w("attemptAutoLogin: do auto login for qrcode_flag=" + qr_flag);
        } else {
          autoLogin = false;
          log.d("attemptAutoLogin: authtype is local only allow qr, do not auto login");
        }
      } else if (aubType == 18 || aubType == 25 || aubType == 24) {
        autoLogin = false;
        log.d("attemptAutoLogin: authtype is " + aubType + ", do not auto login");
      } else {
        if (checkLoginAutoEnabled()) {
          log.d("attemptAutoLogin: else auth type is " + aubType + ", do auto login");
        } else {
          autoLogin = false;
          log.w("attemptAutoLogin: Login Auto is not enabled, do not auto login");
        }
      }
    }

    log.i("attemptAutoLogin: autoLogin=" + autoLogin);

    if (autoLogin) {
      log.w("attemptAutoLogin: send message AUTO_LOGIN delayMillis=" + delayTime);
      // The login itself runs later from message 283, after the views have been filled.
      handler.sendEmptyMessageDelayed(283, delayTime);
    }

    return autoLogin;
  }

  /**
   * @return 是否满足自动登录条件
   */
  private boolean getAutoLoginFlag(long delayTime) {
    // The delay argument is not used. Returns true only when the last row has auto_connect 1 and
    // the server is not one of the excluded types; the password eye uses it to keep a stored
    // password masked.
    boolean getAutoLoginFlag = true;
    if (mLastLoginInfo != null && mLastLoginInfo.get_auto_connect() == 1) {
      if (server.getSubType() == 0) {
        if (server.qrcode_flag == 2) {
          getAutoLoginFlag = false;
          log.d("auth type is local only allow qr, do not auto login");
        }
      } else if (server.getSubType() == 18 || server.getSubType() == 25
              || server.getSubType() == 24) {
        getAutoLoginFlag = false;
        log.d("auth type is " + server.getSubType() + ", do not auto login");
      }
    } else {
      //密码框可编辑，密码随眼睛显隐
      getAutoLoginFlag = false;
    }
    return getAutoLoginFlag;
  }

  /*加载认证列表*/
  public ArrayList<HashMap<String, Object>> setAuthList(GetPortal portal) {
    // Each row has three keys: "login_auth_name" is shown by the adapter, "login_type_name" is
    // logged on click, and "login_type_class" holds the AuthServer that becomes server.
    ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
    log.i(" ***** setAuthList ");
    if (portal != null) {

      //是否显示证书认证项
      //0：认证服务器为1个的时候不显示
      //2：不显示
      if (portal.getShow_authen() == 0) {

        // show_authen 0 hides the type row when there is a single server; show_authen 2 always
        // hides it.
        if (portal.getAuthsvr_count() == 1) {
          displayCertList(false);
        }
      } else if (portal.getShow_authen() == 2) {
        displayCertList(false);
      }

      /*循环显示认证列表*/
      for (int i = 0; i < portal.getAuthsvr_count(); i++) {
        // The loop reads getAuthsvr_count() entries from getAuthsvr_list().
        AuthServer server = (AuthServer) portal.getAuthsvr_list().get(i);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("login_auth_name", server.getName());
        map.put("login_type_name", server.getSubName());
        map.put("login_type_class", server);
        lstImageItem.add(map);
      }
    } else {
      // Without portal data the user can only close the dialog, which finishes the activity; an
      // empty list is returned.
      AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
      mAlertDialog.setTitle(getResources().getText(R.string.alert_title));
      mAlertDialog.setMessage(getResources().getText(R.string.portalAlert_message));
      mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_close),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              });
      mAlertDialog.show();
    }

    return lstImageItem;
  }

  /*二次设置列表*/
  public ArrayList<HashMap<String, Object>> setSubAuthList(LoginResponse loginResponse) {
    // Builds a one-row list from the secondary fields of the response; the row shows the secondary
    // name under both keys.
    ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
    if (loginResponse != null) {
      AuthServer mAuthServer = new AuthServer();
      mAuthServer.setId(loginResponse.getAuthID());
      mAuthServer.setSubId(loginResponse.getSubAuthID());
      mAuthServer.setSubName(loginResponse.getSubAuthName());
      mAuthServer.setName(loginResponse.getAuther_name());
      mAuthServer.setSubType(loginResponse.getSubAuthType());
      mAuthServer.setSubUserName(loginResponse.getSubUserName());
      mAuthServer.setAuthTransFlag(loginResponse.getAuthTransFlag());
      mAuthServer.setTransName(loginResponse.getTransname());
      mAuthServer.setTransPwd(loginResponse.getTranspasswd());
      mAuthServer.setSMSAuthFlag(loginResponse.getSMSAuthFlag());
      mAuthServer.setCellPhone(loginResponse.getCellPhone());
      mAuthServer.setSmsSend(loginResponse.getSmsSend());

      // Only one row exists, so initLoginTypeList falls back to it unless the saved index 0 and
      // name happen to match it too.
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("login_auth_name", mAuthServer.getSubName());
      map.put("login_type_name", mAuthServer.getSubName());
      map.put("login_type_class", mAuthServer);
      lstImageItem.add(map);
    } else {
      AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
      mAlertDialog.setTitle(getResources().getText(R.string.alert_title));
      mAlertDialog.setMessage(getResources().getText(R.string.portalAlert_message));
      mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_close),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              });
      mAlertDialog.show();
    }

    return lstImageItem;
  }

  /*二次认证类型更新*/
  public void setSubAuthPortal(LoginResponse loginResponse) {
    // Rebuilding the list makes the secondary server the current server and refills the form for
    // it.
    initLoginTypeList(setSubAuthList(loginResponse));

    //二次认证登录时，若可以自动登录，执行自动登录
    log.i("LoginActivity.setSubAuthPortal: attemptA Auto Login");
    // A secondary step may also auto-login when the history row allows it.
    attemptAutoLogin(800);

  }

  /*验证用户输入*/
  private boolean judgeEditTextContent() {
    // Returns true when the form holds what the current server needs. Types that need nothing
    // typed pass first, then the one-step code fields, then username, password and OTP.
    int subType = server.getSubType();
    log.d("LoginActivity.judgeEditTextContent: subType=" + subType + ", oneStepLogin=" + oneStepLogin);
    // Deep-link subtypes 21 and 26 carry their codes in loginRequest, so the form is not checked
    // for those OEMs.
    if (GlobalApp.isOemDingDing() && subType == 21) {
      return true;
    }

    if (GlobalApp.isOemZSSZ() && subType == 26) {
      return true;
    }

    // Subtypes 16, 18, 19 and 24 pass without any field check.
    if (subType == 16 || subType == 18 || subType == 19 || subType == 24) {
      return true;
    }

    if (oneStepLogin) {
      // In one-step mode the choice between SMS (9) and OTP (20) comes from the saved preference,
      // not from server.
      int zshSubType = getUserPrefSubAuthType();
      log.d("LoginActivity.judgeEditTextContent: one Step Login zshSubType=" + zshSubType);
      // The SMS code is required except on the send-code press itself, which has not sent a code
      // yet.
      if (!isSinopecSendSms && zshSubType == 9) {
        //短信认证一次
        String rand_input = rand_pass.getText().toString().trim();
        if (TextUtils.isEmpty(rand_input)) {
          SPPopupMsgBox.popup(this, getString(R.string.point_title), getString(R.string.login_random_is_null));
          return false;
        }
      } else if (zshSubType == 20) {
        String otpcmd = login_command.getText().toString().trim();
        if (TextUtils.isEmpty(otpcmd)) {
          SPPopupMsgBox.popup(this, getString(R.string.point_title), getString(R.string.input_otp_null));
          return false;
        }
      }

    }
    //以下认证方式无需校验用户名密码
    if (((subType == 0) && (server.qrcode_flag != 0)) || subType == 5 || subType == 13 ||
            subType == 12 || subType == 9 || subType == 14) {
      // Subtype 0 with a QR flag, and subtypes 5, 9, 12, 13 and 14, skip the username and password
      // checks.
      return true;
    }

    /*用户名判断*/
    String userName = user_name.getText().toString().trim();
    // Checked after trimming, so a username of only spaces counts as empty.
    if ("".equals(userName)) {
      showAlertInfo(getResources().getString(R.string.login_name_is_null));
      return false;
    }

    // For this OEM a username alone is enough.
    if (GlobalApp.isOemBJCA()) {
      return true;
    }
    /*密码判断*/
    String passwd = password.getText().toString().trim();
    // Subtype 20 may leave the password empty; it is checked on the OTP field below instead.
    if ("".equals(passwd) && subType != 20) {
      showAlertInfo(getResources().getString(R.string.login_passwd_is_null));
      return false;
    }
    /*口令判断*/
    String otpcmd = login_command.getText().toString().trim();
    // The OTP row is checked only while it is visible; subtype 20 gets its own message.
    if (linearCommand.getVisibility() == View.VISIBLE
            && "".equals(otpcmd)) {
      showAlertInfo(subType != 20 ? getResources().getString(R.string.login_command_is_null) : "动态口令不能为空!");
      return false;
    }
    return true;
  }

  /**
   * @param isQR sec api callback
   */
  private void runLogin(boolean isQR) {
    //返回网络是否可用状态
    boolean isNetWork = true;
    // isNetWork starts true, so the body always runs.
    log.i("runLogin: isNetWork=" + isNetWork);
    if (isNetWork) {
      // A QR login carries its own uid and token, so the form is not validated.
      if (!isQR) {
        // 条件判断
        if (!judgeEditTextContent()) {
          return;
        }
      }

      // Replaces the offline notification posted in onStart.
      Notice.notice(this, getResources().getString(R.string.app_name), getResources().getString(R.string.notification_connecting), getClass());

      // Rebuilds loginRequest from the current fields, so the QR fields must be set after this
      // call.
      setLoginInfo(userData.getIp());
      if (isQR) {
        log.d("qr auth");
        loginRequest.qrcode_flag = 1;
        loginRequest.wifi_address = SPNetUtil.getWifiMac(this);
        loginRequest.setName(codeInfo.uid);
        loginRequest.setPassword(codeInfo.token);
      }
      log.i("=====runLogin=====isQR： " + isQR + "   mainAuthMask: " + mainAuthMask + "  subType: " + server.getSubType());
      // 主认证登录的条件判断
      if (mainAuthMask) {
        // Certificate login goes through CertificateThread, whose result comes back as message 96.
        if (server.getSubType() == 5) {
          log.i("[login][auth] Will send auth request to " + userData.getIp() + ":" + userData.getPort() + ", parameter {"
                  + "smxAlgCipher=" + portal.smxAlgCipher
                  + "}");
          // Hardware path: the PIN is verified first, and the thread starts with no CertInfo and
          // the portal cipher.
          if (portal.smxCertEnable) {
            SPAuthViewKit.verifySdcardPin(this, GlobalApp.PIN_CODE, portal.smxAlgCipher, portal.smxContainer, portal.smxApp,
                    new SPRunnable<String>() {
                      @Override
                      public void run() {
                        ct1 = new CertificateThread(handler, 96, null,
                                userData.getIp(), userData.getPort(), portal.smxAlgCipher);
                        ct1.start();
                        notifyLoginStarted("LoginActivity.runLogin:" + String.valueOf(ct1));
                        progressDialog(true);
                      }
                    });
          } else {
            // File path: the path field must not be empty, and it is kept in cert_filename for
            // saveLoginInfo.
            String editTxet = login_cert_path.getText().toString().trim();
            log.d("editTxet certpath is " + editTxet);
            if ("".equals(editTxet)) {
              showAlertInfo(getResources().getString(R.string.login_certPath_is_null));
              return;
            }
            cert_filename = editTxet;
            CertInfo certTmp = certsDB.findByFilename(editTxet);
            // No stored password for this file: a dialog asks for one and starts the thread from
            // its confirm button.
            if (certTmp == null) {
              //如果未输入密码，则弹出窗口，输入密码
              certTmp = new CertInfo();
              certTmp.setFilename(editTxet);
              showInputCertPasswdAlertInfo(certTmp, userData.getIp(), userData.getPort());
              return;
            } else { // 使用以前已经保存的密码
              // The stored password is used without asking.
              ct1 = new CertificateThread(handler, 96, certTmp,
                      userData.getIp(), userData.getPort(), "");
              ct1.start();
              notifyLoginStarted("LoginActivity.runLogin:AUTH_PROTOCOL_CERT=" + certTmp);
              notifyLoginProgress(20, "loginToServer");

              progressDialog(true);
            }
          }
        } else if (server.getSubType() == 19) {
          // Subtype 19: after PIN verification the key container, app and the String value
          // SPRunnable carries in mUserObject go into the request.
          progressDialog(false);
          SPAuthViewKit.verifySdcardPin(this, GlobalApp.PIN_CODE, "", server.sub_auth_key_container, server.sub_auth_key_app,
                  new SPRunnable<String>() {
                    @Override
                    public void run() {
                      loginRequest.key_container = server.sub_auth_key_container;
                      loginRequest.key_app = server.sub_auth_key_app;
                      loginRequest.key_pin = (String) mUserObject;
                      loginToServer();
                    }
                  });
        } else if (server.getSubType() != 22) {
          // Records the local credentials in userData before sending. Subtype 22 sends nothing
          // from here.
          saveLocaluserInfo(server);
          loginToServer();
        }
        // Locks the server picker in handler case 32 after this primary attempt.
        hide = true;
      }//二次认证条件判断
      else {
        // Secondary step: subAuth sends the ticket from the last response together with the fields
        // for the secondary type.
        subAuth(loginResponse, isQR);
        hide = false;
      }
    }
  }

  /**
   * 保存本地用户名和密码
   */
  void saveLocaluserInfo(AuthServer server) {
    // Marks local login on userData and stores name and the concatenated password for later reuse.
    log.i("save userInfo,use SSO");
    userData.setlocalUserLogin(true);
    String userName = user_name.getText().toString();
    String userPass1 = password.getText().toString();
    String userPass2 = login_command.getText().toString();
    // The password and the command field are joined: "abc" and "123456" give "abc123456".
    String passwd = userPass1 + userPass2;
    // These hints are the ones initLoginInfo sets for subtype 16, where the field holds a one-time
    // code; nothing is stored for them.
    if (password.getHint().toString().equals(getResources().getString(R.string.auth_secid)) ||
            password.getHint().toString().equals(getResources().getString(R.string.auth_pass_and_secid)) ||
            password.getHint().toString().equals(getResources().getString(R.string.auth_prefix_and_secid))) {
      log.d("local + secid auth, do not save password");
      passwd = "";
    }
    GlobalApp.login_data.username = userName;
    userData.setlocalUserLoginName(userName);
    userData.setlocalUserLoginPasswd(passwd);
  }

  /**
   * 显示隐藏主认证信息
   */
  private void displayAuthList() {
    // The list is hidden when show_authen is 0 with one server, or in one-step mode; otherwise it
    // is shown.
    int authListShow = portal.getShow_authen();
    int authListSize = portal.getAuthsvr_list().size();
    log.d("show authen is " + authListShow + ", AuthList size is " + authListSize);
    if (authListShow == 0 && authListSize == 1 || oneStepLogin) {
      linearAuthList.setVisibility(View.GONE);
    } else {
      linearAuthList.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 初始化显示登录列表
   *
   * @param lstImageItem
   */
  private void initLoginTypeList(final ArrayList<HashMap<String, Object>> lstImageItem) {
    // Rebuilds the list adapter, restores the saved selection, loads the matching history row,
    // fills the form and installs the click handler.
    loginTypeList = (ListView) findViewById(R.id.list_login_type);
    // 生成适配器的Item和动态数组对应的元素
    SimpleAdapter listItemAdapter = new SimpleAdapter(LoginActivity.this, lstImageItem, R.layout.listview_login_type_item,
            new String[]{"login_auth_name"}, new int[]{R.id.login_type});
    //设置为空，清除以前的Adapter
    loginTypeList.setAdapter(null);
    // 删除view
    if (headMask) {
      // The adapter is set to null first, and header and footer are removed before being added
      // again, so rebuilding never stacks them.
      log.d("remove HeaderView for historyVpnaddrList! res=" + loginTypeList.removeHeaderView(headView));
    }
    if (footMask) {
      log.d("remove FooterView for historyVpnaddrList! res=" + loginTypeList.removeFooterView(footView));
    }
    // Header and footer are added only for a non-empty list.
    if (lstImageItem != null && lstImageItem.size() > 0) {
      headMask = true;
      loginTypeList.addHeaderView(headView);// 添加列表头部
      log.d("add HeaderView for historyVpnaddrList");

      footMask = true;
      loginTypeList.addFooterView(footView);// 添加列表底部
      log.d("add FooterView for historyVpnaddrList");
    }
    loginTypeList.setAdapter(listItemAdapter);
    //恢复上次登录的Auth
    final SharedPreferences prefs = getSharedPreferences("com.welvobex.sslvpn.sp.sslvpn", MODE_PRIVATE);
    // Saved by loginSuccess after a primary success.
    mSelAuthServerId = prefs.getInt(SEL_AUTH_SVR_ID, 0);
    mSelAuthServerName = prefs.getString(SEL_AUTH_SVR_NAME, "");
    int i;
    // While scanning, server is set to each row; a row matches only when both its name and its
    // index equal the saved values.
    for (i = 0; i < lstImageItem.size(); i++) {
      server = (AuthServer) lstImageItem.get(i).get("login_type_class");
      if (server.getName().equals(mSelAuthServerName) && i == mSelAuthServerId) {
        // -1 marks a match for the check below.
        i = -1;
        break;
      }
    }
    // No match: the first row is used, and the loop's last assignment is replaced.
    if (i != -1) {
      //如果没有匹配到,就取第一个
      server = (AuthServer) lstImageItem.get(0).get("login_type_class");
    }
    // Carries the QR and secid flags of the last response onto the selected server, which matters
    // when the list is the one-row secondary list.
    if (loginResponse != null) {
      int qrFlag = loginResponse.qrcode_flag;
      int secidFlag = loginResponse.secid_flag;
      server.qrcode_flag = qrFlag;
      server.secid_flag = secidFlag;
    }
    log.d("select login type is " + server.getName());
    //历史获取数据（用户名、密码和认证方式）
    String host = GlobalApp.alias_ip;
    // loginInfo may be null; initLoginInfo then leaves the fields empty.
    loginInfo = loginInfoDB.findByField(host, userData.getPort(), server.getSubName(), server.getSubType(), null,
            CredentialType.chooseType(server));
    if (loginInfo == null) {
      log.e("loginInfo is null in db " + host + ":" + userData.getPort());
    }
    //加载最近登录信息
    initLoginInfo(server, loginInfo);

    // 设置监听器
    loginTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long idLong) {
        // Position 0 is the header and position size + 1 is the footer, so a data row is position
        // - 1; clicks on header or footer are ignored.
        if (position < 1 || position > lstImageItem.size()) {
          return;
        }
        HashMap<String, Object> item = lstImageItem.get(position - 1);
        String loginTypeName = (String) item.get("login_type_name");
        server = (AuthServer) item.get("login_type_class");

        log.d("click login type:" + loginTypeName);
        mSelAuthServerId = position - 1;
        mSelAuthServerName = server.getName();

        String host = GlobalApp.alias_ip;
        loginInfo = loginInfoDB.findByField(host, userData.getPort(), server.getSubName(), server.getSubType(), null,
                CredentialType.chooseType(server)
        );
        initLoginInfo(server, loginInfo);
        // Slides the server list away after a choice.
        slidingLayout.scrollToRightLayout();
      }
    });

    // Visibility is decided last, after the selection is known.
    displayAuthList();
  }

  /**
   * 判断是否需要隐藏二维码登录视图
   */
  public static boolean isNeedHideQRLoginAuthView(AuthServer server) {

    // The decision is made by PortalDataUtil; this wrapper only logs it.
    boolean needHide = PortalDataUtil.isNeedHideQRLoginAuthView(server);
    log.d("LoginActivity.isNeedHideQRLoginAuthView: result=%s, server=%s", needHide, server);
    return needHide;
  }

  /**
   * 二维码登录切换入口的显示
   */
  private void qr_switch_visible(AuthServer mAuthServer) {
    // The hide rule wins; otherwise qrcode_flag 1 shows the switch, and for one OEM it is hidden
    // in every case.
    if (isNeedHideQRLoginAuthView(mAuthServer)) {
      log.w("LoginActivity.qr_switch_visible: Need hide QR auth switch view.");
      qr_login_switch.setVisibility(View.GONE);
      return;
    }

    if (mAuthServer.qrcode_flag == 1) {
      qr_login_switch.setVisibility(View.VISIBLE);
    } else {
      qr_login_switch.setVisibility(View.GONE);
    }

    if (GlobalApp.isOemCEIC()) {
      qr_login_switch.setVisibility(View.GONE);
    }
  }

  /**
   * 历史数据信息显示
   */
  private void initLoginInfo(AuthServer mAuthServer, LoginInfo loginInfo) {
    // Fills the form for the chosen server and its history row, sets hints and field locks per
    // subtype, then lets initControls set row visibility.
    log.i("selected login info => name " + mAuthServer.getName() + ", auth id " + mAuthServer.getSubType());
    mTFCertInfoText.setVisibility(View.GONE);
    login_button.setVisibility(View.VISIBLE);

    // Focus is turned on just to set the text and then off again, so these fields stay
    // non-editable.
    login_auth.setFocusable(true);
    String authType = mAuthServer.getName();
    login_auth.setText(authType);//主认证名称
    login_auth.setFocusable(false);//不可选择认证类型

    login_type.setFocusable(false);
    login_type.setText(mAuthServer.getSubName());//类型名称
    login_type.setFocusable(false);

    user_name.setFocusable(true);
    password.setFocusable(true);
    login_cert_path.setFocusable(true);

    // In one-step mode the typed values survive a change of server.
    if (!oneStepLogin) {
      user_name.setText("");//设置用户名
      password.setText("");//设置密码
      login_cert_path.setText("");
      login_command.setText("");
      login_phone.setText("");

      login_phone.setFocusable(true);
      mIsCanLogin = true;
      certinfo_sb = null;
    }

    // Subtype 16 picks one of three hints from secid_flag 0, 1 or 2; other code matches on these
    // hint strings to treat the field as a one-time code.
    if (mAuthServer.getSubType() == 16) {
      if (mAuthServer.secid_flag == 0) {
        password.setHint(getResources().getString(R.string.auth_secid));
      } else if (mAuthServer.secid_flag == 1) {
        password.setHint(getResources().getString(R.string.auth_pass_and_secid));
      } else if (mAuthServer.secid_flag == 2) {
        password.setHint(getResources().getString(R.string.auth_prefix_and_secid));
      }

      // The password is masked and the eye is removed; the SecID button takes its place.
      setPassVisible(false);
      pass_eye.setVisibility(View.GONE);
      secid_auth_totp.setVisibility(View.VISIBLE);
    } else {
      password.setHint(getResources().getString(R.string.input_passwd));
      pass_eye.setVisibility(View.VISIBLE);
      secid_auth_totp.setVisibility(View.GONE);
    }

    if (mAuthServer.getSubType() == 19) {
      // For this OEM the PIN is asked for once through PinCodeActivity (request 36025); once it is
      // known, the hardware certificate info is read directly.
      if (GlobalApp.isOemMaipu()
              && TextUtils.isEmpty(getGetPinCode())) {
        startActivityForResult(new Intent(this, PinCodeActivity.class),
                36025);
      } else {
        showTFCertInfo();
      }
    }

    // 是否记录用户密码
    int isSavePwd = 0;
    // Order matters: the saved flag comes first, then GlobalApp.isOemJtyh() forces 0, then
    // GlobalApp.isOemMaipu() forces 1 whenever a row exists.
    if (loginInfo != null && loginInfo.get_save_pwd() == 1) {
      isSavePwd = 1;
    }
    if (GlobalApp.isOemJtyh()) {
      isSavePwd = 0;
    }
    if (loginInfo != null && GlobalApp.isOemMaipu()) {
      isSavePwd = 1;
    }
    // Sets QR switch visibility early; initControls sets it again later.
    qr_switch_visible(mAuthServer);
    // Subtype 9 is shown under the SMS label that smsSend compares against to pick the SMS
    // channel.
    if (mAuthServer.getSubType() == 9) {
      login_type.setText("短信认证");//类型名称
      if (GlobalApp.isOemZsh()) {
        log.d("oem name is zsh_otp, can not input phone number, linearAuthList is " + linearAuthList.getVisibility());
        login_phone.setFocusable(false);
      } else {
        login_phone.setHint(getResources().getString(R.string.input_phone_number));

      }
      // With a server-provided phone and flag 1, the number is filled and locked.
      if (mAuthServer.getSMSAuthFlag() == 1
              && !TextUtils.isEmpty(mAuthServer.getCellPhone())) {
        setLoginPhone(mAuthServer.getCellPhone());
        login_phone.setFocusable(false);
        log.i("zsh oem sendSms:" + isSinopecSendSms);
        // The code is sent automatically only while the auth list is visible; in one-step mode the
        // list is hidden, so sending waits for the send-code button.
        if (mAuthServer.getSmsSend() == 1 && linearAuthList.getVisibility() == View.VISIBLE) {
          isSinopecSendSms = false;
          smsSend();
        }
      }
    } else if (mAuthServer.getSubType() == 14) {
      login_type.setText("邮件认证");//类型名称
      login_phone.setHint(getResources().getString(R.string.input_email));
      // Same for mail with flag 2; smsSend checks the address format for this channel.
      if (mAuthServer.getSMSAuthFlag() == 2
              && !TextUtils.isEmpty(mAuthServer.getCellPhone())) {
        setLoginPhone(mAuthServer.getCellPhone());
        login_phone.setFocusable(false);

        if (mAuthServer.getSmsSend() == 1 && linearAuthList.getVisibility() == View.VISIBLE) {
          isSinopecSendSms = false;
          smsSend();
        }
      }
    } else if (mAuthServer.getSubType() == 12) {
      login_type.setText("SecID认证");
    }

    // One-step mode stops here, so the transfer-flag filling below does not overwrite what the
    // user typed.
    if (oneStepLogin) {
      log.d("oneStepLogin enable, do not update ui in subAuth");
      return;
    } else {
      user_name.setFocusable(true);
      password.setFocusable(true);
      login_cert_path.setFocusable(true);
      login_command.setFocusable(true);
    }
    /**
     * 根据用户名/密码透传标志填充输入框
     */
    if (mAuthServer.getAuthTransFlag() == 0) {
      // Transfer flag 0: values come from history when the password is saved, and mIsCanLogin is
      // cleared when either field stays empty.
      log.v("no trans user and passwd");
      // Subtype 13 takes the username from the server's sub-user name and only the password from
      // history.
      if (13 == mAuthServer.getSubType()) {
        user_name.setText(mAuthServer.getSubUserName());//设置用户名

        //密码是否保存？分支
        if (isSavePwd != 0) {
          password.setText(loginInfo.getUserpwd());//设置密码
          setPassEyeVisible(false);
        } else {
          password.setText("");
        }

        //判断是否自动登录
        if (TextUtils.isEmpty(user_name.getText())
                || TextUtils.isEmpty(password.getText())) {
          // Blocks the delayed auto login of message 283.
          mIsCanLogin = false;
        }
      } else if (5 == mAuthServer.getSubType()) {
        if (isSavePwd != 0) {
          login_cert_path.setText(loginInfo.getCert_filename());//设置证书名称
          login_cert_path.setFocusable(false);
        }

        //判断是否自动登录
        if (TextUtils.isEmpty(login_cert_path.getText())) {
          // A certificate login auto-runs only with a saved path.
          mIsCanLogin = false;
        }
      } else {
        if (isSavePwd != 0) {
          user_name.setText(loginInfo.getUsername());//设置用户名
          password.setText(loginInfo.getUserpwd());//设置密码
          setPassEyeVisible(false);
        } else {
          user_name.setText("");
          password.setText("");
        }

        //判断是否自动登录
        if (TextUtils.isEmpty(user_name.getText())
                || TextUtils.isEmpty(password.getText())) {
          mIsCanLogin = false;
        }
      }
    } else if (mAuthServer.getAuthTransFlag() == 1) {
      // Transfer flag 1: the server supplies the username, the password has to be typed, so auto
      // login is blocked.
      log.v("trans user and no trans passwd");
      if (mAuthServer.getSubType() == 13) {
        user_name.setText(mAuthServer.getSubUserName());//设置用户名
        user_name.setFocusable(false);
        password.setText("");
      } else if (mAuthServer.getSubType() == 5) {
        if (loginInfo != null) {
          login_cert_path.setText(loginInfo.getCert_filename());//设置证书名称
          login_cert_path.setFocusable(false);
        }
        user_name.setText("");
        password.setText("");
      } else if (mAuthServer.getSubType() == 12) {
        user_name.setText("");
        password.setText("");
      } else {
        user_name.setText(mAuthServer.getTransName());//设置用户名
        user_name.setFocusable(false);
        password.setText("");
      }
      // Set last, after every subtype branch.
      mIsCanLogin = false;
    } else if (mAuthServer.getAuthTransFlag() == 2) {
      // Transfer flag 2: the server supplies both name and password, except that subtype 20 gets
      // only the name; these logins may auto-run.
      log.v("trans user and passwd");
      if (mAuthServer.getSubType() == 13) {
        user_name.setText(mAuthServer.getSubUserName());//设置用户名
        user_name.setFocusable(false);
        password.setText(mAuthServer.getTransPwd());//设置密码
        password.setFocusable(false);
      } else if (mAuthServer.getSubType() == 5) {
        if (loginInfo != null) {
          login_cert_path.setText(loginInfo.getCert_filename());//设置证书名称
          login_cert_path.setFocusable(false);
        }
        user_name.setText("");
        password.setText("");
      } else if (mAuthServer.getSubType() == 12) {
        user_name.setText("");
        password.setText("");
      } else if (mAuthServer.getSubType() == 20) {
        user_name.setText(mAuthServer.getTransName());//设置用户名
        user_name.setFocusable(false);
        password.setText("");
      } else {
        user_name.setText(mAuthServer.getTransName());//设置用户名
        user_name.setFocusable(false);
        password.setText(mAuthServer.getTransPwd());//设置密码
        password.setFocusable(false);
      }
      mIsCanLogin = true;
    }

    /**
     * 认证方式控制
     */
    initControls(mAuthServer);

    // Subtypes 25 and 24 show the sub-user name and change the password field's hint; for 24 the
    // username row is hidden.
    if (mAuthServer.getSubType() == 25) {
      user_name.setText(mAuthServer.getSubUserName());
      user_name.setEnabled(false);
      password.setHint(R.string.input_random_number);
      password.setText("");
    } else if (mAuthServer.getSubType() == 24) {
      login_type.setText("企信APP认证");
      linearUser.setVisibility(View.GONE);
      user_name.setText(mAuthServer.getSubUserName());
      password.setHint(R.string.hint_bonc_code);
      password.setText("");
    } else if (mAuthServer.getSubType() != 22) {
      // Subtype 9 keeps the username field as it is; other subtypes re-enable it and hide
      // tv_bjca_chguser.
      if (mAuthServer.getSubType() != 9) {
        user_name.setEnabled(true);
        user_name.setHint(getString(R.string.input_name));
        tv_bjca_chguser.setVisibility(View.GONE);
      } else {
        String cellPhone = mAuthServer.getCellPhone();
        // isPhoneValid only rejects numbers for one OEM. When the server asks for phone input and
        // the number fails, the SMS rows and the login button are hidden and an error text is
        // shown; which resource id is used depends on whether the number is empty.
        if (!isPhoneValid(cellPhone) && loginResponse != null && loginResponse.SMSPhoneInput == 1) {
          linearRandomNumber.setVisibility(View.GONE);
          linearPhoneNumber.setVisibility(View.GONE);
          login_button.setVisibility(View.GONE);
          mTFCertInfoText.setVisibility(View.VISIBLE);
          mTFCertInfoText.setTextColor(Color.RED);
          mTFCertInfoText.setHeight(400);
          int resId = TextUtils.isEmpty(cellPhone) ? 213909761 : 213909762;
          mTFCertInfoText.setText(XmlOperate.getXmlData(LoginActivity.this, resId));
        }
      }
    }

    // A TOTP is fetched at once for subtype 16 with secid_flag 0 and a username present, and for
    // two OEMs on any subtype 16. totpAutoCommit then submits the login when the token arrives.
    boolean auto_totp = false;
    // 自动获取totp
    if (!user_name.getText().toString().trim().isEmpty() && mAuthServer.getSubType() == 16) {
      if (mAuthServer.secid_flag == 0) {
        auto_totp = true;
      }
    }

    if (GlobalApp.isOemBfgy() || GlobalApp.isOemTianji()) {
      if (mAuthServer.getSubType() == 16) {
        auto_totp = true;
      }
    }
    if (auto_totp) {
      totpAutoCommit = true;
      callQAXID();
    }

    // For this OEM the type row stays hidden and the password hint stays empty.
    if (GlobalApp.isOemZsh()) {
      displayCertList(false);
      password.setHint("");
    }

    // Runs last so the locks apply on top of everything set above.
    if (GlobalApp.isOemMaipu()) {
      handleMaipuView();
    }
  }

  /**
   * 控件初始化
   *
   * @param mAuthServer
   */
  private void initControls(AuthServer mAuthServer) {
    // Sets which input rows, QR panel and type row show for the server. The certificate row starts
    // hidden, and each subtype branch shows what it needs.
    log.i("initControls login ui ");
    linearCertPath.setVisibility(View.GONE);
    // The hide rule overrides the QR flags: the account panel is forced even when qrcode_flag is 1
    // or 2.
    boolean needHideQRLoginAuthView = isNeedHideQRLoginAuthView(mAuthServer);
    log.w("LoginActivity.initControls: server name=%s, qrcode_flag=%s", mAuthServer.getName(), mAuthServer.qrcode_flag);
    log.w("LoginActivity.initControls: needHideQRLoginAuthView=%s", needHideQRLoginAuthView);
    if (needHideQRLoginAuthView) {
      log.w("LoginActivity.initControls: Need Hide qr view");
      qr_view_switch(false);
    } else if (mAuthServer.qrcode_flag == 1 || mAuthServer.qrcode_flag == 2) {
      log.w("LoginActivity.initControls: local or qr auth");
      qr_view_switch(true);
    } else {
      log.w("LoginActivity.initControls: default hide qr view");
      qr_view_switch(false);
    }
    // Sets the switch visibility again after the panel change.
    qr_switch_visible(mAuthServer);
    // Subtype 0 shows user and password for qrcode_flag 0 or 1; with qrcode_flag 2 the rows are
    // left as they were.
    if (mAuthServer.getSubType() == 0) {
      if (mAuthServer.qrcode_flag == 0) {
        linearCommand.setVisibility(View.GONE);
        linearUser.setVisibility(View.VISIBLE);
        linearPassword.setVisibility(View.VISIBLE);
      } else if (mAuthServer.qrcode_flag == 1) {
        linearCommand.setVisibility(View.GONE);
        linearUser.setVisibility(View.VISIBLE);
        linearPassword.setVisibility(View.VISIBLE);
      }
    } else if (mAuthServer.getSubType() == 5) {
      // With a hardware certificate the path row is INVISIBLE, so it keeps its space without
      // showing; with a file certificate the row is shown.
      linearCertPath.setVisibility(portal.smxCertEnable ? View.INVISIBLE : View.VISIBLE);
      linearCommand.setVisibility(View.INVISIBLE);
      linearUser.setVisibility(View.GONE);
      linearPassword.setVisibility(View.GONE);
    } else if (mAuthServer.getSubType() == 19) {
      // Subtype 19 keeps the path and password rows as INVISIBLE placeholders.
      linearCertPath.setVisibility(View.INVISIBLE);
      linearCommand.setVisibility(View.GONE);
      linearUser.setVisibility(View.GONE);
      linearPassword.setVisibility(View.INVISIBLE);
    } else if (mAuthServer.getSubType() == 6) {
      linearCommand.setVisibility(View.GONE);
      linearUser.setVisibility(View.GONE);
      linearPassword.setVisibility(View.GONE);
    } else if (mAuthServer.getSubType() == 9
            || mAuthServer.getSubType() == 14) {
      linearCommand.setVisibility(View.GONE);
      linearUser.setVisibility(View.GONE);
      linearPassword.setVisibility(View.GONE);
      linearRandomNumber.setVisibility(View.VISIBLE);
      linearPhoneNumber.setVisibility(View.VISIBLE);

    } else if (mAuthServer.getSubType() == 13) {
      linearCertPath.setVisibility(View.GONE);
      linearCommand.setVisibility(View.GONE);
      linearUser.setVisibility(View.VISIBLE);
      linearPassword.setVisibility(View.VISIBLE);
    } else if (mAuthServer.getSubType() == 12) {
      linearCommand.setVisibility(View.VISIBLE);
      linearUser.setVisibility(View.GONE);
      linearPassword.setVisibility(View.GONE);
    } else if (mAuthServer.getSubType() == 20) {
      linearCommand.setVisibility(View.VISIBLE);
      get_totp.setVisibility(View.GONE);
      linearUser.setVisibility(View.VISIBLE);
      linearPassword.setVisibility(View.GONE);
      login_command.setHint("请输入动态口令");
    } else if (mAuthServer.getSubType() == 18) {
      // Subtype 18 shows the QR panel and removes the switch, so the user cannot leave it.
      qr_view_switch(true);
      qr_login_switch.setVisibility(View.GONE);
    } else {
      linearCommand.setVisibility(View.GONE);
      linearUser.setVisibility(View.VISIBLE);
      linearPassword.setVisibility(View.VISIBLE);
    }
    /*主认证框是否需要编辑*/
    boolean editFlag = false;
    // Same id and sub id: the type row shows only when the sub name differs from the name, for
    // example "A" versus "B". show_authen 2, or 0 with a single server, hide it anyway. Different
    // ids always show it.
    if (mAuthServer.getId() == mAuthServer.getSubId()) {
      editFlag = !mAuthServer.getSubName().equals(mAuthServer.getName());
      if (portal.getShow_authen() == 0) {
        editFlag = (portal.getAuthsvr_count() == 1) ? false : editFlag;
      } else if (portal.getShow_authen() == 2) {
        editFlag = false;
      }

    } else {
      editFlag = true;
    }
    // When the QR view must be hidden, the account rows are forced visible and the type row
    // hidden.
    if (needHideQRLoginAuthView) {
      log.w("LoginActivity.initControls: Need hidden auth server edit view for server=%s", mAuthServer);
      log.w("LoginActivity.initControls: Force display username amd password login.");
      showAccountLoginView();
      editFlag = false;
    }
    // Applies the decision to the type row.
    displayCertList(editFlag);
  }

  /**
   * 显示帐号登录视图
   */
  public void showAccountLoginView() {
    // Shows the username and password rows.
    linearUser.setVisibility(View.VISIBLE);
    linearPassword.setVisibility(View.VISIBLE);
  }

  /**
   * 隐藏帐号登录视图
   */
  public void hideAccountLoginView() {
    linearUser.setVisibility(View.GONE);
    linearPassword.setVisibility(View.GONE);
  }

  void displayCertList(boolean isEdit) {
    // Toggles linearType, the row that holds login_type.
    linearType.setVisibility(isEdit ? View.VISIBLE : View.GONE);
  }

  /**
   * 认证成功后保存登录信息
   */
  private void saveLoginInfo(AuthServer server, boolean isMainAuth) {
    // Writes or updates the history row for the server that just succeeded, so the next start can
    // refill the form and apply the auto flags.
    log.d("save Login Info!");
    // The credential type decides which fields are stored: 3 stores no user or password, and 3 or
    // 4 store the certificate file name.
    final int creType = CredentialType.chooseType(server);
    int authsvrType = server.getSubType();
    String servername = server.getSubName();
    boolean isNew = false;
    if (loginInfo == null) {
      log.d("loginInfo is null, new a LoginInfo");
      loginInfo = new LoginInfo();
      loginInfo.setCerts_type(creType);
      isNew = true;
    } else {
      log.d("loginInfo is not null");
      int port = userData.getPort();

      // Even with a row loaded, it is looked up again by the current server's keys, because
      // loginInfo may belong to an earlier selection.
      loginInfo = loginInfoDB.findByField(GlobalApp.alias_ip, port, servername, authsvrType, null, creType);
      if (loginInfo != null) {
        log.d("find history loginInfo is not null");
      } else {
        log.d("find history loginInfo is null");
        loginInfo = new LoginInfo();
        loginInfo.setCerts_type(creType);
        isNew = true;
      }
    }

    loginInfo.setType(authsvrType);
    String add_time = TimeFormat.GetDateTime();
    loginInfo.setAdd_time(add_time);
    loginInfo.setHost(GlobalApp.alias_ip);
    loginInfo.setPort(userData.getPort());
    //保存是否自动登录和记住密码标志
    if (mLastLoginInfo != null) {
      // The save and auto flags always come from the last history row, not from the form
      // checkboxes.
      loginInfo.set_save_pwd(mLastLoginInfo.get_save_pwd());
      loginInfo.set_auto_connect(mLastLoginInfo.get_auto_connect());
    }
    loginInfo.setServername(servername);
    // Only credential type 4 marks the certificate as password-protected.
    int certUsePwd = creType == 4 ? 1 : 0;
    loginInfo.setIs_cert_use_pwd(certUsePwd);
    String cert_filename = "";
    if (creType == 3 || creType == 4) {
      cert_filename = this.cert_filename;
    }
    loginInfo.setCert_filename(cert_filename);
    String username = "";
    // Credential type 3 clears user, password and the save flag.
    if (creType == 3) {
      loginInfo.setUsername("");
      loginInfo.setUserpwd("");
      loginInfo.set_save_pwd(0);
    } else {
      username = user_name.getText().toString().trim();
      String passwd = password.getText().toString();
      // Same SecID hint check as saveLocaluserInfo: one-time codes are not stored.
      if (password.getHint().toString().equals(getResources().getString(R.string.auth_secid)) ||
              password.getHint().toString().equals(getResources().getString(R.string.auth_pass_and_secid)) ||
              password.getHint().toString().equals(getResources().getString(R.string.auth_prefix_and_secid))) {
        log.e("saveLoginInfo: local + secid auth, do not save password");
        passwd = "";
      }
      loginInfo.setUsername(username);
      loginInfo.setUserpwd(passwd);
      // Only the first save of a session fills main_user_pass, so a later secondary save does not
      // replace the primary password.
      if (TextUtils.isEmpty(((GlobalApp) getApplicationContext()).main_user_pass)) {
        ((GlobalApp) getApplicationContext()).main_user_pass = passwd;
      }
      //保存记住密码标志
      if (mLastLoginInfo != null) {
        loginInfo.set_save_pwd(mLastLoginInfo.get_save_pwd());
      }
    }

    //保存是否自动登录标志
    if (mLastLoginInfo != null) {
      loginInfo.set_auto_connect(mLastLoginInfo.get_auto_connect());
    }

    /*主认证为证书认证时，保存本地用户名*/
    if (mainAuthMask && authsvrType == 5) {
      // A certificate primary login still records whatever username is in the field.
      userData.setlocalUserLoginName(user_name.getText().toString().trim());
    }

    log.d("save userName = " + username);
    log.d("save servername = " + servername);
    log.d("save authsvrType = " + authsvrType);
    log.d("save creType = " + creType);
    log.d("save certUsePwd = " + certUsePwd);
    log.d("save certFileName = " + cert_filename);
    log.d("save address is " + loginInfo.getHost() + ":" + loginInfo.getPort() + ", servername " + servername + ", authsvrType " + authsvrType + ", isNew " + isNew);

    log.d("saveLoginInfo: isNew=" + isNew + ", loginInfo=" + loginInfo);
    if (isNew) {
      // For this OEM, an existing row for the host and port turns an insert into an update.
      if (GlobalApp.isOemJtyh()) {
        LoginInfo infoAddr = loginInfoDB.findByHostAndPort(GlobalApp.alias_ip, userData.getPort(), 1);
        log.d("saveLoginInfo: Oem Jtyh, infoAddr=" + infoAddr);
        if (infoAddr == null) {
          log.d("insert loginInfo DB. res=" + loginInfoDB.insert(loginInfo));
        } else {
          log.d("update loginInfo DB. res=" + loginInfoDB.update(loginInfo));
        }
      } else {
        log.d("insert loginInfo DB. res=" + loginInfoDB.insert(loginInfo));
      }
    } else {
      log.d("update loginInfo DB. res=" + loginInfoDB.update(loginInfo));
    }
    // Only the primary save becomes trustLoginInfo for the main page.
    if (isMainAuth) {
      trustLoginInfo = loginInfo;
    }
  }

  /**
   * 初始化登录请求
   *
   * @param host VPN 地址
   */
  public void setLoginInfo(String host) {
    // Builds a fresh request from the current server and fields; which fields feed name and
    // password depends on the subtype.
    String password;
    String username;
    loginRequest = new LoginRequest();
    loginRequest.setUsertype(2);//用户类型
    loginRequest.setListAuther_id(server.getId());//认证服务ID
    loginRequest.setAuther_id(server.getSubId());//认证子服务ID
    loginRequest.setAuther_type(server.getSubType());//认证子服务类型
    loginRequest.setAuther_name(server.getName());

    int protoType = server.getSubType();
    log.v("subType=" + protoType);
    // 13 reads user and password; 12 and 20 send only the command field as password; 9 and 14 send
    // the phone or mail as name and the code as password; others read user and password.
    if (protoType == 13) {
      username = user_name.getText().toString().trim();
      loginRequest.setName(username);
      password = this.password.getText().toString().trim();
      loginRequest.setPassword(password);//设置用户密码
    } else if (protoType == 12 || protoType == 20) {
      password = login_command.getText().toString().trim();
      loginRequest.setPassword(password);//设置用户密码
    } else if (protoType == 9 || protoType == 14) {
      loginRequest.setName(login_phone.getText().toString().trim());
      loginRequest.setPassword(rand_pass.getText().toString().trim());
    } else {
      username = user_name.getText().toString().trim();
      loginRequest.setName(username);
      password = this.password.getText().toString().trim();
      loginRequest.setPassword(password);//设置用户密码
    }

    // The fixed fields are the same for every subtype; the host argument becomes vpn_ip.
    loginRequest.setCertpath("");
    loginRequest.setIpaddr("127.0.0.1");//客户端ip
    loginRequest.setInterface_port("client");
    loginRequest.setAccessm(1);
    loginRequest.setLogin_desc("Mobile Client");//移动客户端
    loginRequest.setVpn_ip(host);
  }

  /**
   * 主认证登录验证
   */
  public void loginToServer() {
    // Sends the primary request on LoginThread, whose 32 and 33 messages reach the handler.
    try {
      if (!isFinishing()) {
        // No progress dialog while finishing, or on the send-code press.
        if (!isSinopecSendSms) {
          progressDialog(true);
        }
      }

      int subType = server.getSubType();
      // Deep-link OEMs send their link code for the deep-link subtype, and otherwise reuse the
      // login name as the code.
      if (GlobalApp.isOemDingDing()) {
        if (subType == 21) {
          loginRequest.dingding_code = dingding_code;
          loginRequest.service_url = service_url;
        } else {
          loginRequest.dingding_code = loginRequest.getName();
        }
      }
      if (GlobalApp.isOemZSSZ()) {
        if (subType == 26) {
          loginRequest.zsszCode = zssz_vpn_token;
        } else {
          loginRequest.zsszCode = loginRequest.getName();
        }
      }

      log.i(
              "[login][auth] Will send auth request to " + userData.getIp() + ":" + userData.getPort() + ", parameter {" + "username=" + loginRequest.getName() + ", authsvr_info {" + "AuthID=" + loginRequest.getListAuther_id() + ",SubAuthID=" + loginRequest.getAuther_id() + ",SubAuthType=" + loginRequest.getAuther_type() + ",AuthName=" + loginRequest.getAuther_name() + "}");
      log.v("[login][auth] extra access token " + (TextUtils.isEmpty(loginRequest.extra_token) ? "" : "***"));
      // 32 and 33 are the success and failure codes of handler cases 32 and 33.
      lt = new LoginThread(handler, 32, 33, userData.getIp(), userData.getPort(), loginRequest);
      lt.start();
      notifyLoginStarted("LoginActivity.loginToServer:loginRequest=" + loginRequest);
      notifyLoginProgress(20, "loginToServer");
    } catch (Exception e) {
      log.e(e.getMessage());
    }
  }

  /**
   * 证书登陆
   *
   * @param socket 输入参数
   */
  public void certficateLogin(Socket socket, String host, int port) {
    /*主认证登录*/
    if (mainAuthMask) {
      // Reuses the handshaked socket from CertificateThread; the primary request goes out with
      // loginRequest on codes 32 and 33.
      clt = new CertificateLoginThread(handler, 32, 33, socket, loginRequest, host, port);
      clt.start();
    }/*二次认证登录*/
    else {
      // Secondary: the request is built from the ticket and ids in loginResponse and reported as
      // 224 and 225, like SubAuthThread.
      AuthServer mAuthServer = new AuthServer();
      mAuthServer.setId(loginResponse.getAuthID());//认证服务ID
      mAuthServer.setSubId(loginResponse.getSubAuthID());//子认证服务ID
      mAuthServer.setSubType(loginResponse.getSubAuthType());//认证服务类型

      SubAuth mSubAuth = new SubAuth();
      mSubAuth.setStringTicket(loginResponse.getStringTicket());
      mSubAuth.setAuther_id(mAuthServer.getSubId());//子认证服务ID
      mSubAuth.setAuther_name(loginResponse.getAuther_name());//名称
      log.d("subAuth name = " + user_name.getText().toString());
      mSubAuth.setName(user_name.getText().toString());//用户名
      mSubAuth.qr_flag = mAuthServer.qrcode_flag;

      int creType = CredentialType.chooseType(mAuthServer);
      log.d("subAuth creType = " + creType);
      mSubAuth.setCredential_type(creType);//类型
      String editText = password.getText().toString();
      // Spaces are removed from the password before sending.
      String passwd = removeCharest(editText, ' ');
      mSubAuth.setPassword(passwd);//密码
      log.d("subAuth passwd = ***");
      mSubAuth.setCertpath("");

      mSubAuth.setListAuther_id(loginResponse.getAuthID());//认证服务ID
      mSubAuth.setAuther_type(loginResponse.getSubAuthType());//认证类型
      mSubAuth.setUsertype(2);//用户类型

      new CertificateSubLoginThread(handler, 224, 225, socket, mSubAuth, host, port).start();
    }
  }

  /**
   * 去除字符串中的指定字符
   */
  private String removeCharest(String str, char c) {
    // Copies every character except c: "12 34 56" with ' ' gives "123456". An empty string gives
    // "".
    StringBuffer buffer = new StringBuffer();
    int position = 0;
    char currentChar;
    while (position < str.length()) {
      if ((currentChar = str.charAt(position++)) != c)
        buffer.append(currentChar);
    }
    return buffer.toString();
  }

  /**
   * 主认证登陆返回
   *
   * @param loginResponse 登陆的返回
   */
  public void loginSuccess(LoginResponse loginResponse) {
    // In one-step mode the progress state stays on, because a second step may follow.
    if (!oneStepLogin) {
      progressDialog(false);
    }

    notifyLoginProgress(50, "loginSuccess");
    if (loginResponse != null) {
      log.w("LoginActivity.loginSuccess: [login][auth] login error[" + Integer.toHexString(loginResponse.getResult()) + "]");
      // Result 0: user state is updated, the history row and server choice are saved, and the next
      // step is chosen: repeat-login prompt, secondary step, administrator approval or main page.
      if (0 == loginResponse.getResult()) {
        /*成功，判断是否第二次认证*/
        userData.setFirstLogin(false);
        userData.setMainUser(loginResponse.getUser_name());
        userData.setMainAutherId(loginResponse.getAuther_id());//mainuser的认证id
        // With the change-password mask set, the user is added to userData's login list, except
        // for SMS and mail subtypes 9 and 14.
        if (loginResponse.getChangePWDMask() == 1
                && !TextUtils.isEmpty(loginResponse.getUser_name())) {
          if (server.getSubType() != 9 && server.getSubType() != 14) {
            ArrayList<HashMap<String, Object>> lstLoginUserInfo = userData.getLstLoginUserInfo();
            if (lstLoginUserInfo == null) {
              lstLoginUserInfo = new ArrayList<HashMap<String, Object>>();
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("UserName", loginResponse.getUser_name());
            map.put("UserType", 2);
            map.put("AutherId", server.getSubId());
            map.put("AutherType", server.getSubType());
            map.put("AutherName", server.getSubName());
            lstLoginUserInfo.add(map);
            userData.setLstLoginUserInfo(lstLoginUserInfo);
          }
        }

        //成功后，保存用户信息等相关
        saveLoginInfo(server, true);
        // From now on the login button runs subAuth instead of the primary login.
        mainAuthMask = false;

        //记录当前认证方式
        final SharedPreferences prefs = getSharedPreferences("com.welvobex.sslvpn.sp.sslvpn", MODE_PRIVATE);
        // Saves the selection that initLoginTypeList restores on the next start.
        prefs.edit().putInt(SEL_AUTH_SVR_ID, mSelAuthServerId).putString(SEL_AUTH_SVR_NAME, mSelAuthServerName).commit();

        // Repeat-login flag: the prompt posts 282 (new session through loginSecond) or 284 (back
        // to primary login).
        if (loginResponse.getIf_login_repeat() == 1) {
          log.e("[login][auth] Repeat login, open new session to login?");
          AlertAndToast.showOkAndCancelAlert(LoginActivity.this,
                  getResources().getString(R.string.loginChioce_alert_title),
                  getResources().getString(R.string.loginChioce_alert_msg),
                  getResources().getString(R.string.loginChioce_dialog_new),
                  getResources().getString(R.string.loginChioce_dialog_old),
                  handler,
                  282,
                  284);
        } else {
          if (loginResponse.getAuthNextFlag() == 1) {
            log.i(
                    "[login][auth] do next authorization,authsvr_info{UserName=" + loginResponse.getMainUser_name() + ",AuthID=" + loginResponse.getAuthID() + ",SubAuthID=" + loginResponse.getSubAuthID() + ",SubAuthType=" + loginResponse.getSubAuthType() + ",SubAuthName=" + loginResponse.getSubAuthName() + "}");
            log.i("LoginActivity.loginSuccess: set Sub Auth Portal");
            setSubAuthPortal(loginResponse);
          } else {
            log.i("loginSuccess: loginResponse SMSAuzFlag=" + loginResponse.getSMSAuzFlag());
            // A zero SMSAuz flag goes straight to the main page; otherwise the administrator
            // approval thread posts 531 or 532.
            if (loginResponse.getSMSAuzFlag() == 0) {
              gotoMenuActivity();
            } else {
              log.w("loginSuccess: Not sms auth, start SmsAuzThread.");
              userData.setLoginResponse(loginResponse);
              SmsAuzThread sat = new SmsAuzThread(handler, 531,
                      532, userData);
              sat.start();
              // Approval is awaited, so a new press starts from the primary login again.
              mainAuthMask = true;
            }
          }
        }
      } else if (loginResponse.getResult() == 33555486
              || loginResponse.getResult() == 33555484) {
        // These two results log out the current ticket, then open the change-password screen.
        mainAuthMask = true;
        //需要修改密码
        doLogout();
        updatePasswordInfo();
      } else if (loginResponse.getResult() == 33555482) {
        // This result opens the same screen with the username as its "name" extra.
        mainAuthMask = true;
        initPasswordInfo(loginResponse.getUser_name());

      } else if (loginResponse.getResult() == 33555497) {
        // Expiring password: the prompt posts 279 (change) or 280 (continue as a success).
        mainAuthMask = true;
        AlertAndToast.showOkAndCancelAlert(
                LoginActivity.this,
                "提示",
                "帐号密码即将过期，是否修改?",
                "修改密码",
                "继续使用",
                handler,
                279,
                280);
      } else if (loginResponse.getResult() == 33555656) {
        // The retry count comes from the response.
        mainAuthMask = true;
        showAlertErrorInfo("密码错误,你还有" + loginResponse.errorleft_times + "次输入机会");
      } else if (loginResponse.getResult() == 33555627) {
        mainAuthMask = true;
        showAlertErrorInfo(loginResponse.errorMsg);
      } else if (loginResponse.getResult() == 33555487) {
        // Opens the account unlock screen with the typed username; mainAuthMask is left unchanged
        // on this path.
        Intent mIntent = new Intent(LoginActivity.this, AccountUnlockActivity.class);
        Bundle mAccoutBundle = new Bundle();
        mAccoutBundle.putSerializable("userData", userData);
        String username = user_name.getText().toString().trim();
        mAccoutBundle.putSerializable("userName", username);
        mIntent.putExtras(mAccoutBundle);
        startActivity(mIntent);
      } else {
        // Any other code is shown as the text XmlOperate maps to it, with the full response as
        // detail.
        mainAuthMask = true;
        /*错误*/
        showAlertErrorInfo(XmlOperate.getXmlData(LoginActivity.this, loginResponse.getResult()), loginResponse.toString());
      }

      String username = loginResponse.getUser_name();
      // The primary step always reports false here; only subAuthSuccess reports true.
      boolean loginState = false;
      log.w("LoginActivity.loginSuccess: " + "username=" + username, ", loginState=" + loginState);
      VpnClientUtil.setVpnUserLoginState(mContext, username, loginState);
      // Every non-null response ends the LoginStateManager callback sequence at progress 100.
      notifyLoginResponse(loginResponse);
    } else {
      // A null response is treated as failure with code -1.
      mainAuthMask = true;
      String errmsg = getString(R.string.loginFailAlert_message);
      notifyLoginFailedMsg(-1, errmsg, "loginResponse is null");
      showAlertErrorInfo(errmsg, "loginResponse is null");
    }
  }

  /**
   * 二次会话登录
   *
   * @param choice 选择结果
   */
  public void loginSecond(int choice) {
    boolean isNetWork = false;
    try //返回网络是否可用状态
    {
      // Any exception from the network check counts as no network.
      isNetWork = NetWorkInfo.isNetworkAvailable(LoginActivity.this);
    } catch (Exception e) {
    }
    log.i("LoginActivity.loginSecond: isNetWork=" + isNetWork);
    if (isNetWork) {
      progressDialog(true);
      // Sends the primary ticket with the chosen option; the result returns as 64 or 65.
      loginChoice = new LoginChoice();
      loginChoice.setStringTicket(loginResponse.getStringTicket());//sessionID
      loginChoice.setChoice(choice);//choice
      LoginChoiceThread lct = new LoginChoiceThread(handler, 64,
              65, userData.getIp(), userData.getPort(), loginChoice);
      lct.start();
    } else {
      showAlertInfo(getResources().getText(R.string.netWorkAlert_message));
    }
  }

  /**
   * 二次会话返回
   *
   * @param lcResponse 二次会话返回
   */
  public void choiceSuccess(LoginChoice lcResponse) {
    // On success, history is saved and the flow goes on to the secondary step or the main page,
    // using the primary loginResponse.
    progressDialog(false);
    if (lcResponse != null) {
      if (0 == lcResponse.getResult()) {
        //二次会话登录成功
        saveLoginInfo(server, true);
        if (loginResponse.getAuthNextFlag() == 1) {
          log.i("LoginActivity.choiceSuccess: set Sub Auth Portal");
          setSubAuthPortal(loginResponse);
        } else {
          gotoMenuActivity();
        }
      } else {
        /*错误*/
        showAlertErrorInfo(XmlOperate.getXmlData(this, lcResponse.getResult()));
      }
    } else {
      showAlertErrorInfo(getResources().getText(R.string.loginFailAlert_message));
    }
  }

  /**
   * 二次登录
   *
   * @param loginResponse 一次登录的反馈
   */
  public void subAuth(LoginResponse loginResponse, boolean qr_flag) {
    // Builds a throwaway AuthServer from the response's secondary fields; validation still uses
    // the current server, which setSubAuthPortal set to the secondary row.
    progressDialog(true);
    log.v("into sub auth....");
    notifyLoginProgress(60, "subAuth");
    //初始化
    AuthServer mAuthServer = new AuthServer();
    mAuthServer.setId(loginResponse.getAuthID());
    mAuthServer.setSubId(loginResponse.getSubAuthID());
    mAuthServer.setSubType(loginResponse.getSubAuthType());
    mAuthServer.setSubUserName(loginResponse.getSubUserName());

    // If validation fails, showAlertInfo inside it clears the progress state.
    if (!judgeEditTextContent()) return;
    log.i("====server sub type====" + mAuthServer.getSubType() + "  " + portal.smxCertEnable);
    // A secondary certificate follows the same path as the primary one; case 96 then calls
    // certficateLogin, which takes its secondary branch because mainAuthMask is false.
    if (mAuthServer.getSubType() == 5) {
      if (portal.smxCertEnable) {
        progressDialog(false);
        SPAuthViewKit.verifySdcardPin(this, GlobalApp.PIN_CODE, portal.smxAlgCipher, portal.smxContainer, portal.smxApp,
                new SPRunnable<String>() {
                  @Override
                  public void run() {
                    ct1 = new CertificateThread(handler, 96, null,
                            userData.getIp(), userData.getPort(), portal.smxAlgCipher);
                    ct1.start();
                    progressDialog(true);
                  }
                });
      } else {
        String editTxet = login_cert_path.getText().toString().trim();
        log.d("====EditText cert path is====" + editTxet);
        if ("".equals(editTxet)) {
          showAlertInfo(getResources().getString(R.string.login_certPath_is_null));
          return;
        }
        cert_filename = editTxet;
        CertInfo certTmp = certsDB.findByFilename(editTxet);
        if (certTmp == null) {
          //如果未输入密码，则弹出窗口，输入密码
          certTmp = new CertInfo();
          certTmp.setFilename(editTxet);
          progressDialog(false);
          showInputCertPasswdAlertInfo(certTmp, userData.getIp(), userData.getPort());
          return;
        } else {//使用以前已经保存的密码
          ct1 = new CertificateThread(handler, 96, certTmp,
                  userData.getIp(), userData.getPort(), "");
          ct1.start();
          progressDialog(true);
        }
      }

    } else {
      //二次登录
      SubAuth mSubAuth = new SubAuth();
      // The ticket ties this request to the primary session.
      mSubAuth.setStringTicket(loginResponse.getStringTicket());//sessionID
      mSubAuth.setAuther_id(mAuthServer.getSubId());//子认证服务ID
      mSubAuth.setAuther_name(loginResponse.getAuther_name());//名称
      log.d("subAuth name = " + user_name.getText().toString());
      mSubAuth.setName(user_name.getText().toString());//用户名
      mSubAuth.qr_flag = mAuthServer.qrcode_flag;
      int creType = CredentialType.chooseType(mAuthServer);

      log.d("subAuth creType = " + creType);
      mSubAuth.setCredential_type(creType);//类型
      // The credential source depends on the subtype: 9 and 14 use the code field, 12 and 20 the
      // command field, others the password; these four send the sub-user name from the response
      // instead of the typed one.
      String editText = password.getText().toString().trim();
      if (mAuthServer.getSubType() == 9 || mAuthServer.getSubType() == 14) {
        editText = rand_pass.getText().toString().trim();
        mSubAuth.setName(mAuthServer.getSubUserName());
      } else if (mAuthServer.getSubType() == 12
              || mAuthServer.getSubType() == 20) {
        editText = login_command.getText().toString().trim();
        mSubAuth.setName(mAuthServer.getSubUserName());
      }

      // Spaces are removed, so a code typed as "123 456" is sent as "123456".
      String passwd = removeCharest(editText, ' ');
      mSubAuth.setPassword(passwd);//密码
      log.d("subAuth passwd = ***");
      mSubAuth.setCertpath("");

      mSubAuth.setListAuther_id(loginResponse.getAuthID());//认证服务ID
      mSubAuth.setAuther_type(loginResponse.getSubAuthType());//认证类型
      mSubAuth.setUsertype(2);//用户类型

      // A QR login replaces name and password with the uid and token that runLogin placed in
      // loginRequest.
      if (qr_flag) {
        log.d("set qr name and password");
        mSubAuth.qr_flag = 1;
        mSubAuth.setName(loginRequest.getName());//用户名
        mSubAuth.setPassword(loginRequest.getPassword());//token
      }

      // Subtype 19 takes the key fields from the response and sends only after PIN verification.
      if (mAuthServer.getSubType() == 19) {
        progressDialog(false);
        SPAuthViewKit.verifySdcardPin(this, GlobalApp.PIN_CODE, "", loginResponse.sub_auth_key_container,
                loginResponse.sub_auth_key_app, new SPRunnable<String>() {
                  @Override
                  public void run() {
                    mSubAuth.key_container = loginResponse.sub_auth_key_container;
                    mSubAuth.key_app = loginResponse.sub_auth_key_app;
                    mSubAuth.key_pin = (String) mUserObject;

                    sat = new SubAuthThread(handler, 224, 225,
                            userData.getIp(), userData.getPort(), mSubAuth);
                    sat.start();
                    progressDialog(true);
                  }
                });
      } else {
        if (mAuthServer.getSubType() == 9) {
          log.i(
                  "[login][auth] Will send subauth request to " + userData.getIp() + ":" + userData.getPort() + ", parameter {" + "authType=" + mAuthServer.getSubType() + "}");
        }
        // 224 and 225 are handled by the handler's secondary cases.
        sat = new SubAuthThread(handler, 224, 225,
                userData.getIp(), userData.getPort(), mSubAuth);
        sat.start();
      }

    }
  }

  /**
   * 二次认证返回
   *
   * @param response 二次认证返回
   */
  public void subAuthSuccess(LoginResponse response) {
    // Handles the secondary result: success may chain another step, require approval or open the
    // main page; failures show a message and put back the primary response.
    progressDialog(false);
    log.d("sub auth return...");
    notifyLoginProgress(90, "subAuthSuccess");
    if (response != null) {
      /*判断是否需要跳转*/
      boolean loginState = false;
      // loginState turns true only here; it is reported to VpnClientUtil below.
      if (0 == response.getResult()) {
        log.d("subAuthSuccess: Success subAuth=" + response);
        loginState = true;
        if (response.getChangePWDMask() == 1
                && !TextUtils.isEmpty(response.getUser_name())) {

          if (server.getSubType() != 9 && server.getSubType() != 14) {
            ArrayList<HashMap<String, Object>> lstLoginUserInfo = userData.getLstLoginUserInfo();
            if (lstLoginUserInfo == null) {
              lstLoginUserInfo = new ArrayList<HashMap<String, Object>>();
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("UserName", response.getUser_name());
            map.put("UserType", 2);
            map.put("AutherId", server.getSubId());
            map.put("AutherType", server.getSubType());
            map.put("AutherName", server.getSubName());
            lstLoginUserInfo.add(map);
            log.v("subAuthSuccess: set login userlist=" + lstLoginUserInfo);
            userData.setLstLoginUserInfo(lstLoginUserInfo);
          }
        }
        // false keeps trustLoginInfo pointing at the primary row.
        saveLoginInfo(server, false);
        //保存用户信息
        if (response.getAuthNextFlag() == 0) {
          // A zero next flag ends the chain; otherwise setSubAuthPortal prepares the next
          // secondary step.
          log.d("subAuthSuccess: No Auth Next Flag");

          if (response.getSMSAuzFlag() == 0) {
            log.d("subAuthSuccess: No SMS Auth Flag goto main Activity");
            gotoMenuActivity();
          } else {
            log.d("subAuthSuccess: Auth Next sms in SmsAuzThread");
            userData.setLoginResponse(response);
            new SmsAuzThread(handler, 531,
                    532, userData).start();
          }
        } else {
          log.d("subAuthSuccess: set sub auth portal");
          setSubAuthPortal(response);
        }
      } else if (response.getResult() == 33555486
              || loginResponse.getResult() == 33555484) {
        log.w("subAuthSuccess: PASSWORD UPDATE/RESET subAuth=" + response);
        //需要修改密码
        updatePasswordInfo();
      } else if (response.getResult() == 33555482) {
        log.w("subAuthSuccess: PASSWORD UPDATE/RESET subAuth=" + response);
        // Opens the change-password screen with an empty "name" extra.
        initPasswordInfo("");
      } else if (response.getResult() == 33555497) {
        log.w("subAuthSuccess: PASSWORD UPDATE/RESET subAuth=" + response);
        // Same prompt as the primary path, but "continue" posts 281 so the result goes back
        // through subAuthSuccess.
        AlertAndToast.showOkAndCancelAlert(
                LoginActivity.this,
                "提示",
                "帐号密码即将过期，是否修改?",
                "修改密码",
                "继续使用",
                handler,
                279,
                281);
      } else {
        /*错误处理*/
        log.w("subAuthSuccess: login failed subAuth=" + response);
        // -1 maps to the generic failure text; other codes go through XmlOperate.
        CharSequence loginFailMsg = response.getResult() == -1 ?
                getResources().getText(R.string.loginFailAlert_message)
                : XmlOperate.getXmlData(this, response.getResult());

        // loginResponse is the object just received (case 224 assigned it), so these checks look
        // at this same secondary result.
        if (loginResponse.getResult() == 33555656) {
          showAlertErrorInfo("密码错误,你还有" + loginResponse.errorleft_times + "次输入机会");
        } else if (loginResponse.getResult() == 33555627) {
          showAlertErrorInfo(loginResponse.errorMsg);
        } else {
          showAlertErrorInfo(loginFailMsg);
        }

        loginResultSinopec(loginResponse);

        // On this OEM's SMS error code the screen goes back to the first step: the primary list is
        // rebuilt, mainAuthMask is true again and the SMS rows are hidden.
        if (GlobalApp.isOemZsh() && loginResponse.getResult() == OEM_ZSH_SMS_AUTH_ERROR) {
          log.i("rollback to login first step");
          initLoginTypeList(setAuthList(portal));
          mainAuthMask = true;
          linearRandomNumber.setVisibility(View.GONE);
          linearPhoneNumber.setVisibility(View.GONE);
        }
        // Puts back the primary response, so a retry of subAuth sends the primary ticket.
        loginResponse = loginOldResponse;
      }
      // After a failure this reads the restored primary response.
      String username = loginResponse.getUser_name();
      log.w("LoginActivity.subAuthSuccess: " + "username=" + username, ", loginState=" + loginState);
      VpnClientUtil.setVpnUserLoginState(mContext, username, loginState);
      notifyLoginResponse(response);
    } else {
      // A null result reports failure with code -1.
      log.w("LoginActivity", "subAuthSuccess: subAuth is null, login failed");
      CharSequence errMsg = getResources().getText(R.string.loginFailAlert_message);
      showAlertErrorInfo(errMsg);
      notifyLoginFailedMsg(-1, errMsg.toString(), "subAuth response is null");
    }
  }

  /**
   * 邮箱格式校验
   *
   * @param email 输入邮箱
   * @return 是否为邮箱格式
   */
  private boolean isEmail(String email) {
    // The address is trimmed before matching against the platform email pattern.
    Pattern pattern = Patterns.EMAIL_ADDRESS;
    Matcher matcher = pattern.matcher(email.trim());
    return matcher.matches();
  }

  /**
   * 短信下发
   */
  public void smsSend() {
    // Sends an SMS or mail code request. The channel comes from the type label, the address from
    // the field or the server depending on OEM, and the result returns as 256 or 257.
    SmsSend smsSend = new SmsSend();

    boolean isMobile;
    // Compares with the label initLoginInfo sets for subtype 9; any other label means mail.
    if (login_type.getText().toString().equals("短信认证")) {
      isMobile = true;
      log.d("smsSend => sms auth.");
    } else {
      isMobile = false;
      log.d("smsSend => mail auth.");
    }

    // Before primary login there is no ticket and an empty one is sent.
    smsSend.setStringTicket(loginResponse != null ? loginResponse.getStringTicket() : "");
    String phoneNumber = login_phone.getText().toString().trim();

    // For this OEM the server's phone wins and the field is only a fallback; one-step mode forces
    // SMS and the server's phone.
    if (GlobalApp.OEM_NAME.equals("hnjtt")) {
      phoneNumber = server.getCellPhone();
      if (TextUtils.isEmpty(phoneNumber)) {
        phoneNumber = login_phone.getText().toString().trim();
      }
    } else if (oneStepLogin) {
      isMobile = true;
      phoneNumber = server.getCellPhone();
    }

    // Matched on the app name: empty input is refused, and the send type is "1" for SMS or "257"
    // for mail.
    if (getResources().getString(R.string.app_name).equals("交银VPN")) {
      log.d("oem name is jtyh VPN");
      if (TextUtils.isEmpty(phoneNumber)) {
        showAlertInfo(getString(R.string.phonenumber_is_null));
        return;
      }
      setLoginPhone(phoneNumber);
      if (isMobile) {
        smsSend.setSend_type("1");
      } else {
        smsSend.setSend_type("257");
      }
    } else {
      if (isMobile) {
        if (!GlobalApp.isOemHNU() && !GlobalApp.isOemZsh()) {
          // Keeps only digits, '-' and '*': "+86 138-0000" becomes "86138-0000".
          phoneNumber = phoneNumber.replaceAll("[^0-9\\-*]", "");
        }
        setLoginPhone(phoneNumber);
        smsSend.setSend_type("1");
        if (TextUtils.isEmpty(phoneNumber)) {
          showAlertInfo(getString(R.string.phonenumber_is_null));
          return;
        }

        if (phoneNumber.length() == 11) {
          // Eleven-digit numbers are logged masked: "13800001234" logs as "1380****234".
          log.i("[login][auth] Will send getting SMS verification code request, parameter {" + "phone=" + phoneNumber.substring(0, 4) + "****" + phoneNumber.substring(8, 11) + "}");
        }
      } else {
        setLoginPhone(phoneNumber);
        smsSend.setSend_type("257");
        if (TextUtils.isEmpty(phoneNumber)) {
          showAlertInfo(getString(R.string.error_email_null));
          return;
        }
        // Mail addresses must match the email pattern.
        if (!isEmail(phoneNumber)) {
          showAlertInfo(getString(R.string.error_email_invaild));
          return;
        }
        log.i("[login][auth] Will send getting Email verification code request, parameter {" + "email=" + phoneNumber + "}");

      }
    }

    log.d("send phoneNumber = " + phoneNumber);

    // setLoginPhone may mask the field for one OEM, but the unmasked phoneNumber is what gets
    // sent.
    smsSend.setPhone(phoneNumber);
    // The countdown starts before the reply; case 257 and a failed case 256 stop it again.
    smsMailSendDesc(true);

    SmsSendThread sst = new SmsSendThread(handler, 256, 257,
            userData.getIp(), userData.getPort(), smsSend);
    sst.start();

  }

  /**
   * 短信验证返回
   *
   * @param smsSendResponse 响应
   */
  public void smsValidation(SmsSend smsSendResponse) {
    if (smsSendResponse != null) {
      if (0 == smsSendResponse.getResult()) {
        Toast.makeText(this, getString(R.string.sms_send_success), Toast.LENGTH_SHORT).show();
        //关闭发送按钮
        mSmsSendIcon.setVisibility(View.GONE);
        //开启倒计时 展示
        mSmsTimerTxt.setVisibility(View.VISIBLE);
        mSmsTimerTxt.setText("60");
        if (!isSinopecSendSms) {
          //60秒计时
          mSmsWaitTimer = 60;
          handler.removeMessages(278);
          handler.sendEmptyMessageDelayed(278, 1000);
        }
      } else {
        showAlertInfo(XmlOperate.getXmlData(this, smsSendResponse.getResult()));
      }
    } else {
      showAlertInfo(getResources().getText(R.string.sms_send_fail));
    }
  }


  public void smsMailSendDesc(boolean sending) {
    // true shows the timer and starts a 60-second chain of 278 messages, except on the send-code
    // path, which runs its own countdown on tvSendCode. false sets the count to 0 so the next tick
    // ends it.
    if (sending) {
      mSmsSendIcon.setVisibility(View.GONE);
      mSmsTimerTxt.setVisibility(View.VISIBLE);
      mSmsTimerTxt.setText("60");/*倒计时*/
      if (!isSinopecSendSms) {
        //60秒计时
        mSmsWaitTimer = 60;
        handler.removeMessages(278);
        handler.sendEmptyMessageDelayed(278, 1000);
      }
    } else {
      mSmsWaitTimer = 0;
    }
  }

  /**
   * 短信全部流程后返回
   *
   * @param svResponse 响应
   */
  public void smsSuccess(SmsValidation svResponse) {
    // Code validation result: success opens the main page, a failure shows the mapped text.
    progressDialog(false);
    if (svResponse != null) {
      if (0 == svResponse.getResult()) {
        gotoMenuActivity();
      } else {
        showAlertInfo(XmlOperate.getXmlData(this, svResponse.getResult()));
      }
    } else {
      showAlertInfo(getResources().getText(R.string.sms_validation_fail));
    }
  }

  /**
   * 提示框
   *
   * @param cInfo 输入参数
   */
  public void showAlertInfo(CharSequence cInfo) {
    // Clears the progress state before the alert.
    progressDialog(false);
    CharSequence sTitle = getResources().getText(R.string.point_title);
    CharSequence sMsg = cInfo;
    CharSequence sBtn = getResources().getText(R.string.button_close);
    // A BadTokenException here means the window is gone; it is logged instead of crashing.
    try {
      AlertAndToast.showAlertClose(this, sTitle, sMsg, sBtn);
    } catch (WindowManager.BadTokenException e) {
      /**
       * 显示弹出框异常，activity退出
       */
      log.e("showAlertInfo exception: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * 错误提示框
   *
   * @param errMsg 错误信息
   */
  public void showAlertErrorInfo(CharSequence errMsg) {
    // Same as the two-argument form with no detail text.
    showAlertErrorInfo(errMsg, null);
  }

  public void showAlertErrorInfo(CharSequence msg, CharSequence detail) {
    // Clears the progress state so the login button is usable again behind the popup.
    progressDialog(false);
    log.i("======showAlertErrorInfo=====" + msg);
    log.i("showAlertErrorInfo: detail=" + detail);
    SPPopupMsgBox.msgbox(LoginActivity.this, getString(R.string.point_title),
            msg, detail, null, getString(R.string.button_confirm), "", "");
  }

  /**
   * 密码错误，显示弹出框
   *
   * @param errMsg   证书密码错误弹出框
   * @param filePath 证书路径
   */
  public void showcertPassErrorAlertInfo(CharSequence errMsg, final String filePath, final String host, final int port) {
    // The retyped password is not stored here; case 96 stores it only after a successful
    // handshake.
    try {
      progressDialog(false);
      View view = LayoutInflater.from(this).inflate(R.layout.editbox_reinputcertpasswd_layout, null);
      CharSequence cancel = getResources().getText(R.string.button_cancel);
      final EditText edit = (EditText) view.findViewById(R.id.re_cert_passwd);
      AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
      AlertDialog dialog = builder.create();
      dialog.setTitle(getResources().getText(R.string.reinput_cert_passwd));//证书密码错误
      dialog.setView(view);
      // The NEGATIVE slot carries the confirm label and retries; the POSITIVE slot carries cancel
      // and does nothing.
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_confirm),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  String str = edit.getText().toString();
                  runReInputCretPasswd(filePath, host, port, str);
                }
              });
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      dialog.show();
    } catch (Exception e) {
      log.d(e.toString());
      e.printStackTrace();
    }
  }

  public void showInputCertPasswdAlertInfo(final CertInfo certInfo_, final String host, final int port) {
    // Asks for a certificate file's password and starts CertificateThread with it; case 96 saves
    // it after a successful handshake.
    try {
      View view = LayoutInflater.from(this).inflate(R.layout.editbox_inputcertpasswd_layout, null);
      CharSequence cancel = getResources().getText(R.string.button_cancel);
      final EditText edit = (EditText) view.findViewById(R.id.cert_passwd);
      AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
      AlertDialog dialog = builder.create();
      dialog.setTitle(getResources().getText(R.string.input_cert_passwd));//输入证书密码
      dialog.setView(view);
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.button_confirm), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The password is trimmed before use.
          certInfo_.setPassword(edit.getText().toString().trim());
          ct1 = new CertificateThread(handler, 96, certInfo_,
                  host, port, "");
          ct1.start();
          progressDialog(true);
        }
      });
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      dialog.show();
    } catch (Exception e) {
      log.d(e.toString());
      e.printStackTrace();
    }
  }

  /**
   * 使用重新输入的证书密码发起证书认证
   */
  void runReInputCretPasswd(String fileName, String host, int port, String pwd) {
    // Starts a new certificate attempt with the retyped password; the result returns as message
    // 96.
    CertInfo certInfo_ = new CertInfo();
    certInfo_.setPassword(pwd);
    certInfo_.setFilename(fileName);
    ct1 = new CertificateThread(handler, 96, certInfo_,
            host, port, "");
    ct1.start();
    progressDialog(true);
  }

  /**
   * 跳转
   */
  public void gotoMenuActivity() {
    // Last step of a successful login: the final response is stored on userData, login success is
    // reported, and the certificate info and trust row go to the main page.
    log.i("[login][auth] login request done, ready to send getuserdata request");
    log.d("devdebug will goto MenuActivity userName=" + loginResponse.getUser_name());
    // loginResponse must be non-null here; every caller reaches this only after a successful
    // result.
    userData.setLoginResponse(loginResponse);
    userData.setPasswdPolicy(portal.getPasswdPolicy());

    // Success is read from userData after the response is stored on it.
    boolean loginSuccessful = userData.isLoginSuccessful();
    log.w("gotoMenuActivity: loginSuccessful=" + loginSuccessful
            + ", result code=" + loginResponse.getResult());
    VpnClientUtil.setVpnLoginSuccessful(loginSuccessful);

    Bundle bundle = new Bundle();
    // Present only after showTFCertInfo has read a hardware certificate and not been cleared by
    // initLoginInfo.
    if (certinfo_sb != null) {
      bundle.putString("cert_info", certinfo_sb.toString());
    }

    // Clears the shared PublicData copy; the row is handed over in the bundle instead.
    PublicData.trustLoginInfo = null;
    bundle.putSerializable("trustLoginInfo", trustLoginInfo);

    progressDialog(false);
    enterMain(bundle);

  }

  /**
   * 进入 MainPageActivity
   *
   * @param bundle
   */
  private void enterMain(Bundle bundle) {
    // Adds the deep-link callbacks and the fingerprint support flag, starts the main page and
    // finishes, so back does not return here.
    if (GlobalApp.isOemDingDing()) {
      bundle.putString("url_callback", url_callback);
    }
    if (GlobalApp.isOemZSSZ()) {
      bundle.putString("zsszUriCallBack", zsszUriCallBack);
    }

    bundle.putBoolean("fingerprintSupport", portal.fingerprintSupport);
    log.i("enterMain: bundle=" + bundle);
    MainPageActivity.enterMain(mContext, bundle);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    finish();
  }

  /**
   * 密码策略提示内容
   */
  private String getPasswdPolicyStr() {
    String allowSame = "";
    String chars = "";
    String uChars = "";
    String lChars = "";
    String specialChars = "";
    if (passwdPolicy.getSamePass() == 0) {
      allowSame = "不允许";
    } else {
      allowSame = "允许";
    }
    if (passwdPolicy.getNumber() == 1) {
      chars = "必须至少包含" + passwdPolicy.getNumberSize() + "个数字";
    }
    if (passwdPolicy.getUpLetter() == 1) {
      uChars = "，" + passwdPolicy.getUpLetterSize() + "个大写字母";
    }

    if (passwdPolicy.getLowLetter() == 1) {
      lChars = "，" + passwdPolicy.getLowSize() + "个小写字母";
    }

    if (passwdPolicy.getSpeLetter() == 1) {
      specialChars = "，" + passwdPolicy.getSpeSize() + "个特殊字符";
    }

    String passLength = "密码长度范围[" + passwdPolicy.getPassMin() + "-" + passwdPolicy.getPassMax() + "]\n";
    String sameString = "新旧密码是否允许相同[" + allowSame + "]\n";

    return passLength + sameString + chars + uChars + lChars + specialChars;
  }

  /**
   * 打开修改密码页面
   */
  private void updatePasswordInfo() {
    // Opens the change-password screen without a "name" extra.
    startPasswordActivity(null);
  }

  private void startPasswordActivity(String logString) {
    // Opens ChangePassActivity with request code 7; the result handler puts back the primary
    // response. Reads loginResponse and server, so both must be set.
    Intent intent = new Intent();
    intent.setClass(LoginActivity.this, ChangePassActivity.class);

    Bundle bundle = new Bundle();
    bundle.putSerializable("userData", userData);
    intent.putExtras(bundle);
    intent.putExtra("init", true);
    if (logString != null) {
      intent.putExtra("name", logString);
    }
    // Username, sub-user name, sub id and ticket let that screen address the current session.
    intent.putExtra("userName", user_name.getText().toString().trim());
    intent.putExtra("subUsername", loginResponse.getSubUserName());
    intent.putExtra("subId", server.getSubId());
    intent.putExtra("ticket", loginResponse.getStringTicket());
    startActivityForResult(intent, 7);
  }

  /**
   * 密码强制更换
   */
  private void initPasswordInfo(String logString) {
    // Passes the given string as the "name" extra.
    startPasswordActivity(logString);

  }

  /**
   * 更新/重置密码
   *
   * @param oldpasswd 输入参数1
   * @param newpasswd 输入参数2
   */
  private void updatePassword(String oldpasswd, String newpasswd, boolean isSubUser) {
    progressDialog(true);

    UpdatePassword upInfo = new UpdatePassword();
    upInfo.setTicket(new byte[32]);
    upInfo.setStringTicket("0000000000000000000000000000000000000000000000000000000000000000");
    if (isSubUser) {
      upInfo.setUserName(loginResponse.getSubUserName());
    } else {
      upInfo.setUserName(user_name.getText().toString().trim());
    }
    upInfo.setUserType(2);
    upInfo.setAuthser_id(server.getSubId());
    upInfo.setPassword_old(oldpasswd);
    upInfo.setPassword_new(newpasswd);

    upt = new UpdatePasswordThread(handler,
            208,
            209,
            userData.getIp(), userData.getPort(), upInfo);
    upt.start();

  }

  /**
   * 密码更新
   *
   * @param response 返回输出修改后的密码
   */
  private void updateSuccess(UpdatePassword response) {
    // A null response shows the generic failure text.
    if (response != null) {
      if (0 == response.getResult()) {
        showAlertErrorInfo(getResources().getText(R.string.update_password_success));
      } else {
        showAlertErrorInfo(XmlOperate.getXmlData(this, response.getResult()));
      }
    } else {
      showAlertErrorInfo(getResources().getText(R.string.update_password_fail));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Routes results by request code: certificate file, history choice, PIN, QR return, TOTP and
    // password change.
    log.d(" onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
    switch (requestCode) {
      // Request 1: ApplyCertActivity returns the chosen file path for the path field.
      case 1:
        if (data != null) {
          String filePath = data.getStringExtra("certfilepath");
          String fileName = data.getStringExtra("certfileName");
          log.i("return cert file path = " + filePath + " cert file Name = " + fileName);
          login_cert_path.setText(filePath);
          login_cert_path.setSelection(filePath.length());
        }
        break;
      // These codes need no handling.
      case 1002:
      case REQUEST_CODE_BJCA_REGISTER:
        break;
      // Request 6: applies the chosen server and row. There is no break, so the PIN check below
      // also runs; it acts only when the extras contain a "pin".
      case 6:
        if (resultCode == RESULT_OK) {
          try {
            Bundle bundle = data.getExtras();
            loginInfo = (LoginInfo) IntentExtraUtils.getSerializable(bundle, "loginInfo");
            server = (AuthServer) IntentExtraUtils.getSerializable(bundle, "server");
            mSelAuthServerId = bundle.getInt("mSelAuthServerId");
            mSelAuthServerName = server.getName();
            log.d("selected authSrv poistion: " + mSelAuthServerId + " name: " + mSelAuthServerName + ", type:" + server.getSubType());
            initLoginInfo(server, loginInfo);
          } catch (Exception e) {
            log.d("GET_SERVER failed : " + e);
            return;
          }
        }
        // 继续处理 PIN 码返回
      case 36025: {
        // A non-empty "pin" is stored in the static PIN and the hardware certificate info is read
        // with it.
        if (resultCode == RESULT_OK) {
          Bundle extras = data.getExtras();
          if (extras != null) {
            if (!TextUtils.isEmpty(extras.getString("pin"))) {
              setGetPinCode(extras.getString("pin"));
              showTFCertInfo();
            }
          }
        }
        break;
      }
      // The companion app returned from QR authorization; one status check is posted whether or
      // not data came back.
      case 36023:
        if (data != null) {
          int ret = data.getIntExtra("secid_errcode", -1);
          log.d("REQUEST_CODE_AUTH_APP errcode: " + ret);
        } else {
          log.d("REQUEST_CODE_QR_AUTH intent is null.");
        }
        handler.post(QRTask);
        break;
      // Request 36024: a TOTP from the companion app.
      case 36024:
        if (data != null) {
          String totp_token = data.getStringExtra(RESPONSE_TOTP_TOKEN);
          String username = data.getStringExtra(RESPONSE_SECID_USERNAME);
          if (TextUtils.isEmpty(username)) {
            username = "";
          }
          // Only six-character tokens are accepted; "12345" is rejected and auto-submit is
          // cancelled.
          if (totp_token == null || totp_token.length() != 6) {
            log.d("totp_token is invaild");
            totpAutoCommit = false;
            return;
          }
          log.d("response totp_token: ***");

          // With a SecID hint or a blank hint the token goes into the password field, and the
          // username from the app fills an empty username field. Otherwise it is appended to the
          // command field.
          if (password.getHint().toString().equals(getResources().getString(R.string.auth_secid))
                  || password.getHint().toString().equals(getResources().getString(R.string.auth_pass_and_secid))
                  || password.getHint().toString().equals(getResources().getString(R.string.auth_prefix_and_secid))
                  || password.getHint().toString().trim().length() == 0) {
            if (TextUtils.isEmpty(user_name.getText().toString().trim())) {
              user_name.setText(username);
            }
            // Two OEMs replace the field with the token and always submit; others append, so "abc"
            // typed in the pass-plus-secid mode becomes "abc123456".
            if (GlobalApp.isOemBfgy() || GlobalApp.isOemTianji()) {
              password.setText(totp_token);
              totpAutoCommit = true;
            } else {
              password.append(totp_token);
            }
            log.i("[login][totp] Get totp succeeded, totp=***");
            if (totpAutoCommit == true) {
              log.i(
                      "[login][auth] Will send auth request to " + userData.getIp() + ":" + userData.getPort() + ", parameter {" + "totp=***" + "}");
              runLogin(false);
            }
          } else {
            login_command.append(totp_token);
          }
        } else {
          log.i("[login][totp] Get totp failed");
          log.d("REQUEST_CODE_GEN_TOKEN intent is null.");
        }
        // Reset on every path that reaches this line.
        totpAutoCommit = false;
        break;
      // Back from the password screen: the primary response replaces any secondary one.
      case 7: {
        if (loginOldResponse != null) {
          loginResponse = loginOldResponse;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   *
   * @param bResult 密码是否可见
   */
  private void setPassVisible(boolean bResult) {
    // setInputType can move the cursor, so the old selection end is put back.
    int pos = password.getSelectionEnd();
    password.setInputType(bResult ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    if (bResult) {
      pass_eye.setBackgroundResource(R.drawable.eye_open);
    } else {
      pass_eye.setBackgroundResource(R.drawable.eye_close);
    }
    password.setSelection(pos);
  }

  /**
   * 是否显示密码可见按钮
   *
   * @param display 输入参数
   */
  private void setPassEyeVisible(boolean display) {

    // Only shows or hides the eye; the password stays masked or visible as it was.
    log.i("LoginActivity.setPassEyeVisible： " + display);
    if (display) {
      pass_eye.setVisibility(View.VISIBLE);
    } else {
      pass_eye.setVisibility(View.GONE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    log.w("LoginActivity.onDestroy!");
    // Frees the background bitmap if one is held.
    if (btpBg != null && !btpBg.isRecycled()) {
      btpBg.recycle();
      btpBg = null;
    }
    certinfo_sb = null;
    // Ends the login-in-progress state set in onCreate.
    VpnClientUtil.setVpnLoginProcessing(false);
    log.i("flush");
  }

  private void StartMqtt(UserData user) {
    //MQTT start service
    JSONObject QRJsonObj = null;
    // MQTT is started with a JSON config of gateway host, port, device id and a keep_alive of 240.
    try {
      QRJsonObj = new JSONObject();
      QRJsonObj.put("servername", user.getIp());
      QRJsonObj.put("serverport", Integer.valueOf(user.getPort()).intValue());
      QRJsonObj.put("id", SPDeviceUtil.getDeviceInfo(getApplicationContext()).get("devid"));
      QRJsonObj.put("keep_alive", 240);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    log.d("LoginActivity MqttService start :" + QRJsonObj);
    // If building the JSON fails, the partial object is still passed on.
    MqttService.start(getApplicationContext(), QRJsonObj.toString());
  }

  private void doLogout() {
    // Needs a non-empty ticket from the last response; otherwise nothing is sent.
    if (loginResponse == null
            || loginResponse.getStringTicket() == null
            || loginResponse.getStringTicket().isEmpty()) {
      log.d("ticket is null, do logout failed");
      return;
    }

    log.d("do logout");
    LogoutReqRsp reqRsp = new LogoutReqRsp();
    reqRsp.setStringTicket(loginResponse.getStringTicket());
    reqRsp.setErrno(0);
    // 162 and 163 have no case in handleMessage, so the result is ignored.
    new LogoutThread(handler, 162, 163,
            userData.getIp(), userData.getPort(), reqRsp).start();
  }

  /**
   * Fetches QR data for the current sub auth id; the button stays disabled while the request runs.
   */
  private class QRGETAT extends AsyncTask<String, String, SPMsgRsp<SPAuthQRCodeInfo>> {
    @Override
    protected void onPreExecute() {
      log.d("get QR data");
      quick_login_img.setEnabled(false);
      progressDialog(true);
      log.i(
              "[login][qrcode] Will send getting QR code data request to " + userData.getIp() + ":" + userData.getPort() + "}");
    }

    @Override
    protected SPMsgRsp<SPAuthQRCodeInfo> doInBackground(String... params) {
      // Runs on a worker thread; getSubAuthId returns 0 when no server is selected.
      return GatewayBrokerSAC.qrcodeGet(userData.getIp(),
              userData.getPort(), getSubAuthId(), "");
    }

    @Override
    protected void onPostExecute(SPMsgRsp<SPAuthQRCodeInfo> rsp) {
      progressDialog(false);
      quick_login_img.setEnabled(true);
      String errorStr;
      String errmsg;
      // A null response is only logged; errors with a code show the mapped text in a toast.
      if (rsp == null) {
        log.e("[login][qrcode] Get QR code data failed, network error");
      } else if (rsp.errcode != 0) {
        errorStr = (String) XmlOperate.getXmlData(mContext, rsp.errcode);
        errmsg = getResources().getString(R.string.qr_get_err) + "(" + errorStr + ")";
        Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
        log.e("[login][qrcode] Send request for QR code data failed, error[" + rsp.errcode + "]");
      } else {
        codeInfo = rsp.data();
        if (codeInfo == null) {
          log.d("codeInfo is null");
          errmsg = getResources().getString(R.string.qr_data_null);
          Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
        } else {
          log.i("[login][qrcode] Get QR code data success, qrcode_data=" + codeInfo.qrcode_data);
          // quick_login launches the companion app with the QR data, and its return (request
          // 36023) posts QRTask.
          quick_login();
        }
      }
    }
  }

  /**
   * 查询二维码授权状态
   */
  private class QRCHECKAT extends AsyncTask<String, String, SPMsgRsp<SPAuthQRCodeInfo>> {

    @Override
    protected void onPreExecute() {
      log.d("check QR data");
      quick_login_img.setEnabled(false);
    }

    @Override
    protected SPMsgRsp<SPAuthQRCodeInfo> doInBackground(String... params) {

      // One status query per call: 200 logs in with the returned uid and token, 405 means still
      // waiting, anything else is expired. Nothing repeats the query from here.
      return GatewayBrokerSAC.qrcodeCheck(userData.getIp(),
              userData.getPort(), getSubAuthId(), codeInfo);
    }

    @Override
    protected void onPostExecute(SPMsgRsp<SPAuthQRCodeInfo> rsp) {
      String errmsg = "";
      if (rsp != null) {
        if (rsp.errcode == 0) {
          SPAuthQRCodeInfo retInfo = rsp.data();
          if (retInfo != null) {
            log.i("[login][qrcode] query QR code authorization, status=" + retInfo.status);
            if (retInfo.status == 200) {
              log.d("check QR ok!");
              codeInfo = retInfo;
              // runLogin(true) skips form validation and uses codeInfo as name and password.
              runLogin(true);

              // Drops any pending QRTask so the status is not queried again after login has
              // started.
              handler.removeCallbacks(QRTask);
              quick_login_img.setEnabled(true);
              return;
            } else if (retInfo.status == 405) {
              log.d("QR waiting..!");
            } else {
              log.d("QR timeout!");
              log.e("[login][qrcode] QR code authorization failed, Expired");
            }
          } else {
            log.d("check qr SPAuthQRCodeInfo is null");
          }

        } else {
          errmsg = getResources().getString(R.string.qr_check_err) + " " + rsp.errmsg;
          Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
        }
      }
      // Every path except success ends by enabling the button again.
      quick_login_img.setEnabled(true);
    }

  }

  /**
   * 页面切换时,控件显示
   */
  private void qr_view_switch(boolean display) {
    // true shows the QR panel and hides the login button; false does the reverse. The switch text
    // and icon then offer the other mode.
    log.i("LoginActivity.qr_view_switch: is_qr_view=%s", display);
    if (display) {
      login_view_top.setVisibility(View.GONE);
      login_view_bottom.setVisibility(View.VISIBLE);

      login_button.setVisibility(View.GONE);
      switch_tv.setText(getResources().getString(R.string.switch_user_login));
      switch_img.setImageResource(R.drawable.ic_user_login);
    } else {
      login_view_top.setVisibility(View.VISIBLE);
      login_view_bottom.setVisibility(View.GONE);

      login_button.setVisibility(View.VISIBLE);
      switch_tv.setText(getResources().getString(R.string.switch_qr_login));
      switch_img.setImageResource(R.drawable.ic_qr_login);
    }
    // Forgot-password visibility follows whether the password field is showing.
    initAccountLoginOptionView();
  }

  /**
   * 快速登录
   */
  private void quick_login() {
    // The app check runs again here because the app may have been installed since onCreate.
    checkIdStatus();
    // Without the companion app, the positive button opens the gateway's download page.
    if (TextUtils.isEmpty(secid_pkg_name)) {
      SPPopupMsgBox.msgbox(this, getResources().getText(R.string.point_title)
              , getResources().getText(R.string.secid_uninstall)
              , new SPPopupClosedListener() {
        @Override
        public void onDismissPositive(DialogInterface dialog) {
          String url = "https://" + userData.getIp() + ":" + userData.getPort() + "/sectoken.php";
          log.d("secid url:" + url);
          Uri uri = Uri.parse(url);
          Intent download_secid = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(download_secid);
        }

        @Override
        public void onDismissNegative(DialogInterface dialog) {

        }
      }, getResources().getText(R.string.btn_download), getResources().getText(R.string.button_confirm), "");
      return;
    }
    // The QR data goes to the companion app; its answer comes back as request 36023.
    LibSecIDSDKLite.authorizeApp(this, "", 443, "", codeInfo.qrcode_data, null, null);
  }

  private int getSubAuthId() {
    // 0 stands in when no server is selected.
    if (server == null) {
      return 0;
    }
    return server.getSubId();
  }

  /**
   * 调用 SecID 获取动态口令
   */
  private void callQAXID() {
    // Same install check as quick_login; with the app present, a token request goes out and
    // returns as request 36024.
    checkIdStatus();
    if (TextUtils.isEmpty(secid_pkg_name)) {
      SPPopupMsgBox.msgbox(this, getResources().getText(R.string.point_title)
              , getResources().getText(R.string.secid_uninstall)
              , new SPPopupClosedListener() {
        @Override
        public void onDismissPositive(DialogInterface dialog) {
          String url = "https://" + userData.getIp() + ":" + userData.getPort() + "/sectoken.php";
          log.d("secid url:" + url);
          Uri uri = Uri.parse(url);
          Intent download_secid = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(download_secid);
        }

        @Override
        public void onDismissNegative(DialogInterface dialog) {

        }
      }, getResources().getText(R.string.btn_download), getResources().getText(R.string.button_confirm), "");
    } else {
      LibSecIDSDKLite.generateToken(this, "", 443, "", true);
    }
  }

  private void setLoginPhone(String phoneNumber) {
    // One OEM masks the shown number: "13800001234" shows as "138********", and anything not 11
    // characters shows as empty.
    if (GlobalApp.OEM_NAME.equals("hnjtt")) {
      if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11) {
        phoneNumber = phoneNumber.substring(0, 3) + "********";
      } else {
        phoneNumber = "";
      }
    }
    login_phone.setText(phoneNumber);
    log.d("setLoginPhone to " + phoneNumber);
  }

  private void loginDingDing() {
    // Runs only for its OEM and only when the launching intent carries a data URI.
    if (!GlobalApp.isOemDingDing()) {
      return;
    }
    Intent intent = getIntent();
    Uri uri = intent.getData();
    if (uri == null) {
      return;
    }
    // Selects the first server of subtype 21 and fills the form for it.
    for (int i = 0; i < portal.getAuthsvr_count(); i++) {
      server = (AuthServer) portal.getAuthsvr_list().get(i);
      HashMap<String, Object> map = new HashMap<String, Object>();
      if (server.getSubType() == 21) {
        log.d("selected authSrv dingding");
        initLoginInfo(server, loginInfo);
        break;
      }
    }

    log.e("dingding login uri is " + uri.toString());
    // The code and service url are sent by loginToServer for subtype 21.
    dingding_code = uri.getQueryParameter("code");
    service_url = uri.getQueryParameter("url");
    String gateway = uri.getQueryParameter("gateway");
    log.i("uri code is " + dingding_code + ", service_url is " + service_url + ", gateway is " + gateway);
    // The callback is built from the gateway parameter and the Base64-decoded service url (flag 2
    // is Base64.NO_WRAP); enterMain passes it to the main page.
    url_callback = "https://" + gateway + "/adapter/dingtalk/index.php?url=" + new String(Base64.decode(service_url, 2)) + "&code=";
    // judgeEditTextContent accepts subtype 21 for this OEM without field checks.
    runLogin(false);
  }

  private void loginZSSZ() {
    // Same pattern for subtype 26: the URI's vpn_token becomes zsszCode in loginToServer.
    if (!GlobalApp.isOemZSSZ()) {
      return;
    }
    Intent intent = getIntent();
    Uri uri = intent.getData();
    if (uri == null) {
      return;
    }
    for (int i = 0; i < portal.getAuthsvr_count(); i++) {
      server = (AuthServer) portal.getAuthsvr_list().get(i);
      HashMap<String, Object> map = new HashMap<String, Object>();
      if (server.getSubType() == 26) {
        log.d("selected authSrv zssz");
        initLoginInfo(server, loginInfo);
        break;
      }
    }

    log.e("zssz login uri is " + uri.toString());
    zssz_vpn_token = uri.getQueryParameter("vpn_token");
    zssz_start = uri.getQueryParameter("start");
    String gateway = uri.getQueryParameter("vpn_url");
    log.i("uri code is " + zssz_vpn_token + ", gateway is " + gateway);
    String url_callback2 = new String(Base64.decode(service_url, 2));
    // The callback scheme is the host of the launching URI; enterMain passes it on.
    zsszUriCallBack = uri.getHost() + "://jsapi/vpn_result?errcode=";
    runLogin(false);
  }

  private void showTFCertInfo() {
    // Reads the hardware certificate on a worker thread and shows a summary on the UI thread; the
    // text is kept in certinfo_sb for the main page.
    mTFCertInfoText.setText("");
    new Thread(new Runnable() {
      @Override
      public void run() {
        // A PIN from the launching intent overrides the global PIN.
        String pin_code = GlobalApp.PIN_CODE;
        if (!TextUtils.isEmpty(LoginActivity.this.pin_code)) {
          pin_code = LoginActivity.this.pin_code;
          log.i("use user input pin code");
        }
        log.d("showTFCertInfo pin code is ***");
        xinfo = SPVPNTool.getTFCertInfo(pin_code, portal.smxApp, portal.smxContainer);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            certinfo_sb = new StringBuilder();
            // notAfter > 0 marks a successful read; otherwise the subject text is shown as the
            // failure reason.
            if (xinfo.notAfter > 0) {
              // Takes everything after the last "CN=": "O=Org,CN=Alice" gives "Alice".
              certinfo_sb.append("证书信息<br>使用者:&nbsp;")
                      .append(xinfo.subject.substring(xinfo.subject.lastIndexOf("CN=") + 3))
                      .append("<br>颁发者:&nbsp;").append(xinfo.issuer.substring(xinfo.issuer.lastIndexOf("CN=") + 3))
                      .append("<br>\n有效时间:&nbsp;")
                      .append(SPStringUtil.formatMills(xinfo.notBefore, true)).append(" / ")
                      .append(SPStringUtil.formatMills(xinfo.notAfter, true));
            } else {
              certinfo_sb.append("<font color='#ff7900'>");
              certinfo_sb.append("获取硬件证书信息失败: ").append(xinfo.subject);
              certinfo_sb.append("</font>");
            }
            mTFCertInfoText.setText(Html.fromHtml(certinfo_sb.toString()));
            mTFCertInfoText.setVisibility(View.VISIBLE);
          }
        });
      }
    }).start();
  }

  private void initSinopecZBUI() {
    // Wires the send-code button for every build; for its OEM it also finds the one-step SMS and
    // OTP servers and sets the default choice.
    rgOtpSms = (RadioGroup) findViewById(R.id.rg_otp_sms);
    rbOTP = (RadioButton) findViewById(R.id.rb_otp);
    rbSMS = (RadioButton) findViewById(R.id.rb_sms);
    tvSendCode = (TextView) findViewById(R.id.tv_sendcode);
    tvSendCode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final TextView sendView = (TextView) v;
        // A send-code press runs a primary login with these flags set; loginResultSinopec sends
        // the SMS after it succeeds.
        mainAuthMask = true;
        isSinopecSendSms = true;
        isSendMsgClick = true;
        isResetAuthInfo = true;
        // Acts only while the label shows the send text, not during the countdown.
        if (sendView.getText().toString().equals(getString(R.string.btn_send))) {
          if (judgeEditTextContent() == false) {
            return;
          } else {
            // The countdown runs on tvSendCode from 60, through the same 278 messages.
            mSmsWaitTimer = 60;
            tvSendCode.setText(String.valueOf(mSmsWaitTimer));
            handler.removeMessages(278);
            handler.sendEmptyMessageDelayed(278, 1000);
            runLogin(false);
          }
        }
      }
    });

    if (!GlobalApp.isOemZsh()) {
      return;
    }


    // Scans one_step_type: e.g. type 20 at index 0 and type 9 at index 2 give indexOtp 0, indeSms
    // 2, firstSetpType 20 and a sum of 29. If a type repeats, the last index wins.
    List<AuthServer> authsvr_list = portal.getAuthsvr_list();
    int firstSetpType = 0;
    int stepTypePlus = 0;
    for (int i = 0; i < authsvr_list.size(); i++) {
      int authType = authsvr_list.get(i).one_step_type;
      if (authType == 9) {
        indeSms = i;
        if (firstSetpType == 0) {
          firstSetpType = authType;
        }
      } else if (authType == 20) {
        indexOtp = i;
        if (firstSetpType == 0) {
          firstSetpType = authType;
        }
      } else {
        continue;
      }
      stepTypePlus += authType;
    }
    log.d("examplecorp auth firstSetpType " + firstSetpType + ", stepTypePlus " + stepTypePlus + ", indeSms " + indeSms + ", indexOtp " + indexOtp);
    /*一步认证总结果*/
    if (stepTypePlus > 0) {
      // Any one-step server switches the screen to one-step mode and hides the list.
      oneStepLogin = true;
      linearAuthList.setVisibility(View.GONE);
      // 29 = 9 + 20 means both exist, and a saved preference, when not 0, picks the default.
      if (stepTypePlus == 29) {
        //短信与OTP同时存在，读取保存的首选认证方式
        int getUserPrefSubAuthType = getUserPrefSubAuthType();
        if (getUserPrefSubAuthType != 0) {
          firstSetpType = getUserPrefSubAuthType;
        }
      }
    }
    /*
     firstSetpType：Radio默认选中
     */
    if (firstSetpType == 9) {
      // Checking a radio button here calls the click handler directly, so server and the saved
      // preference follow the default.
      tvSendCode.setVisibility(View.VISIBLE);
      rbSMS.setChecked(true);
      onRadioButtonClicked(rbSMS);
    } else if (firstSetpType == 20) {
      rbOTP.setChecked(true);
      onRadioButtonClicked(rbOTP);
    }

    // With both types present the radio group and the send-code button are shown.
    if (stepTypePlus == 29) {
      tvSendCode.setVisibility(View.VISIBLE);
      rgOtpSms.setVisibility(View.VISIBLE);
    }
  }

  public int getUserPrefSubAuthType() {
    //读取保存的首选认证方式
    int type = VpnClientUtil.getPrefSubAuthType();
    // The preference is stored through VpnClientUtil; 0 means none saved, as the check in
    // initSinopecZBUI assumes.
    log.d("getUserPrefSubAuthType: " + type);
    return type;
  }

  public void setUserPrefSubAuthType(int subAuthType) {
    log.d("setUserPrefSubAuthType: " + subAuthType);
    VpnClientUtil.setPrefSubAuthType(subAuthType);
  }

  public boolean isPrefSubAuthTypeAvailable() {
    return VpnClientUtil.isPrefSubAuthTypeAvailable();
  }

  public boolean checkLoginAutoEnabled() {
    // A stored preferred sub-auth type turns auto login off; otherwise auto_connect 1 on the last
    // row turns it on.
    if (isPrefSubAuthTypeAvailable()) {
      log.w("checkLoginAutoEnabled: Sub Auth Type, do not auto login");
      return false;
    }

    int autoLogin = 0;
    if (mLastLoginInfo != null) {
      autoLogin = mLastLoginInfo.get_auto_connect();
      log.d("checkLoginAutoEnabled: mLastLoginInfo.auto_connect=" + autoLogin);
    } else {
      log.d("checkLoginAutoEnabled: mLastLoginInfo is null.");
    }

    return autoLogin == 1 ? true : false;
  }

  private void showOtpOrSms(Boolean isOtp) {
    // OTP shows the command row as plain text and hides the TOTP fetch button; SMS shows the code
    // row.
    if (isOtp) {
      linearRandomNumber.setVisibility(View.GONE);
      linearCommand.setVisibility(View.VISIBLE);
      get_totp.setVisibility(View.GONE);
      login_command.setInputType(InputType.TYPE_CLASS_TEXT);
    } else {
      linearCommand.setVisibility(View.GONE);
      linearRandomNumber.setVisibility(View.VISIBLE);
    }
  }

  private void loginResultSinopec(LoginResponse loginResponse) {
    // Runs after the primary result for its OEM only. Success in one-step mode either submits the
    // second step or sends the SMS; failure puts server back on the preferred entry.
    if (!GlobalApp.isOemZsh()) {
      return;
    }
    if (loginResponse.getResult() == 0) {
      log.w("LoginActivity.loginResultSinopec: loginResponse Ok, oneStepLogin=" + oneStepLogin
              + ", isSinopecSendSms=" + isSinopecSendSms + ", isSendMsgClick=" + isSendMsgClick);
      if (oneStepLogin) {
        // An ordinary press submits the second step at once; a send-code press sends the SMS
        // instead and waits for the code.
        if (!isSinopecSendSms) {
          if (!isSendMsgClick) {
            //一次登录成功，自动发起二次验证
            log.w("oneStepLogin enable, auto commit sublogin...");
            runLogin(false);
          }
        } else {
          //点击发送验证码后下发短信
          log.w("LoginActivity.loginResultSinopec: smsSend");
          smsSend();
        }
      }
    } else {
      log.w("LoginActivity.loginResultSinopec: Failed loginResponse=" + loginResponse);
      // Failure restores server from the saved preference; an unknown preference leaves it as it
      // is.
      int autType = getUserPrefSubAuthType();
      if (autType == 9) {
        server = (AuthServer) portal.getAuthsvr_list().get(indeSms);
      } else if (autType == 20) {
        server = (AuthServer) portal.getAuthsvr_list().get(indexOtp);
      } else {
        log.w("LoginActivity.loginResultSinopec: Unknown subAuthType=" + autType);
      }

      // Stops the send-code countdown so the button can be used again.
      if (isSinopecSendSms) {
        handler.removeMessages(278);
        tvSendCode.setText(getString(R.string.btn_send));
      }
    }
    //释放点击发送短信标志
    isSendMsgClick = false;
    // isSendMsgClick is cleared on every path just above, whatever the result.
    log.w("LoginActivity.loginResultSinopec: Finished");
  }

  public void onRadioButtonClicked(View view) {
    // Switches server to the OTP or SMS entry found by initSinopecZBUI and saves the choice; only
    // a checked button acts.
    boolean checked = ((RadioButton) view).isChecked();
    switch (view.getId()) {
      case R.id.rb_otp:
        if (checked) {
          server = (AuthServer) portal.getAuthsvr_list().get(indexOtp);
          showOtpOrSms(true);
          setUserPrefSubAuthType(20);
        }
        break;
      case R.id.rb_sms:
        if (checked) {
          server = (AuthServer) portal.getAuthsvr_list().get(indeSms);
          showOtpOrSms(false);
          setUserPrefSubAuthType(9);
        }
        break;
      default:
        break;
    }
  }


  private void progressDialog(boolean show) {
    // true shows the "logging in" look on the button and asks for the progress dialog after a 2000
    // ms delay; false restores the button and closes the dialog.
    if (show) {
      ViewUtil.setButtonStatus(login_button, Color.TRANSPARENT);
      login_button.setText(R.string.status_logining);

      showProgressDelay(2 * 1000);
    } else {
      ViewUtil.setButtonStatus(login_button, R.drawable.round_bg_blue_login);
      login_button.setText(R.string.title_activity_login);

      closeProgressDialog();
    }
  }

  /**
   * 隐藏键盘
   */
  private void hideKeyboard(View view) {
    // Without a window token nothing is hidden.
    IBinder token = view.getWindowToken();
    if (token != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  private void checkIdStatus() {
    // Order: the SDK's OEM package, if one is set, is the only one checked; otherwise the new, old
    // and spa package constants are tried in turn. A name once found is not cleared.
    if (!TextUtils.isEmpty(LibSecIDSDKLite.secid_oem_package_name)) {
      if (Util.isAppInstalled(getApplicationContext(),
              LibSecIDSDKLite.secid_oem_package_name)) {
        secid_pkg_name = LibSecIDSDKLite.secid_oem_package_name;
      }
    } else if (Util.isAppInstalled(getApplicationContext(), SECID_PACKAGE_NAME_NEW)) {
      secid_pkg_name = SECID_PACKAGE_NAME_NEW;
    } else if (Util.isAppInstalled(getApplicationContext(), SECID_PACKAGE_NAME_OLD)) {
      secid_pkg_name = SECID_PACKAGE_NAME_OLD;
    } else if (Util.isAppInstalled(getApplicationContext(), SECID_PACKAGE_NAME_SPA)) {
      secid_pkg_name = SECID_PACKAGE_NAME_SPA;
    }

    // The download link is hidden once any app is found.
    if (!TextUtils.isEmpty(secid_pkg_name)) {
      log.d("secid is installed");
      download_secid_tv.setVisibility(View.GONE);
    }
  }

  //校验手机号是否有效，仅部分 OEM 需要校验
  private boolean isPhoneValid(String phone) {
    // Only one OEM validates: the number must start with "1" and have 11 characters, so
    // "13800001234" passes and "2380000123" fails. Every other build accepts any value, even an
    // empty one.
    if (!GlobalApp.isOemCEIC()) {
      return true;
    }
    if (TextUtils.isEmpty(phone)) {
      return false;
    } else {
      if (phone.startsWith("1") && phone.length() == 11) {
        return true;
      }
    }
    return false;
  }

  private String isFingerprintLoginEnable(Context context) {
    // Returns a token only when the server supports fingerprint login, the user turned it on, a
    // fingerprint is registered and a token is stored; otherwise "" and no fingerprint dialog is
    // shown.
    SharedPreferences preferences = getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", MODE_PRIVATE);
    boolean prefFingerLogin = preferences.getBoolean("fingerprintOpen", false);
    if (!portal.fingerprintSupport) {
      log.v("server not support fingerprint login");
      return "";
    }

    if (!prefFingerLogin) {
      log.v("user disable fingerprint login");
      return "";
    }

    if (!BiometricUtil.isRegisteredFingerprint(context)) {
      log.i("fingerprint is disable");
      return "";
    }

    String extra_token = getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", MODE_PRIVATE).getString("extra_token", "");
    if (!extra_token.isEmpty()) {
      // The stored token is encrypted and is decrypted through KeystoreUtil before use.
      extra_token = KeystoreUtil.getInstance(getApplicationContext()).decrypt(extra_token);
    }
    return extra_token;
  }

  private void notifyLoginStarted(String msg) {
    // Tells LoginStateManager listeners that a login request went out.
    log.i("LoginActivity.notifyLoginStarted: msg=%s", msg);
    LoginStateManager.notifyCallbackStarted(msg);
  }

  private void notifyLoginProgress(int progress, String msg) {
    // Progress values used here are 20 (request sent), 50 (primary result), 60 (secondary start),
    // 90 (secondary result) and 100 (finished).
    log.i("LoginActivity.notifyLoginProgress: progress=%d, msg=%s", progress, msg);
    LoginStateManager.notifyCallbackProgress(progress, msg);
  }

  private void notifyLoginFinished(LoginResult<?> result) {
    // Final callback; both result paths below go through it.
    log.i("LoginActivity.notifyLoginFinished: result=%s", result.toString());
    LoginStateManager.notifyCallbackFinished(result);
  }

  private void notifyLoginResponse(LoginResponse response) {
    // Wraps the response code, message and text in a LoginResultCommon; a null response becomes
    // -1.
    LoginResultCommon result;
    if (response != null) {
      int errCode = response.getResult();
      String errMsg = response.errorMsg;
      String detail = response.toString();
      result = new LoginResultCommon(errCode, errMsg, detail);
    } else {
      result = new LoginResultCommon(-1, "response is null");
    }
    log.i("LoginActivity.notifyCallbackResponse: result=%s", result.toString());
    notifyLoginProgress(100, "notifyLoginResponse");
    notifyLoginFinished(result);
  }

  private void notifyLoginFailedMsg(int errCode, String errMsg, String detail) {
    // Reports a failure that has no response object.
    LoginResultCommon result = new LoginResultCommon(errCode, errMsg, detail);
    notifyLoginProgress(100, "notifyLoginFailedMsg");
    notifyLoginFinished(result);
  }

  @Override
  public void onBackPressed() {
    // For this OEM, back does nothing while the configuration page is closed.
    if (GlobalApp.isOemMaipu()
            && SPPrefUtil.getVpnPrefBoolean(this, "server_config_page_close", false)) {
      return;
    }
    super.onBackPressed();
  }

  protected boolean isAccountLoginViewShown() {
    // The password field's visibility stands for the account panel.
    return password != null && password.getVisibility() == View.VISIBLE;
  }

  protected void initAccountLoginOptionView() {
    // The forgot-password link shows only on the account panel, and only when the portal enables
    // password recovery.
    if (isAccountLoginViewShown()) {
      setForgotPwdViewVisibilityByPortal();
    } else {
      setForgotPwdViewVisible(false);
    }
  }

  void setForgotPwdViewVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    mForgotPasswordTv.setVisibility(visibility);
  }

  public boolean isServerPortalFindPwdEnabled() {
    // False while no portal has been loaded.
    return portal != null && portal.isFindPwdEnabled();
  }

  void setForgotPwdViewVisibilityByPortal() {
    if (isServerPortalFindPwdEnabled()) {
      log.d("setForgotPwdViewVisibilityByPortal: portal find_pwd is enabled.");
      setForgotPwdViewVisible(true);
    } else {
      log.d("setForgotPwdViewVisibilityByPortal: portal find_pwd is not enabled.");
      setForgotPwdViewVisible(false);
    }
  }

  /**
   * 证书文件登录认证失败，从数据库中删除指定证书路径
   */
  private void deleteCertFileFromDBIfAuthFailed() {
    // Deletes the saved path only when the response marks a certificate login failure; the path is
    // read from the field, not from cert_filename.
    if (loginResponse != null) {
      if (loginResponse.isCertLoginAuthFailed()) {
        String certPath = login_cert_path.getText().toString();
        log.w("deleteCertFileFromDBIfAuthFailed: delete cert file path=" + certPath);
        certsDB.deleteByName(certPath);
      } else {
        log.w("deleteCertFileFromDBIfAuthFailed: Not need delete cert file for login result="
                + loginResponse.getResult());
      }
    }
  }

  @Override
  protected int getLayout() {
    // Layout resource of this screen.
    return R.layout.activity_login;
  }

}
