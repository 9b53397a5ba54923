/*
 * Runs the gateway-address screen: the user enters or picks a VPN host and port, the app checks
 * the gateway for a client update, fetches the portal description and then hands off to
 * LoginActivity. If a session already exists, the activity goes straight to MainPageActivity
 * instead. onCreate first lays out the screen in loadMainUI, then builds the Handler that receives
 * worker-thread results by msg.what, and in the standard flavor requires a consent checkbox before
 * any connect. A connect runs connectVPNGateway, GetCustomErrorAT, UpdateSoftThread (305),
 * UpdateSoft, getPortalList, PortalThread (16/17), setLoginPage and gotoLogin. Saved gateways live
 * in LoginInfoDB and drive auto-connect, which is queued as message 513 and stops once
 * autoConntetMask is cleared.
 */
package com.welvobex.secmobi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.CrashHandler;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.FileUtil;
import com.pribevel.common.utils.NetUtil;
import com.pribevel.common.utils.OnQuickClickListener;
import com.pribevel.common.utils.ViewUtil;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.html.HtmlFileName;
import com.welvobex.secmobi.html.HtmlUiHelper;
import com.welvobex.secmobi.login.LoginResult;
import com.welvobex.secmobi.login.LoginStateCallback;
import com.welvobex.secmobi.login.LoginStateManager;
import com.welvobex.secmobi.model.GetCustomErrorAT;
import com.welvobex.secmobi.model.MqttService;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.secmobi.ui.OnAlertListener;
import com.welvobex.secmobi.ui.WelcomeHelper;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.secmobi.utils.VpnClientUtil;
import com.welvobex.secmobi.view.ImageOrTextView;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.activity.HistoryActivity;
import com.welvobex.sslvpn.development.activity.SlidingLayout;
import com.welvobex.sslvpn.development.activity.VersionActivity;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.Setting;
import com.welvobex.sslvpn.development.services.DBHelper;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.services.SettingDB;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.thread.DomainNameToIPThread;
import com.welvobex.sslvpn.development.thread.DownLoadApkThread;
import com.welvobex.sslvpn.development.thread.GetNetworkThread;
import com.welvobex.sslvpn.development.thread.PortalThread;
import com.welvobex.sslvpn.development.thread.UpdateSoftThread;
import com.welvobex.sslvpn.development.tool.AlertAndToast;
import com.welvobex.sslvpn.development.tool.Notice;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.TimeFormat;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPHttpDownloadPopup;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPPrefUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.app.SPLoginActivity;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

//入口点，启动activity
public class VpnAddrActivity extends BaseActivity implements android.view.View.OnClickListener, LoginStateCallback, ActivityCompat.OnRequestPermissionsResultCallback
{
    private static final String TAG = "VpnAddrActivity";
    /**
     * Suffix used twice: appended to the package name to name the consent SharedPreferences file,
     * and appended to "standard" to form the key that holds the consent state "0" or "1".
     */
    private static final String CUR_CHOSE_INFO = "_choseInfo";
    /**
     * Key suffix for the first-launch flag; while it reads "0" or is absent, onCreate shows the
     * consent dialog again. Only upgradeUserChoseInfo ever writes it, and only as "1".
     */
    private static final String CUR_LAUNCH_FLAG = "_launchInfo";
    private static final int REQUEST_CODE_PIN = 1568; //PIN码输入页面请求码
    private static final int SCANNIN_GREQUEST_CODE = 1567; //二维码扫描使用
    private static final int REQUEST_PERMISSION_CAMERA_CODE = 33778; // FragmentActivity takes only 16-bit request codes

    /**
     * Static, so it outlives activity recreation within the process: the isOemZjga auto-login in
     * initDatas fires at most once per process and sets this to false.
     */
    private static boolean do_auto_login = true;
    private static Setting helpSetting;
    private static SettingDB setDB;
    /**
     * Static handle assigned in loadMainUI and shared by initDatas, saveVpnInfo, startMainUI and
     * the alias thread; onDestroy closes it only when loginInfo is non-null.
     */
    private static LoginInfoDB loginInfoDB;

    Context mContext;
    WelcomeHelper mWelcomeHelper;
    /**
     * Created in loadMainUI. connectVPNGateway sets its port and getPortalList its ip and domain;
     * PortalThread, setLoginPage and PublicData then read those values back.
     */
    private UserData userData = null;
    private PortalThread pt = null;//获取网关状态线程
    private GetNetworkThread allowNet = null;
    private DomainNameToIPThread dt = null;
    /**
     * Holds the last record read by initDatas, which ends as the first history host. onResume
     * writes the auto-connect preference into it, and onDestroy uses its presence to decide
     * whether to close loginInfoDB.
     */
    private LoginInfo loginInfo = null;
    private Bitmap btpBg = null;
    /**
     * Becomes true when any download outcome arrives (error, finish); the progress dialog's cancel
     * handler passes it to UpdateManager.isCancelMustUpdate.
     */
    private boolean isFinishDownLoad = false; //是否完成
    /**
     * Set true once the user accepts a download in UpdateSoft or replaceApp; after that,
     * cancelling the progress dialog goes through UpdateManager.isCancelMustUpdate instead of
     * simply intercepting the download.
     */
    private boolean isMustUpdateSoft = false;
    /**
     * ipVpn and portVpn are set only by connectVPNGateway after the port has parsed and the alias
     * has been resolved, so they describe the last connect attempt rather than the current field
     * text.
     */
    private String ipVpn; //输入的地址
    private String portVpn; //端口
    private EditText portalIP;
    private EditText portalPort;
    private CheckBox saveCBox, autoCBox;
    private Button return_button, connectButton;
    private ProgressDialog progressDialog; //下载页面的
    private String[] strings;
    private DownLoadApkThread downApkThread = null;
    private ArrayList<String> vpnaddrDatas = new ArrayList<String>();
    private LinearLayout footView = null;
    private LinearLayout headView = null;
    /**
     * headMask and footMask record whether header and footer views are attached, so
     * initHistoryVpnaddList removes them before adding them again instead of stacking duplicates
     * on every reload.
     */
    private boolean footMask = false;
    private boolean headMask = false;
    /**
     * Stops repeated auto-connects. Handling message 513, onLoginStarted and a successful
     * onLoginFinished each clear it, and initDatas and requestCurPermissions only queue an
     * auto-connect while it is still true.
     */
    private boolean autoConntetMask = true;
    private ListView historyVpnaddrList;
    private LinearLayout linear_save_config, linear_portal_address, linear_portal_port;
    private ImageView qr_addr = null; //二维码功能
    private TextView connective_tv = null;
    private ImageView img_menu = null;
    private ImageView dropDownImage = null;
    private TextView version_tv = null;
    private ImageOrTextView navigate_addrs = null; //网关地址输入框左上角文字提示
    private ImageOrTextView navigate_port = null;  //网关端口输入框左上角文字提示
    /**
     * Becomes true at the end of loadMainUI. onStart waits on it before calling startMainUI, which
     * needs the views and loginInfoDB that loadMainUI creates.
     */
    private AtomicBoolean mMainUILoaded = new AtomicBoolean(false);

    /**
     * When true, startMainUI skips copying the database flags of the current address into the
     * checkboxes once, then resets it to false.
     */
    private boolean is_qr_addr = false;

    /**
     * One map per history row with keys "ip", "port" (with a leading colon, e.g. ":443"),
     * "savePwd" and "autoConnet" (ints 0/1). getRealInputAddress also scans these rows for alias
     * matches.
     */
    private ArrayList<HashMap<String, Object>> lstImageItem = null;

    /**
     * Makes onStart load the history and notification only once; gotoLogin clears it so coming
     * back from the login screen reloads everything.
     */
    private boolean data_loaded = false;

    private PackageInfo pkg_info = null;

    /**
     * True while the background thread in setLoginPage rewrites alias rows; initDatas then keeps
     * lstImageItem instead of clearing it. Handler message 9999 resets it after the thread ends.
     */
    private boolean db_working = false;

    private SlidingLayout slidingLayout;

    /**
     * Launch URI captured by processDingTalkCall. gotoLogin forwards it to LoginActivity as intent
     * data, and when it is non-null gotoLogin finishes this activity.
     */
    private Uri dingding_uri = null;

    /**
     * PIN returned by PinCodeActivity. While it is empty, connectVPNGateway asks for one first in
     * the builds that need it. gotoLogin passes it on and then clears it, so each connect asks
     * again.
     */
    private String pin_code = "";

    /**
     * Launch URI captured by processZSSZ; gotoLogin treats it the same way as dingding_uri.
     */
    private Uri zsszUri = null;
    SharedPreferences sp = null;

    /**
     * Consent dialog built in onCreate (standard flavor only). Its buttons are set in
     * showAlertDialog, and the statement links cancel it and re-show it when they close.
     */
    private AlertDialog alert;

    //获取用户是否同意协议流程标志
    public static Boolean userChoseFlag = false;
    /**
     * True while no consent choice has marked the first launch as handled. It is passed to
     * upgradeUserChoseInfo so that the first choice writes the launch key "1".
     */
    private Boolean userLaunchFlag = false;

    /**
     * Looked up only in the standard flavor; onResume touches it only after the isOemStandard
     * check, so it may be null in other builds.
     */
    public CheckBox checkBoxChoseSecrecy = null;

    /**
     * Created by buildHandler after loadMainUI has run. Everything that posts or sends to it, such
     * as onStart's poll and doAutoConnectVpn, relies on that order.
     */
    private android.os.Handler handler = null;

    /**
     * Request codes for the explanatory permission prompts; onRequestPermissionsResult routes both
     * of them back into requestCurPermissions.
     */
    private final int readPhoneCode = 1230;
    private final int readExternalCode = 1231;

    HtmlUiHelper mHtmlUiHelper = null;
    /**
     * Always set to "standard" in onCreate; needChangeVpnSocketKeepAlive compares against it.
     */
    String mBuildFlavor = "";

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super, so every resource this activity loads resolves
        // in the locale that Language chose.
        super.attachBaseContext(Language.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        mContext = this.getApplicationContext();
        mBuildFlavor = "standard";

        // The root check is skipped for isOemMaipu. The popup only finishes the activity when it
        // is dismissed positively; the rest of onCreate keeps running while it is open.
        if (!GlobalApp.isOemMaipu() && SPDeviceUtil.isRooted()) {
            SPPopupMsgBox.popup(this, "提示", "检测到当前设备已Root，禁止使用", new SPPopupClosedListener() {
                @Override
                public void onDismissPositive(DialogInterface dialog) {
                    finish();
                }
            }, "确定");
        }

        PLog.i("VpnAddrActivity.onCreate: VERSION_CODE 795, BUILD_TIME 2501161110, FLAVOR standard");
        // Registers this activity for the onLogin* callbacks below; onDestroy unregisters it.
        LoginStateManager.registerCallback(this);
        SPApplication.setLocale(Language.locale_display);
        GlobalApp.isRunning = true;
        // MQTT is on only when the resource string is exactly "true".
        GlobalApp.mqtt_enable = getResources().getString(R.string.mqtt_enable).equals("true");

        pkg_info = VpnTools.getPkgInfo(getApplicationContext());
        log.w("VpnAddrActivity", "onCreate: BuildConfig.FLAVOR=standard");
        log.w("VpnAddrActivity", "onCreate: GlobalApp.OEM_NAME=" + GlobalApp.OEM_NAME);
        if (GlobalApp.isOemGM()) {
            SPApplication.setOEMName("main_cntls");
        } else if (GlobalApp.isOemMaipu()) {
            SPApplication.setOEMName("maipu");
        }
        // The startup diagnostics are logged one second later on the main looper, off the launch
        // path.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pkg_info != null) {
                    PLog.d("secmobi oem_name is [" + GlobalApp.OEM_NAME + "], versionCode is " + pkg_info.versionCode
                            + ", mqtt_enable is " + GlobalApp.mqtt_enable);
                }
                PLog.i("[startup] system info { product=" + SPDeviceUtil.getDeviceName(getApplicationContext()) +
                        " , os=android, os_version=" + android.os.Build.VERSION.RELEASE + ", app_version=" + pkg_info.versionCode + " }");
            }
        }, 1000);
        // Any MQTT alarm and service left from an earlier run are stopped first; loadMainUI starts
        // MQTT again at its end, unless it returned early into the main page.
        MqttService.stopMqttAlarm(getApplicationContext());
        MqttService.stop(getApplicationContext(), false);

        mMainUILoaded.set(false);

        SPNCServiceManagement.stopNC(this);

        // loadMainUI may finish the activity and return early through tryGotoMain; in that case
        // the views and loginInfoDB are never set.
        loadMainUI();

        // The handler is built after loadMainUI, so code that loadMainUI reaches directly must not
        // post to it.
        buildHandler();

        // Builds other than standard ask for all runtime permissions at once; the standard flavor
        // asks one at a time, only after consent, through requestCurPermissions.
        if (!GlobalApp.isOemStandard()) {
            //手机授权
            requestPermission();
        }

        VpnTools.stopJobScheduler(this.getApplicationContext());

        if (GlobalApp.isOemStandard()) {
            // 隐私政策承诺函以及用户许可协议相关

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop the dialog uses the dialog_view layout, which provides the
                // tv_content and tv_title views that showAlertDialog looks up.
                alert = new AlertDialog.Builder(this).setView(R.layout.dialog_view).create();
            } else {
                alert = new AlertDialog.Builder(this).create();
            }

            // 初始化偏好设置
            sp = this.getSharedPreferences(this.getPackageName() + CUR_CHOSE_INFO, Context.MODE_PRIVATE);

            ((LinearLayout) findViewById(R.id.linear_secrecy)).setVisibility(View.VISIBLE);

            //标识代表隐私协议是否同意
            checkBoxChoseSecrecy = (CheckBox) findViewById(R.id.checkBox_chose_secrecy);

            //声明文本链接点击事件
            TextView secrecyView = (TextView) findViewById(R.id.tv_secrecy_content);
            // Both clickable links are cut out of this single resource string by character
            // offsets.
            String allowTips_secrecyStr = getResources().getString(R.string.read_and_agree);
            secrecyView.setText(allowTips_secrecyStr);

            // Text without the 《 marker (non-Chinese wording) is shrunk to 8sp.
            if (!allowTips_secrecyStr.contains("《")) {
                secrecyView.setTextSize(8);
            }

            SpannableStringBuilder spannableString = new SpannableStringBuilder();

            spannableString.append(allowTips_secrecyStr);
            int siteStart;
            // Span bounds are fixed lengths measured from marker characters. With 《 the first link
            // covers 6 characters from the first 《; otherwise it covers 19 characters from the
            // first double quote. A translation that changes those lengths must change these
            // numbers, or setSpan links the wrong text or throws if the end passes the string
            // length.
            if (allowTips_secrecyStr.contains("《")) {
                siteStart = allowTips_secrecyStr.indexOf("《");
            } else {
                siteStart = allowTips_secrecyStr.indexOf("\"");
            }
            int siteEnd;
            if (allowTips_secrecyStr.contains("《")) {
                siteEnd = siteStart + 6;
            } else {
                siteEnd = siteStart + 19;
            }
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // show Privacy Statement
                    showPrivacyPolicyStatement(false);
                    // Click event to change the color of the text
                    if (widget instanceof TextView) {
                        ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    //Remove the drawn undeline 去除绘制的下划线
                    ds.setUnderlineText(false);
                }
            }, siteStart, siteEnd, 0);
            //设置颜色
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_pressed)),
                    siteStart, siteEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            // With 《 the second link covers 8 characters from the last 《. Otherwise it ends one
            // character after the last quote and starts 15 characters earlier; for example, a last
            // quote at index 60 gives the span 45 to 61.
            int siteStart2;
            if (allowTips_secrecyStr.contains("《")) {
                siteStart2 = allowTips_secrecyStr.lastIndexOf("《");
            } else {
                siteStart2 = allowTips_secrecyStr.lastIndexOf("\"");
            }

            int siteEnd2;
            if (allowTips_secrecyStr.contains("《")) {
                siteEnd2 = siteStart2 + 8;
            } else {
                siteEnd2 = siteStart2 + 1;
            }

            if (!allowTips_secrecyStr.contains("《")) {
                siteStart2 = siteStart2 - 15;
            }

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // show UserLicenseAgree Statement
                    showUserLicenseAgreeStatement(false);
                    // Click event to change the color of the text
                    if (widget instanceof TextView) {
                        ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    //Remove the drawn undeline 去除绘制的下划线
                    ds.setUnderlineText(false);
                }
            }, siteStart2, siteEnd2, 0);
            //设置颜色
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_pressed)),
                    siteStart2, siteEnd2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            // LinkMovementMethod is what routes touches to the ClickableSpans; without it the
            // links do not respond.
            secrecyView.setMovementMethod(LinkMovementMethod.getInstance());
            secrecyView.setText(spannableString, TextView.BufferType.SPANNABLE);

            // Writes "0" for consent before the reads below. Because apply updates the in-memory
            // preferences at once, userChoseFlag always starts false here, and consent has to be
            // ticked again in every session.
            upgradeUserChoseInfo("0", false);

            userChoseFlag = !Objects.equals(sp.getString("standard" + CUR_CHOSE_INFO, "0"), "0");
            // userLaunchFlag stays true until some consent choice has stored the launch key as
            // "1".
            userLaunchFlag = Objects.equals(sp.getString("standard" + CUR_LAUNCH_FLAG, "0"), "0");

            if (userLaunchFlag) {
                showAlertDialog();
            }

            if (userChoseFlag) {
                checkBoxChoseSecrecy.setChecked(true);
            }
            // Ticking only acts when consent was not already recorded: it stores "1", marks the
            // launch as handled and starts the permission chain. Unticking stores "0"; it also
            // writes the launch key if this is still the first launch.
            checkBoxChoseSecrecy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PLog.i("cur chose isChecked: " + isChecked + "   autoConntetMask: " + autoConntetMask);
                    if (isChecked) {
                        if (!userChoseFlag) {
                            upgradeUserChoseInfo("1", userLaunchFlag);
                            userLaunchFlag = false;
                            userChoseFlag = true;
                            requestCurPermissions();
                        }
                    } else {
                        upgradeUserChoseInfo("0", userLaunchFlag);
                        userChoseFlag = false;
                    }
                }
            });
        }
    }

    //隐私政策页面读取Asset文件
    public static String getFromAssets(Context context, String fileName) {
        // Lines are joined without separators, so line breaks are lost. On any failure, including
        // a missing asset, the empty string is returned.
        String html = "";

        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line;
            StringBuilder result = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                result.append(line);
            }
            html = result.toString();
        } catch (Exception e) {
            PLog.e(" getFromAssets failed: " + e.toString());
        }
        return html;
    }

    /**
     * Synchronized so that one edit completes before another starts. The launch key can only be
     * set to "1" here, never reset. apply changes memory immediately and writes to disk in the
     * background.
     */
    private synchronized void upgradeUserChoseInfo(String state, boolean laucheFlag) {

        SharedPreferences.Editor isEdit = sp.edit();
        isEdit.putString("standard" + CUR_CHOSE_INFO, state);
        if (laucheFlag) {
            isEdit.putString("standard" + CUR_LAUNCH_FLAG, "1");
        }
        PLog.i(" upgradeUserChoseInfo: " + laucheFlag);
        isEdit.apply();
    }

    // show statement alert to user
    private void ensureHtmlUiHelper() {
        // The helper is created on first use and then reused for every statement dialog.
        if (mHtmlUiHelper == null) {
            mHtmlUiHelper = new HtmlUiHelper(this);
        }
    }

    private void showVpnStatementDialog(HtmlFileName url, OnAlertListener onAlertListener) {
        ensureHtmlUiHelper();
        mHtmlUiHelper.showVpnStatementDialog(url, onAlertListener);
    }

    //超链接弹出框
    private void showVpnStatementDialog(HtmlFileName url, boolean closedAlertStatement) {
        // A true closedAlertStatement means the statement was opened from the consent dialog,
        // which was cancelled first; either button then re-shows that dialog so the user comes
        // back to the choice.
        showVpnStatementDialog(url, new OnAlertListener() {
            @Override
            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                if (closedAlertStatement) {
                    alert.show();
                }
            }

            @Override
            public void onNegativeButtonClick(DialogInterface dialog, int which) {
                if (closedAlertStatement) {
                    alert.show();
                }
            }
        });
    }

    //隐私策略政策弹出框
    private void showPrivacyPolicyStatement(boolean closedAlertStatement) {
        showVpnStatementDialog(HtmlFileName.PRIVACY_POLICY_HTML, closedAlertStatement);
    }

    //用户协议弹出框
    private void showUserLicenseAgreeStatement(boolean closedAlertStatement) {
        showVpnStatementDialog(HtmlFileName.USER_LICENSE_AGREE_HTML, closedAlertStatement);
    }

    // Confidentiality statement logic 隐私协议弹出逻辑
    private void showAlertDialog() {

        // 设置同意点击监听器
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.agree),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Agree path: stores "1", writes the launch key on a first launch, and
                        // sets userChoseFlag before ticking the box, so the checkbox listener
                        // finds consent already recorded and does nothing. Then the permission
                        // chain starts.
                        upgradeUserChoseInfo("1", userLaunchFlag);
                        userLaunchFlag = false;
                        userChoseFlag = true;
                        checkBoxChoseSecrecy.setChecked(true);
                        alert.dismiss();
                        requestCurPermissions();

                    }
                });

        // 设置不同意点击监听器
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.disagree),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disagree path: on a first launch userLaunchFlag is true, so
                        // !userLaunchFlag leaves the launch key unset and the dialog appears again
                        // on the next start. setChecked(false) fires the checkbox listener only if
                        // the box was ticked.
                        upgradeUserChoseInfo("0", !userLaunchFlag);
                        userChoseFlag = false;
                        checkBoxChoseSecrecy.setChecked(false);
                        alert.dismiss();
                    }
                });


        // The dialog must be shown before getButton and the window lookups below; buttons and
        // layout views exist only after it has been created.
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);


        // Reaches AlertDialog's private controller by field name to shrink the message text to
        // 10sp; if either field is missing the exception is caught and the default size stays.
        try {
            // 通过反射缩小对话框消息文字
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(alert);
            Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
            mMessage.setAccessible(true);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            mMessageView.setTextSize(10);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }


        /* window setting */  //窗口控件支持
        Window window = alert.getWindow();

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();

        // The dialog height becomes 70% of the display height, truncated to int; for example, 1920
        // px gives 1344 px.
        lp.height = (int) (display.getHeight() * 0.7);
        window.setAttributes(lp);

        /* Text */
        TextView contentView = (TextView) window.findViewById(R.id.tv_content);
        // The offsets work as in onCreate but with other lengths. With 《 the links cover 6 and 8
        // characters. Otherwise the first link covers 16 characters from the first quote.
        String allowTips_centerStr = getResources().getString(R.string.briefStatement);
        contentView.setText(allowTips_centerStr);

        if (!allowTips_centerStr.contains("《")) {
            TextView alertTitleTV = (TextView) window.findViewById(R.id.tv_title);
            alertTitleTV.setTextSize(15);
        }
        // Declaring SpannableStringBuilder example
        SpannableStringBuilder spannableString = new SpannableStringBuilder();

        spannableString.append(allowTips_centerStr);
        int siteStart;
        if (allowTips_centerStr.contains("《")) {
            siteStart = allowTips_centerStr.indexOf("《");
        } else {
            siteStart = allowTips_centerStr.indexOf("\"");
        }

        int siteEnd;
        if (allowTips_centerStr.contains("《")) {
            siteEnd = siteStart + 6;
        } else {
            siteEnd = siteStart + 16;
        }
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Privacy Statement
                alert.cancel();
                showPrivacyPolicyStatement(true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                //Remove the drawn undeline 去除绘制的下划线
                ds.setUnderlineText(false);
            }
        }, siteStart, siteEnd, 0);

        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_pressed)),
                siteStart, siteEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        int siteStart2;
        if (allowTips_centerStr.contains("《")) {
            siteStart2 = allowTips_centerStr.lastIndexOf("《");
        } else {
            // Without 《, the second link starts at the first quote found at least 20 characters
            // after the first quote and covers 24 characters; for example, a first quote at 10
            // searches from 31, and a match at 40 links 40 to 64.
            siteStart2 = allowTips_centerStr.indexOf("\"", allowTips_centerStr.indexOf("\"") + 20);
        }

        int siteEnd2;
        if (allowTips_centerStr.contains("《")) {
            siteEnd2 = siteStart2 + 8;
        } else {
            siteEnd2 = siteStart2 + 24;
        }

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // User License Statement
                alert.cancel();
                showUserLicenseAgreeStatement(true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                //Remove the drawn undeline 去除绘制的下划线
                ds.setUnderlineText(false);
            }
        }, siteStart2, siteEnd2, 0);

        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_pressed)),
                siteStart2, siteEnd2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * When the application already holds both user data and login info, it publishes them to
     * PublicData, opens the main page with them in a bundle, finishes this activity and returns
     * true. Otherwise it returns false and changes nothing.
     */
    private boolean tryGotoMain() {
        boolean ret = false;
        log.d("VpnAddrActivity.tryGotoMain");
        GlobalApp appConfig = (GlobalApp) getApplication();
        if (appConfig.getUserData() == null || appConfig.getLoginInfo() == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        PublicData.userData = appConfig.getUserData();
        PublicData.trustLoginInfo = appConfig.getLoginInfo();
        bundle.putSerializable("userData", appConfig.getUserData());
        bundle.putSerializable("trustLoginInfo", appConfig.getLoginInfo());
        log.d("tryGotoMain: enterMain bundle=" + bundle);
        MainPageActivity.enterMain(this, bundle);
        finish();
        ret = true;

        return ret;
    }

    private void loadMainUI() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With a live session the activity finishes here, and none of the view binding, address
        // seeding or MQTT start below runs.
        if (tryGotoMain()) {
            return;
        }

        linear_save_config = (LinearLayout) this.findViewById(R.id.linear_issave);
        linear_portal_address = (LinearLayout) this.findViewById(R.id.linear_portal_address);
        linear_portal_port = (LinearLayout) this.findViewById(R.id.linear_portal_port);

        qr_addr = (ImageView) this.findViewById(R.id.qrcode_image);
        qr_addr.setOnClickListener(this);

        LinearLayout title = (LinearLayout) this.findViewById(R.id.login_title);
        title.setBackgroundResource(android.R.color.transparent);
        TextView welcome = (TextView) this.findViewById(R.id.welcome);
        welcome.setText("");

        View contentView = this.findViewById(R.id.activity_vpnaddr_layout);
        slidingLayout = (SlidingLayout) this.findViewById(R.id.vpnaddr_slidingLayout);
        contentView.setClickable(true);
        // The sliding layout gets the clickable content view so it can track scroll gestures on
        // it; history rows call scrollToRightLayout on the same layout.
        slidingLayout.setScrollEvent(contentView);

        connective_tv = (TextView) this.findViewById(R.id.connective_tv);
        connective_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VpnAddrActivity.this, NetworkDetectionActivity.class);
                if (!TextUtils.isEmpty(portalIP.getText().toString())) {
                    String vpnAddress = "ssl://" + portalIP.getText().toString() + ":" + portalPort.getText().toString();
                    intent.putExtra("vpnAddress", vpnAddress);
                }
                startActivity(intent);
            }
        });

        userData = new UserData();
        this.portalIP = (EditText) this.findViewById(R.id.portal_ip);
        this.portalPort = (EditText) this.findViewById(R.id.portal_port);

        // Either field's focus event, gained or lost, applies the same pair of backgrounds, so the
        // highlight follows whichever event fired last.
        this.portalIP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                linear_portal_address.setBackgroundResource(R.drawable.login_selector_selected);
                linear_portal_port.setBackgroundResource(R.drawable.login_selector);
            }
        });
        this.portalPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                linear_portal_address.setBackgroundResource(R.drawable.login_selector);
                linear_portal_port.setBackgroundResource(R.drawable.login_selector_selected);
            }
        });

        dropDownImage = (ImageView) this.findViewById(R.id.btn_select);
        // The chosen history entry comes back through onActivityResult with request code 5.
        dropDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VpnAddrActivity.this, HistoryActivity.class);
                intent.putExtra("type", "server");
                startActivityForResult(intent, 5);
            }
        });

        version_tv = (TextView) this.findViewById(R.id.version_num);
        version_tv.setText("v795 Build 2501161110");
        // Merges the logs and shares them through the app's FileProvider authority, so the
        // receiving app gets a content URI rather than a file path.
        version_tv.setOnClickListener(new OnQuickClickListener(new Runnable() {
            @Override
            public void run() {
                FileUtil.shareFile(VpnAddrActivity.this, "com.welvobex.sslvpn.fileProvider",
                        FileUtil.mergeLog(), getString(R.string.title_share_log));
            }
        }));

        connectButton = (Button) findViewById(R.id.portal_connect_button);
        saveCBox = (CheckBox) findViewById(R.id.save_gatway);
        autoCBox = (CheckBox) findViewById(R.id.auto_connect_vpn);

        // Unticking save also forces auto-connect off and makes it unclickable, so auto-connect
        // needs a saved gateway. Both flags go to the "addr_info" preferences with commit, which
        // initDatas and onResume read back.
        saveCBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox tmp = (CheckBox) v;
                SharedPreferences info = VpnAddrActivity.this.getSharedPreferences("addr_info", MODE_PRIVATE);
                SharedPreferences.Editor ed = info.edit();
                ed.putBoolean("saveBox", tmp.isChecked());
                if (tmp.isChecked()) {
                    autoCBox.setClickable(true);
                } else {
                    ed.putBoolean("autoBox", false);
                    autoCBox.setChecked(false);
                    autoCBox.setClickable(false);
                }
                ed.commit();
            }
        });

        autoCBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox tmp = (CheckBox) v;
                SharedPreferences info = VpnAddrActivity.this.getSharedPreferences("addr_info", MODE_PRIVATE);
                SharedPreferences.Editor ed = info.edit();
                ed.putBoolean("autoBox", tmp.isChecked());
                ed.commit();
            }
        });

        //应用提示
        navigate_addrs = (ImageOrTextView) this.findViewById(R.id.navigate_addrs);
        navigate_port = (ImageOrTextView) this.findViewById(R.id.navigate_port);

        setDB = new SettingDB(this);
        helpSetting = setDB.findByParamcode("2001");
        if (helpSetting != null && !helpSetting.equals("")) {
            helpSetting.getParamvalue().equals("0");
        }

        LinearLayout hint_content = (LinearLayout) this.findViewById(R.id.linear_hint_content);
        if (GlobalApp.isOemJtyh()) {
            hint_content.setVisibility(View.VISIBLE);
        }

        return_button = (Button) this.findViewById(R.id.return_button);

        return_button.setVisibility(View.GONE); //隐藏退出按钮
        return_button.setText(getResources().getString(R.string.portal_logout_button));
        return_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(VpnAddrActivity.this, getResources().getString(R.string.logout_comfirm),
                        getResources().getString(R.string.point_title),
                        getResources().getString(R.string.cancel),
                        getResources().getString(R.string.rdp_yes));
            }
        });


        img_menu = (ImageView) this.findViewById(R.id.img_menu);
        img_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //跳转到诊断工具页面
                Intent intent = new Intent(VpnAddrActivity.this, DiagnosisToolsActivity.class);
                intent.putExtra("islogin", false);
                startActivityForResult(intent, 100);
            }
        });

        if (GlobalApp.isOemJtyh() || GlobalApp.isOemCssg() || GlobalApp.isOemZsh()) {
            img_menu.setVisibility(View.GONE);
        }

        if (GlobalApp.isOemZsh()) {
            //隐藏版本号
            version_tv.setVisibility(View.GONE);
            navigate_addrs.setTextMode(true);
            navigate_port.setTextMode(true);

            //英文显示适配
            if (Language.isEnglish()) {
                navigate_addrs.setTextWidth(this, 76);
                navigate_port.setTextWidth(this, 76);
            }

            //屏蔽Hint提示
            portalIP.setHint("");
            portalPort.setHint("");
        }

        clickConnectButton();

        loginInfoDB = LoginInfoDB.getInstance(this);

        // Each vpn_address_list entry is "host" or "host:port". The split has limit 2, so only the
        // first colon separates; for example, "gw:8443" gives host "gw" and port 8443. A missing
        // port, or one that parses below 1, becomes 443.
        String[] addrs = getResources().getStringArray(R.array.vpn_address_list);
        if (addrs != null && addrs.length >= 1) {
            for (String addrport : addrs) {
                String addr_split;
                String[] val = addrport.split(Pattern.quote(":"), 2);
                if (val == null || val.length <= 0) {
                    continue;
                }
                addr_split = val[0].trim();
                if (TextUtils.isEmpty(addr_split)) {
                    continue;
                }
                String port_split = "443";
                int port_int = 443;
                if (val.length > 1) {
                    port_split = val[1];
                    port_int = SPStringUtil.parseInt(port_split);
                }
                port_int = (port_int < 1) ? 443 : port_int;
                // Entries already in the history with mask 1 are skipped, so the seeding can
                // repeat on every launch without duplicating rows.
                if (loginInfoDB.findByHostAndPort(addr_split, port_int, 1) == null) {
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setHost(addr_split);
                    loginInfo.setPort(port_int);
                    String addtime = "";
                    // Under isOemJtyh only the one listed host gets an add time, from
                    // GetDateTime(1); other hosts keep an empty time. Every other build stamps
                    // each seeded row with GetDateTime().
                    if (GlobalApp.isOemJtyh()) {
                        if (addr_split.equals("vpn.gateway-one.example")) {
                            addtime = TimeFormat.GetDateTime(1);
                        }
                    } else {
                        addtime = TimeFormat.GetDateTime();
                    }
                    loginInfo.setAdd_time(addtime);
                    loginInfo.setVpnaddrMask(1);
                    loginInfo.set_save_gatway(1);
                    loginInfo.set_save_pwd(1);
                    loginInfo.set_auto_connect(0);
                    loginInfoDB.insert(loginInfo);
                    PLog.d("add address " + loginInfo.getHost() + ":" + loginInfo.getPort()
                            + " datetime is " + addtime);
                }
            }
        }

        // The update progress dialog is built once here; the handler messages and UpdateManager
        // then reuse the same instance.
        initProgressDialog();

        footView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
        headView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_header, null);

        // From here on onStart may call startMainUI.
        mMainUILoaded.set(true);

        // MQTT starts before the launch-URI handlers, which may begin a connect at once.
        MqttService.start(getApplicationContext(), null);
        processDingTalkCall();
        processZSSZ();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PLog.w("VpnAddrActivity.onRestart");
    }

    public boolean isVpnLoginAutoEnabled() {
        // Returns false while a VPN login is in progress or has succeeded, so onStart does not
        // restart the address flow over an active login.
        if (VpnClientUtil.isVpnLoginProcessing()) {
            PLog.w("VpnAddrActivity.isVpnLoginAutoEnabled: Disabled for Vpn Login Successful");
            return false;
        }
        if (VpnClientUtil.isVpnLoginSuccessful()) {
            PLog.w("VpnAddrActivity.isVpnLoginAutoEnabled: Disabled for Vpn Login Successful");
            return false;
        }
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        PLog.v(getClass().getName() + ".onStart()");
        PLog.w("VpnAddrActivity.onStart: BuildConfig.FLAVOR=standard");

        //数据加载完毕，可直接显示连接页面
        if (data_loaded) {
            //数据页面已加载
            PLog.w("VpnAddrActivity.onStart do nothing, data is loaded");
            return;
        }

        // Returning here leaves data_loaded false, so a later onStart checks again.
        if (!isVpnLoginAutoEnabled()) {
            // Vpn Login is processing or already successful
            PLog.w("VpnAddrActivity.onStart: Ignored for Vpn Login auto is not enabled avoid to start login activity again.");
            return;
        }

        PLog.w("VpnAddrActivity.onStart: mMainUILoaded=%s", mMainUILoaded.get());
        if (mMainUILoaded.get()) {
            PLog.w("VpnAddrActivity.onStart: mMainUILoaded is true, startMainUI");
            startMainUI();
        } else {
            // Polls every 200 ms until loadMainUI has finished, then runs startMainUI once. The
            // runnable posts itself again each time, so it keeps polling for as long as the flag
            // stays false.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMainUILoaded.get()) {
                        PLog.w("VpnAddrActivity.onStart: mMainUILoaded is false, Delayed startMainUI");
                        startMainUI();
                    } else {
                        PLog.w("VpnAddrActivity.onStart: mMainUILoaded is false, second delayed startMainUI");
                        handler.postDelayed(this, 200);
                    }
                }
            }, 200);
        }
        // Set at once, even while polling, so another onStart does not start a second poll or
        // reload.
        data_loaded = true;
    }

    //安全模式下切换到后台时提示劫持风险
    @Override
    public void onPause() {
        super.onPause();
        if (GlobalApp.safeMode) {
            Toast.makeText(getApplicationContext(), getString(R.string.app_name) + "已切换到后台运行，注意劫持风险!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In the standard flavor, a box still ticked without recorded consent is unticked on
        // return; that fires the listener, which stores "0".
        if (GlobalApp.isOemStandard() && !userChoseFlag && checkBoxChoseSecrecy.isChecked()) {
            checkBoxChoseSecrecy.setChecked(false);
        }
        // The "addr_info" auto flag is treated as authoritative: it is copied into loginInfo,
        // saved, and shown in the checkbox.
        boolean auto = getSharedPreferences("addr_info", MODE_PRIVATE).getBoolean("autoBox", false);

        //如果未输入过网关地址,下面的为null
        if (loginInfo != null && loginInfoDB != null) {
            loginInfo.set_auto_connect(auto ? 1 : 0);
            loginInfoDB.update(loginInfo);
        }
        autoCBox.setChecked(auto);

        // For isOemMaipu, once the config page has been closed, address, port, checkboxes and the
        // history picker stay disabled.
        if (GlobalApp.isOemMaipu()) {
            boolean isClosePage = SPPrefUtil.getVpnPrefBoolean(this, "server_config_page_close", false);
            PLog.i("VpnAddrActivity.onResume=====isClosePage=" + isClosePage);
            handleMaipuView(isClosePage);
        }
    }

    private void startMainUI() {
        PLog.i("VpnAddrActivity.startMainUI: to initHistoryVpnaddList");
        // Rebuilding the list also refills the fields and may queue an auto-connect through
        // initDatas.
        initHistoryVpnaddList();


        //显示Notification
        Notice.notice(this, getResources().getString(R.string.app_name),
                getResources().getString(R.string.notification_offline),
                this.getClass());


        //同步当前网关对应的保存和自动连接设置
        if (ipVpn != null && portVpn != null && !is_qr_addr) {
            // portVpn was set only after Integer.valueOf accepted it in connectVPNGateway, so
            // parsing it again here does not throw.
            String addr = GlobalApp.getZshAddress(ipVpn);
            LoginInfo loginInfo = loginInfoDB.findByHostAndPort(addr, Integer.valueOf(portVpn), 1);
            if (loginInfo != null) {
                if (1 == loginInfo.get_save_pwd()) {
                    saveCBox.setChecked(true);
                } else {
                    saveCBox.setChecked(false);
                }
                if (1 == loginInfo.get_auto_connect()) {
                    autoCBox.setChecked(true);
                } else {
                    autoCBox.setChecked(false);
                }
            }
        }
        is_qr_addr = false;

        if (GlobalApp.isOemJtyh()) {
            // 4 is View.INVISIBLE: the save and auto-connect row keeps its space but is not drawn.
            this.linear_save_config.setVisibility(4);
        }

        // When diagnosis is enabled, the network-check link replaces the version label.
        if (GlobalApp.isShowDiagnosis()) {
            connective_tv.setVisibility(View.VISIBLE);
            version_tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PLog.i("onStop!");

        // The bitmap is recycled and the reference dropped, so nothing can draw a recycled bitmap
        // later.
        if (btpBg != null && !btpBg.isRecycled()) {
            PLog.i("sslvpnlog Recycle VpnAddrActivity background pic!");
            btpBg.recycle();
            btpBg = null;
        }
    }

    @Override
    public void onDestroy() {
        PLog.i("VpnAddrActivity.onDestroy!");
        LoginStateManager.unregisterCallback(this);
        super.onDestroy();

        // Only the task root ends the process. A non-root instance has only unregistered its login
        // callback by this point.
        if (!isTaskRoot()) {
            PLog.i("!isTaskRoot onDestroy return!");
            PLog.w("VpnAddrActivity.onDestroy: Ignored askRoot");
            return;
        }
        // In the isOemDingDing and isOemZSSZ builds gotoLogin finishes this activity after a URI
        // launch, so destroying it must not end the process that the login screen runs in.
        if (GlobalApp.isOemDingDing()) {
            PLog.w("VpnAddrActivity.onDestroy: Ignored OemDingDing");
            return;
        }
        if (GlobalApp.isOemZSSZ()) {
            PLog.w("VpnAddrActivity.onDestroy: Ignored OemZSSZ");
            return;
        }
        PLog.w("VpnAddrActivity.onDestroy: [terminate] app will terminate to call System.exit(0)");
        //退出应用
        GlobalApp.isRunning = false;
        MqttService.stop(getApplicationContext(), true);
        if (loginInfo != null) {
            loginInfoDB.close();
        }

        Notice.cancel();
        new DBHelper(this).exitCloseDB();

        // System.exit ends the whole process, including services and worker threads; anything that
        // must be persisted has to be written before this line.
        System.exit(0);
    }

    private void initHistoryVpnaddList() {
        PLog.i("VpnAddrActivity.initHistoryVpnaddList: Starting...");

        this.historyVpnaddrList = (ListView) this.findViewById(R.id.list_history_vpnaddr);
        // initDatas also fills the fields and checkboxes and may queue an auto-connect, so this
        // list reload has side effects beyond the list.
        lstImageItem = initDatas();
        PLog.d("VpnAddrActivity.initHistoryVpnaddList: init Data result lstImageItem=" + this.lstImageItem);

        SimpleAdapter simpleAdapter = new SimpleAdapter(
                this,
                lstImageItem,
                R.layout.listview_history_vpnaddr_item,
                new String[]{"ip", "port"},
                new int[]{R.id.history_vpnaddr_ip, R.id.history_vpnaddr_port});
        // The adapter is detached first so that header and footer can be removed and added again;
        // on older platforms addHeaderView after setAdapter throws.
        historyVpnaddrList.setAdapter(null);

        if (headMask) {
            PLog.d("remove HeaderView for historyVpnaddrList! res="
                    + historyVpnaddrList.removeHeaderView(headView));
        }
        if (footMask) {
            PLog.d("remove FooterView for historyVpnaddrList! res="
                    + historyVpnaddrList.removeFooterView(footView));
        }
        // Header and footer are attached only when rows exist, so an empty history shows nothing.
        if (lstImageItem != null && lstImageItem.size() > 0) {
            headMask = true;
            historyVpnaddrList.addHeaderView(headView);
            PLog.d("add HeaderView for historyVpnaddrList");
            footMask = true;
            historyVpnaddrList.addFooterView(footView);
            PLog.d("add FooterView for historyVpnaddrList");
        }

        historyVpnaddrList.setAdapter(simpleAdapter);
        historyVpnaddrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                      @Override
                                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                          PLog.d(" click position=" + position);
                                                          // With the header at position 0, valid rows are 1 to
                                                          // size; header and footer clicks fall outside that
                                                          // range and are ignored.
                                                          if (position < 1 || position > lstImageItem.size()) {
                                                              return;
                                                          }
                                                          HashMap<String, Object> item = lstImageItem.get(position - 1); //由于增加header，位置进行-1
                                                          String addr = (String) item.get("ip");
                                                          String port = (String) item.get("port");
                                                          PLog.d("click history addr is " + addr + port);
                                                          // The stored port carries a leading colon, ":443",
                                                          // which is stripped to "443".
                                                          port = port.substring(1);
                                                          setDisplayAddress(addr);
                                                          portalPort.setText(port);

                                                          // The flags were stored as Integer in initDatas, so
                                                          // the unboxing casts hold.
                                                          int autoStr = (int) item.get("autoConnet");
                                                          if (autoStr == 1) {
                                                              autoCBox.setChecked(true);
                                                          } else {
                                                              autoCBox.setChecked(false);
                                                          }
                                                          int saveStr = (int) item.get("savePwd");
                                                          if (saveStr == 1) {
                                                              saveCBox.setChecked(true);
                                                          } else {
                                                              saveCBox.setChecked(false);
                                                          }
                                                          // After a pick the sliding layout scrolls back to
                                                          // the address form.
                                                          slidingLayout.scrollToRightLayout();
                                                      }
                                                  }
        );

        initOem();
    }

    private void initOem() {
        if (GlobalApp.isOemBDGov()) {
            //给定默认VPN网关地址
            portalIP.setText("203.0.113.10");
            portalPort.setText("8081");
        }
    }


    /**
     * Rebuilds the rows from the history database. It also fills the fields from the first host,
     * syncs that host's flags with the "addr_info" preferences and may queue message 513.
     */
    private ArrayList<HashMap<String, Object>> initDatas() {
        if (lstImageItem == null) {
            lstImageItem = new ArrayList<HashMap<String, Object>>();
        } else if (!db_working) { //数据库查询结束，可清空所有数据
            lstImageItem.clear();
        }
        vpnaddrDatas.clear();

        // The list is replaced by the query result, and the per-host lookups below overwrite
        // loginInfo on each pass.
        vpnaddrDatas = loginInfoDB.findHost(1);
        if (vpnaddrDatas != null && !vpnaddrDatas.isEmpty()) {
            PLog.d("VpnAddrActivity.initDatas: vpnaddrDatas=" + vpnaddrDatas);
            HashMap<String, Object> map;
            int length = vpnaddrDatas.size();
            strings = new String[length]; //网关地址数组
            for (int a = 0; a < length; a++) {
                map = new HashMap<String, Object>();
                strings[a] = vpnaddrDatas.get(a);
                loginInfo = loginInfoDB.findByHost(strings[a]);
                if (loginInfo != null) {
                    map.put("ip", loginInfo.getHost());  //网关地址
                    map.put("port", ":" + loginInfo.getPort());//网关端口
                    map.put("savePwd", loginInfo.get_save_pwd());
                    map.put("autoConnet", loginInfo.get_auto_connect());
                    lstImageItem.add(map);
                }
            }

            // The first host returned by findHost(1) becomes the default. Except under isOemJtyh,
            // its save and auto flags are overwritten from "addr_info" (save defaults to true,
            // auto to false) and stored.
            loginInfo = loginInfoDB.findByHost(strings[0]);
            PLog.d("VpnAddrActivity.initDatas: loginInfo=" + loginInfo);
            if (loginInfo != null) {
                PLog.d("history loginInfo is not null");
                SharedPreferences info = getSharedPreferences("addr_info", MODE_PRIVATE);
                if (!GlobalApp.isOemJtyh()) {
                    boolean save = info.getBoolean("saveBox", true);
                    loginInfo.set_save_pwd((save ? 1 : 0));
                    boolean auto = info.getBoolean("autoBox", false);
                    loginInfo.set_auto_connect((auto ? 1 : 0));

                    loginInfoDB.update(loginInfo);
                }
                // Without a saved password, auto-connect is unticked and locked, the same rule the
                // save checkbox applies.
                if (loginInfo.get_save_pwd() == 0) {
                    autoCBox.setChecked(false);
                    autoCBox.setClickable(false);
                }
                PLog.d("set portalIP = " + loginInfo.getHost());
                PLog.d("set portalPort = " + loginInfo.getPort());
                // The fields are filled only if one of them is empty. A single space in either
                // counts as an explicit blank and clears both.
                if (portalIP.getText().toString().equals("") || portalPort.getText().toString().equals("")) {
                    setDisplayAddress(loginInfo.getHost());
                    portalPort.setText("" + loginInfo.getPort());
                } else if (portalIP.getText().toString().equals(" ") || portalPort.getText().toString().equals(" ")) {
                    portalIP.setText("");
                    portalPort.setText("");
                }
                if (1 == loginInfo.get_save_pwd()) {
                    saveCBox.setChecked(true);
                } else {
                    saveCBox.setChecked(false);
                }
                // isOemTianji pins a fixed, non-editable address on port 443 and forces
                // auto-connect on the record.
                if (GlobalApp.isOemTianji()) {
                    portalIP.setEnabled(false);
                    portalIP.setText("10.0.0.1");
                    portalPort.setText("443");
                    autoCBox.setChecked(true);
                    loginInfo.set_auto_connect(1);
                }

                int autoConnecInfo = loginInfo.get_auto_connect();
                autoCBox.setChecked((autoConnecInfo == 1) ? true : false);
                PLog.w("VpnAddrActivity.initDatas: loginInfo username= " + loginInfo.getUsername()
                        + ", auto_connect=" + autoConnecInfo + ", autoConntetMask=" + autoConntetMask);
                // Auto-connect runs when the record asks for it, or for isOemMaipu once its config
                // page is closed, and only while autoConntetMask is still true.
                if (autoConnecInfo == 1 || (GlobalApp.isOemMaipu()
                        && SPPrefUtil.getVpnPrefBoolean(this, "server_config_page_close", false))) {
                    PLog.d("VpnAddrActivity.initDatas: history loginInfo set auto connect vpn!,autoConntetMask="+autoConntetMask);
                    if (autoConntetMask) {
                        PLog.d("VpnAddrActivity.initDatas: auto connect vpn!");
                        connectVpnAuto("initDatas: common");
                    }
                } else if (GlobalApp.isOemZjga()) {
                    if (do_auto_login && !portalIP.getText().toString().equals("")
                            && !portalPort.getText().toString().equals("")) {
                        PLog.d("VpnAddrActivity.initDatas: auto connect vpn by oem zjga!");
                        do_auto_login = false;
                        connectVpnAuto("initDatas: OemZjga");
                    }
                }
            } else {
                PLog.w("VpnAddrActivity.initDatas: history loginInfo is null");
            }
        } else {
            PLog.w("VpnAddrActivity.initDatas: Invalid vpnaddrDatas=" + vpnaddrDatas);
            // With no history, the port defaults to 443 unless the build is isOemZSSZ or a port
            // was already typed.
            if (!GlobalApp.isOemZSSZ() && TextUtils.isEmpty(portalPort.getText().toString())) {
                portalPort.setText("443");
            }
            if (GlobalApp.isOemTianji()) {
                portalIP.setEnabled(false);
                portalIP.setText("10.0.0.1");
                portalPort.setText("443");
                PLog.d("auto connect vpn tianji!");
                autoCBox.setChecked(true);

                PLog.w("VpnAddrActivity.initDatas: autoConntetMask= " + autoConntetMask);
                if (autoConntetMask) {
                    connectVpnAuto("initDatas: OemTianji");
                }
            }
        }
        return lstImageItem;
    }

    private void gotoHelp() {
        PLog.d("gotohelptag goto help activity!");
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        intent.setClass(this, VersionActivity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    private void buildHandler() {
        // Worker threads report here on the main thread, keyed by what: 16/17 portal result, 1 and
        // 19 network errors, 277 and 305 to 311 the update flow, 9999 alias save done, 513
        // auto-connect request.
        handler = new android.os.Handler() {

            @Override
            public void handleMessage(Message msg) {
                PLog.w("VpnAddrActivity.buildHandler.handleMessage: msg.what=" + msg.what);
                switch (msg.what) {
                    case 16: // PORTAL_SUCCESS
                        GetPortal portal = (GetPortal) msg.obj;
                        showProgressbar(false);
                        // A success message without a portal object is reported as a failure to
                        // get the auth list instead of moving on.
                        if (portal != null) {
                            PLog.i("VpnAddrActivity.handleMessage: PORTAL_SUCCESS portal=%s", portal.toString());
                            log.i("handleMessage: PORTAL_SUCCESS portal=%s", portal.toString());
                            tryGotoLoginPage(portal);
                        } else {
                            PLog.w("VpnAddrActivity.handleMessage: PORTAL_SUCCESS portal is null");
                            log.w("handleMessage: PORTAL_SUCCESS portal is null");
                            showProgressbar(false);
                            String errorInfo = getString(R.string.vpn_failed_get_portal_auth_list_msg);
                            String title = getString(R.string.point_title);
                            SPPopupMsgBox.popup(VpnAddrActivity.this, title, errorInfo, "Got portal is null");
                        }
                        break;
                    case 17: // LOGIN_FAIL
                        GetPortal portal2 = (GetPortal) msg.obj;
                        PLog.w("VpnAddrActivity.handleMessage: LOGIN_FAIL. portal2=" + portal2);
                        log.w("handleMessage: LOGIN_FAIL. portal2=" + portal2);
                        // setLoginPage(null) hides the progress display and shows the
                        // cannot-connect message.
                        setLoginPage(null);
                        break;
                    case 1: // network time out
                        showInfo(VpnAddrActivity.this.getResources().getString(R.string.netWork_time_out));
                        break;
                    case 19: // GETALLOWNET_FAIL
                        log.w("handleMessage: GETALLOWNET_FAIL show Cannot Connect.");
                        showCannotConnect();
                        break;
                    case 277: // RELPACE_APP
                        log.w("handleMessage: RELPACE_APP replaceApp.");
                        showProgressbar(false);
                        replaceApp();
                        break;
                    case 310: // UPDATE_SOFT_HTTP_ERR
                        log.w("handleMessage: UPDATE_SOFT_HTTP_ERR.");
                        // Marks the download as ended, so a later cancel does not treat it as
                        // running.
                        isFinishDownLoad = true;
                        progressDialog.dismiss();
                        SPPopupMsgBox.popup(VpnAddrActivity.this,
                                VpnAddrActivity.this.getResources().getText(R.string.point_title),
                                "升级失败 :服务器版本异常,请联系管理员!");
                        break;
                    case 311: // SD card read error
                        isFinishDownLoad = true;
                        progressDialog.dismiss();
                        SPPopupMsgBox.popup(VpnAddrActivity.this,
                                VpnAddrActivity.this.getResources().getText(R.string.point_title),
                                "升级失败:数据读取错误,请检查SD卡是否插入以及存储权限是否打开!");
                        break;
                    case 308: // UPDATE_SOFT_FINISH
                        isFinishDownLoad = true;
                        progressDialog.dismiss();
                        log.w("handleMessage: UPDATE_SOFT_FINISH installApk.");
                        // Installation is handed to UpdateManager and this activity finishes.
                        UpdateManager.installApk(VpnAddrActivity.this);
                        VpnAddrActivity.this.finish();
                        break;
                    case 309: // UPDATE_SOFT_NO_SDKARD
                        log.w("handleMessage: UPDATE_SOFT_NO_SDKARD.");
                        AlertAndToast.showToast(VpnAddrActivity.this,
                                VpnAddrActivity.this.getResources().getString(R.string.no_sdcard));
                        break;
                    case 307: // download progress
                        // The progress value comes from the static UpdateManager.progress, which
                        // the download thread updates.
                        VpnAddrActivity.this.progressDialog.setProgress(UpdateManager.progress);
                        break;
                    case 305: // UPDATE_SOFT_YES
                        Map<String, Object> updateMap = (Map<String, Object>) msg.obj;
                        PLog.i("VpnAddrActivity.handleMessage: UPDATE_SOFT_YES.");
                        log.w("handleMessage: UPDATE_SOFT_YES, UpdateSoft.");
                        UpdateSoft(updateMap);
                        break;
                    case 9999: // alias names saved
                        db_working = false;
                        break;
                    case 513: // AUTO_CONNECT_VPN
                        PLog.w("VpnAddrActivity.handleMessage: AUTO_CONNECT_VPN, userChoseFlag=" + userChoseFlag + ", msg.obj" + msg.obj);
                        log.w("handleMessage: AUTO_CONNECT_VPN userChoseFlag=" + userChoseFlag + ", msg.obj" + msg.obj);
                        // In the standard flavor, auto-connect waits for consent; other builds
                        // always go ahead. The mask is cleared first so that initDatas or
                        // requestCurPermissions cannot queue another attempt.
                        if (!GlobalApp.isOemStandard() || userChoseFlag) {
                            autoConntetMask = false;
                            PLog.w("VpnAddrActivity.handleMessage: ########### connectVPNGateway");
                            log.w("handleMessage: to connect VPN Gateway");
                            connectVPNGateway();
                        }
                        break;
                    default:
                        log.w("handleMessage: Unknown msg.what=" + msg.what);
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    void replaceApp() {
        PLog.i("is replace app?");

        SPPopupMsgBox.msgbox(this, "提醒", getResources().getString(R.string.is_replace_app),
                new SPPopupClosedListener() {
                    public void onDismissNegative(DialogInterface dialog) {
                        // Only onDismissNegative is overridden; it marks the update as mandatory
                        // and starts the replacement download against the current gateway.
                        PLog.i("yes,replace app!");
                        isMustUpdateSoft = true;
                        UpdateManager.showReplaceAppDialog(downApkThread, progressDialog, VpnAddrActivity.this,
                                handler, ipVpn, portVpn);
                    }
                }, "取消", "下载", null);
    }

    //检查版本更新
    private void checkUpdateApp() {
        PLog.i("check App update!");
        log.i("checkUpdateApp:check App update at first");
        // The interception flag is reset so that a cancel from an earlier download does not abort
        // this one; UpdateSoftThread reports back through handler.
        UpdateManager.isInterceptDownload = false;
        UpdateSoftThread us = new UpdateSoftThread(VpnAddrActivity.this, handler, ipVpn, portVpn);
        us.start();
    }

    //下载新版本时的读取视图
    private void initProgressDialog() {
        UpdateManager.isInterceptDownload = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(this.getString(R.string.updating));
        progressDialog.setIndeterminate(false);
        // Back and outside touches cannot dismiss the dialog; only its cancel button or a handler
        // message closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // 点击取消按钮，取消下载
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel pauses the download. For a mandatory update, UpdateManager
                        // decides what happens next; otherwise the download is intercepted and the
                        // connect button is restored.
                        UpdateManager.isPauseDownload = true;
                        if (isMustUpdateSoft) {
                            PLog.i("this is must update version!");
                            UpdateManager.isCancelMustUpdate(VpnAddrActivity.this, progressDialog,
                                    dialog, isFinishDownLoad);
                        } else {
                            PLog.d("sslvpnlog this is optional update version!");
                            UpdateManager.isInterceptDownload = true;
                            showProgressbar(false);
                        }
                    }
                });
    }

    //判断更新类型，是否是最新版本，是下载还是显示窗口
    private void UpdateSoft(final Map<String, Object> map) {
        // A null map (no update information) goes straight on to fetching the portal.
        if (map == null) {
            PLog.i("VpnAddrActivity.UpdateSoft: map == null, to getPortalList");
            getPortalList();
            return;
        }
        PLog.i("VpnAddrActivity.UpdateSoft: map=%s", map);
        log.i("UpdateSoft: map=%s", map);

        // isUpdate follows the log texts: 0 no update, 1 forced, 2 optional; isOemGxgf always
        // treats it as 0. Any other value stops the attempt after the button is restored.
        int isUpdateV = (Integer) map.get("isUpdate");
        PLog.i("[portal] Check App update value is "+isUpdateV);
        switch (isUpdateV) {
            case 0:
                PLog.i("[portal] App do not need update");
                break;
            case 1:
                PLog.i("[portal] App force update");
                break;
            case 2:
                PLog.i("[portal] App update by user choice");
                break;
            default:
                break;
        }
        if (GlobalApp.isOemGxgf()) {
            PLog.i("VpnAddrActivity.UpdateSoft: isOemGxgf, isUpdate = 0");
            isUpdateV = 0;
        }
        if (isUpdateV == 0) { //没有更新
            PLog.i("VpnAddrActivity.UpdateSoft: isUpdate == 0, to getPortalList");
            log.w("VpnAddrActivity.UpdateSoft: isUpdate == 0, to get Portal List, go on login");
            getPortalList();
            return;
        }
        log.w("VpnAddrActivity.UpdateSoft: isUpdate=" + isUpdateV);
        showProgressbar(false);

        // 有更新
        if (isUpdateV != 1 && isUpdateV != 2) {
            PLog.e("isUpdate invalid value: " + isUpdateV);
            return;
        }
        /* 展示升级提示信息 */
        String updateNegativeLabel = null;

        //稍后升级按钮
        if (isUpdateV == 2)
            updateNegativeLabel = getString(R.string.upgrade_dialog_btn_later);

        /* Base64 decoder upgrade Msg */
        //升级说明
        String showUpgradeMsg = new String(Base64.decode((String) map.get("upgradeMsg"), Base64.NO_WRAP));
        // upgradeMsg arrives Base64-encoded and is decoded with the platform default charset. Only
        // optional updates get a "later" label, so a forced update offers download alone, and the
        // connect flow goes on to the portal only through onDismissNegative.
        PLog.i("VpnAddrActivity.UpdateSoft: upgradeMsgupgradeMsg=%s", showUpgradeMsg);

        SPPopupMsgBox.msgbox(this, getString(R.string.upgrade_dialog_title), showUpgradeMsg, new SPPopupClosedListener() {
            public void onDismissNegative(DialogInterface dialog) { //暂不升级
                PLog.i("VpnAddrActivity.UpdateSoft.onDismissNegative:  to getPortalList");
                getPortalList();
            }

            public void onDismissPositive(DialogInterface dialog) { //"下载升级"
                isMustUpdateSoft = true;
                if (!GlobalApp.isOemGM()) {
                    UpdateManager.showDownloadDialog(downApkThread, progressDialog, VpnAddrActivity.this,
                            handler, ipVpn, portVpn);
                } else {
                    // isOemGM downloads the client package straight from the gateway over https
                    // into app-specific external storage, instead of using UpdateManager.
                    String ipPort1 = ipVpn + ":" + portVpn;
                    String url = "https://" + ipPort1 + "/download/mobile/software/SecWorldClient.apk";
                    PLog.d("oem gm downloadApp from => " + url);
                    SPHttpDownloadPopup.download(VpnAddrActivity.this, url,
                            VpnAddrActivity.this.getExternalFilesDir(null).toString() + "/secmobi.apk",
                            true, null);
                }
            }
        }, getString(R.string.upgrade_dialog_btn_download), updateNegativeLabel, null);
    }


    private void showCannotConnect() {
        showProgressbar(false);
        CharSequence message = this.getResources().getText(R.string.connect_err);
        // isOemZsh replaces the generic message with one that includes the address and port as
        // typed.
        if (GlobalApp.isOemZsh()) {
            String vpnTips = (Language.isEnglish()) ?
                    "Network error, please try again or contact with administrator.\nvpn address:"
                    : "网络故障，请重新连接或联系管理员\n网关地址:";
            message = vpnTips + portalIP.getText().toString() + ":" + portalPort.getText().toString();
        }
        showInfo(message);
    }

    public void clickConnectButton() {
        // Called from loadMainUI and again from requestCurPermissions; setOnClickListener replaces
        // the earlier listener, so repeated calls add nothing. In the standard flavor, a click
        // without consent shows the consent dialog instead.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PLog.w("VpnAddrActivity.clickConnectButton: userChoseFlag=" + userChoseFlag);
                if (userChoseFlag || !GlobalApp.isOemStandard()) {
                    connectVPNGateway();
                } else {
                    showAlertDialog();
                }
            }
        });
    }

    void connectVPNGateway() {
        String maskedPin = TextUtils.isEmpty(pin_code) ? "" : "******";
        PLog.i("VpnAddrActivity.connectVPNGateway: pin_code=" + maskedPin);
        log.w("connectVPNGateway: pin_code=" + maskedPin);

        // With no PIN yet, the isOemGM, isOemCAEP and isOemGSLC builds stop here; onActivityResult
        // resumes this method with REQUEST_CODE_PIN once a PIN comes back.
        if (TextUtils.isEmpty(pin_code)) {
            //部分定制版本需要先输入pin_code
            if (GlobalApp.isOemGM() || GlobalApp.isOemCAEP() || GlobalApp.isOemGSLC()) {
                Intent intent = new Intent(this, PinCodeActivity.class);
                PLog.i("VpnAddrActivity.connectVPNGateway: startActivityForResult intent=" + intent.toUri(0));
                log.w("connectVPNGateway: start Activity For Result intent=" + intent.toUri(0));
                startActivityForResult(intent, REQUEST_CODE_PIN);
                return;
            }
        }

        String IPUser = portalIP.getText().toString();
        String portUser = portalPort.getText().toString();
        IPUser = FileUtil.removeWhitespace(IPUser);
        portUser = FileUtil.removeWhitespace(portUser);
        PLog.d("VpnAddrActivity.connectVPNGateway: address=" + IPUser
                + ", port=" + portUser + ", pin_code=" + maskedPin);
        log.d("connectVPNGateway: address=" + IPUser
                + ", port=" + portUser + ", pin_code=" + maskedPin);
        if (!TextUtils.isEmpty(IPUser) && !TextUtils.isEmpty(portUser)) {
            int y = -1;
            try {
                // Port checks: more than 5 characters, a value of 65535 or more, or anything
                // Integer.valueOf rejects all show the same message. For example, "8443" passes,
                // "70000" fails the range and "4a3" fails parsing.
                if (portUser.length() > 5) {
                    showInfo(getString(R.string.portal_ip_msg));
                    return;
                }
                y = Integer.valueOf(portUser);
                if (y >= 65535) {
                    showInfo(getString(R.string.portal_ip_msg));
                    return;
                }
            } catch (Exception e) {
                PLog.e("Error:" + e.toString());
                log.e("connectVPNGateway: Error " + e, e);
                showInfo(getString(R.string.portal_ip_msg));
                return;
            }
            userData.setPort(y);

            // getRealInputAddress also sets GlobalApp.alias_ip, which saveVpnInfo compares against
            // later. A dotless alias resolves here to the real host.
            ipVpn = getRealInputAddress();
            portVpn = portUser;

            GlobalApp.login_data.server_addrs = ipVpn;
            GlobalApp.login_data.server_port = Integer.valueOf(portVpn);

            // Saved only after validation, so the stored address is always host plus a numeric
            // port.
            savePrefVpnServerAddress();

            showProgressbar(true);

            //获取自定义错误信息后检查更新
            new GetCustomErrorAT(new GetCustomErrorAT.IGetCustomErrorAT() {
                @Override
                public void callback() {
                    PLog.i("[portal] Start to connect " + ipVpn + ":" + portVpn);
                    log.i("connectVPNGateway: connect ipVpn=" + ipVpn + ", portVpn=" + portVpn);
                    checkUpdateApp();
                }
            }, this.getApplicationContext()).execute(ipVpn, portVpn);
        } else {
            String add_port = this.getResources().getString(R.string.addrs_null);
            showInfo(add_port);
        }
    }

    /**
     * Inserts or updates one history row. Only the current gateway (alias_ip with the connect
     * port) is looked up for an update; any other address, such as the portal's alias entries, is
     * inserted as new.
     */
    void saveVpnInfo(String addr, String port) {
        addr = GlobalApp.getZshAddress(addr);

        //更新该网关的账号密码
        boolean isUpdate = false;
        boolean isAliasFlag = false;
        LoginInfo infoAddr = null;

        if (addr.equals(GlobalApp.alias_ip) && port.equals(portVpn)) {
            //当前网关
            infoAddr = loginInfoDB.findByHostAndPort(addr, Integer.valueOf(port), 1);
            if (infoAddr != null) {
                isUpdate = true;
            }
            PLog.d("save current login address " + addr + " port " + port + ", isUpdate " + isUpdate);
            isAliasFlag = true;
        }
        PLog.d("saveVpnInfo: isUpdate=" + isUpdate);

        if (!isUpdate) {
            infoAddr = new LoginInfo();
            infoAddr.setPort(Integer.valueOf(port));
            infoAddr.setHost(addr);
            String time = TimeFormat.GetDateTime();
            if (!isAliasFlag) {
                time = TimeFormat.GetDateTime();
            } else {
                time = TimeFormat.GetDateTime(2);
            }
            TimeFormat.GetDateTime(2);
            infoAddr.setAdd_time(time);
            infoAddr.setVpnaddrMask(1);
            // The save checkbox switches gateway and password saving together. Auto-connect is
            // kept only while saving is on.
            if (saveCBox.isChecked()) {
                infoAddr.set_save_gatway(1);
                infoAddr.set_save_pwd(1);
                if (autoCBox.isChecked()) {
                    PLog.w("VpnAddrActivity", "saveVpnInfo: set_auto_connect");
                    infoAddr.set_auto_connect(1);
                } else {
                    infoAddr.set_auto_connect(0);
                }
            } else {
                // Addresses containing "@" are alias records and keep save_gateway 1 even when
                // saving is off, so they stay in the history.
                if (addr.indexOf("@") == -1) {
                    // 真实ip
                    infoAddr.set_save_gatway(0);
                    infoAddr.set_save_pwd(0);
                } else {
                    infoAddr.set_save_gatway(1);
                    infoAddr.set_save_pwd(1);
                }

                infoAddr.set_auto_connect(0);
            }
            PLog.d("saveVpnInfo " + addr + ":" + port + ", result is " + loginInfoDB.insert(infoAddr));
        } else {
            infoAddr.setVpnaddrMask(1);
            //save to info
            if (saveCBox.isChecked()) {
                infoAddr.set_save_gatway(1);
                infoAddr.set_save_pwd(1);
                if (autoCBox.isChecked()) {
                    infoAddr.set_auto_connect(1);
                } else {
                    infoAddr.set_auto_connect(0);
                }
            } else {
                if (addr.indexOf("@") == -1) {
                    infoAddr.set_save_gatway(0);
                } else {
                    infoAddr.set_save_gatway(1);
                }
                infoAddr.set_save_pwd(0);
                infoAddr.set_auto_connect(0);
            }
            // An update always refreshes the add time with GetDateTime(2), whatever the checkbox
            // state.
            String time = TimeFormat.GetDateTime(2);
            infoAddr.setAdd_time(time);
            PLog.d("update " + addr + ":" + port + " in history DB! save gateway is " + infoAddr.get_save_gatway() + ", save passwd is " + infoAddr.get_save_pwd() + ", save time is " + time);
            PLog.d("VpnAddrActivity", "saveVpnInfo: infoAddr=" + infoAddr);
            PLog.i("insert result is " + loginInfoDB.updateConn(infoAddr));
        }
    }

    public void getPortalList() {
        // 保存VPN地址
        SharedPreferences info = this.getSharedPreferences("user_info", MODE_PRIVATE);
        int portLen = Integer.valueOf(this.portalPort.getText().toString().trim());
        info.edit().putInt("port", portLen)
                .commit();
        info.edit().putString("ip", ipVpn)
                .commit();
        userData.setDomain(ipVpn);
        userData.setIp(ipVpn);
        PLog.d("VpnAddrActivity.getPortalList: getPoral begin...");
        log.i("getPortalList: get portal list data begin...");
        pt = new PortalThread(handler, 16, 17,
                userData.getIp(), userData.getPort());
        pt.setTag("VpnAddrActivity");
        pt.start();
    }

    public void tryGotoLoginPage(final GetPortal portal) {
        if (portal == null) {
            log.e("tryGotoLoginPage: portal is null");
            return;
        }

        // Set the keep-Alive property of the network connection in advance
        trySetVpnSocketKeepAliveParam();

        // A non-empty welcome message is shown first, and setLoginPage runs only from its finish
        // callback.
        if (!TextUtils.isEmpty(portal.getWelcome_msg())) {
            log.d("tryGotoLoginPage: alert Welcome Msg");
            alertWelcomeMsg(portal);
        } else {
            log.d("tryGotoLoginPage: set Login Page");
            setLoginPage(portal);
        }
    }

    private void ensureWelcomeHelper() {
        if (mWelcomeHelper == null) {
            mWelcomeHelper = new WelcomeHelper(this);
        }
    }

    private void alertWelcomeMsg(final GetPortal portal) {
        ensureWelcomeHelper();
        WelcomeHelper.ICallback callback = new WelcomeHelper.ICallback() {
            public void onWelcomeFinishes() {
                log.d("onWelcomeFinishes: got set Login Page");
                setLoginPage(portal);
            }
        };
        mWelcomeHelper.alertWelcomeMsg(portal, callback);
    }

    public void setLoginPage(final GetPortal portal) {
        if (portal != null) {
            // Result 0 means the gateway accepted the request; any other value is turned into text
            // by XmlOperate below.
            if (portal.getResult() == 0) {
                log.i("setLoginPage: Success portal=" + portal);
                PLog.d("VpnAddrActivity.setLoginPage: portal fixed ip is " + portal.is_fixed_ip);
                // The native layer gets the resolved address and the portal's fixed-ip flag before
                // the login screen starts.
                SPLibBridge.setVpnAddress(userData.getIp(), userData.getPort(), "", portal.is_fixed_ip);

                // The current gateway is saved under alias_ip, so an alias connect records the
                // "real@alias" form.
                saveVpnInfo(GlobalApp.alias_ip, portVpn);

                // A login is possible only when the portal lists at least one auth server;
                // otherwise a custom message stored under that result code, or the default
                // empty-list text, is shown.
                if (portal.getAuthsvr_count() > 0) {
                    String rangeinfo = "gateway_version=" + portal.gateway_version + "\n";
                    List<AuthServer> authTypeList = portal.getAuthsvr_list();
                    if (authTypeList != null) {
                        for (int i = 0; i < authTypeList.size(); i++) {
                            AuthServer server = authTypeList.get(i);
                            rangeinfo += "authsvr[" + i + "] {AuthID=" + server.getId()
                                    + ",QrFlag=" + server.qrcode_flag
                                    + "," + "AuthName=" + server.getName()
                                    + ",IamFlag=" + server.getOpt_flag()
                                    + ",SubAuthType=" + server.getSubType()
                                    + ",SubAuthName=" + server.getSubName()
                                    + ",SubAuthID=" + server.getSubId()
                                    + "}\n";
                        }
                        PLog.i("VpnAddrActivity.setLoginPage: [portal] Get portal success, " + rangeinfo);
                    }

                    PLog.i("[portal] Get portal success, Passwd Policy"+portal.passwd_policy_str);
                    //供下一个页面取值
                    PublicData.portal = portal;
                    PublicData.userData = userData;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("portal", portal);

                    // The antivirus flag is only recorded in the device info; both branches then
                    // go to login.
                    if (portal.antivirus == 1) {
                        PLog.w("VpnAddrActivity.setLoginPage: antivirus is 1, gotoLogin");
                        log.w("setLoginPage: antivirus is 1, goto Login");
                        SPDeviceUtil.getDeviceInfo(this).put("antivirus", "1");
                        gotoLogin(bundle);
                    } else {
                        PLog.w("VpnAddrActivity.setLoginPage: gotoLogin");
                        log.w("setLoginPage: goto Login");
                        gotoLogin(bundle);
                    }
                } else {
                    PLog.w("VpnAddrActivity.setLoginPage: [portal] Connect to " + this.portalIP.getText().toString()
                            + ":" + this.portalPort.getText().toString() + " success, but No authsvr list provided ");
                    String error = VpnTools.getApplication(this).errorCustom.get(33555506, "");
                    error = TextUtils.isEmpty(error) ? getResources().getString(R.string.server_list_null) : error;
                    SPPopupMsgBox.popup(this, getResources().getString(R.string.point_title), error);
                }

                // Alias rows are rewritten off the main thread. db_working keeps initDatas from
                // clearing the rows until message 9999 arrives.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        db_working = true;
                        PLog.w("VpnAddrActivity", "run: to save Vpn Alias Name for portal");
                        saveVpnAliasName(portal);
                        handler.sendEmptyMessage(9999);
                    }
                }).start();

            } else {
                log.w("setLoginPage: failed portal=" + portal);
                showProgressbar(false);
                CharSequence tip = XmlOperate.getXmlData(this, portal.getResult());
                if (GlobalApp.isOemZsh()) {
                    String vpnTips = (Language.isEnglish()) ?
                            "Network error, please try again or contact with administrator.\nvpn address:"
                            : "网络故障，请重新连接或联系管理员\n网关地址:";
                    tip = vpnTips + portalIP.getText().toString() + ":" + portalPort.getText().toString();
                    // For isOemZsh this result code resets the host field to a fixed host and
                    // deletes the whole history on a background thread.
                    if (portal.getResult() == 33555506) {
                        tip = XmlOperate.getXmlData(this, portal.getResult());
                        portalIP.setText("vpn.gateway-two.example");
                        portalIP.clearFocus();
                        //清除缓存的无效地址信息
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loginInfoDB.deleteAll();
                            }
                        }).start();
                    }
                }
                // The portal's text form goes along as the second part of the alert.
                showInfo(tip, portal.toString());
            }
        } else {
            log.e("setLoginPage:portal is null");
            showProgressbar(false);
            showCannotConnect();
            PLog.e("[portal] Connect to " + this.portalIP.getText().toString() + ":" + this.portalPort.getText().toString() + " faield:The network may be unavailable and check you network settings");
        }
    }

    private void gotoLogin(Bundle bundle) {
        // clean  main password from mem
        ((GlobalApp) getApplicationContext()).main_user_pass = "";
        data_loaded = false;
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP reuses an existing LoginActivity in the task and closes the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("host", portalIP.getText().toString());
        intent.putExtra("port", portalPort.getText().toString());
        intent.putExtra("pin", pin_code);

        if (GlobalApp.isOemDingDing()) {
            intent.setData(dingding_uri);
        }

        if (GlobalApp.isOemZSSZ()) {
            intent.setData(zsszUri);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }
        PLog.w("VpnAddrActivity.gotoLogin: intent=" + intent.toString());
        log.w("gotoLogin: intent=" + intent.toString());
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The PIN is cleared after it has been passed on, so the next connect asks again.
        pin_code = "";

        PLog.i("sslvpnlog goto LoginActivity!");
        PLog.i("[portal] Get portal done, the next step is to login request");
        // A URI launch finishes this activity. Otherwise the connecting state is cleared, after
        // 500 ms when adProgress is not showing and at once when it is.
        if ((GlobalApp.isOemDingDing() && dingding_uri != null) || (GlobalApp.isOemZSSZ() && zsszUri != null)) {
            finish();
        } else {
            if (!adProgress.isShowing()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showProgressbar(false);
                    }
                }, 500);
            } else {
                showProgressbar(false);
            }
        }
    }

    public void showInfo(CharSequence msg, CharSequence message) {
        // Skipped while the activity is finishing, since a dialog cannot attach to a finishing
        // window.
        if (!isFinishing()) {
            AlertAndToast.showAlertClose(this, this.getResources().getText(R.string.point_title),
                    msg, message, this.getResources().getText(R.string.button_close));
        }
    }

    public void showInfo(CharSequence msg) {
        showInfo(msg, null);
    }

    public void showDialog(Context context, String msg, String title,
                           String negBtn, String posBtn) {
        // Confirming cancels all notifications and finishes; if this is the task root, onDestroy
        // then ends the process.
        SPPopupMsgBox.msgbox(context, title, msg, new SPPopupClosedListener() {
            public void onDismissNegative(DialogInterface dialog) {
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(NOTIFICATION_SERVICE);
                manager.cancelAll();
                finish();
            }
        }, negBtn, posBtn, null);
    }


    @Override
    public void onBackPressed() {
        // Back never finishes directly; it asks for confirmation the same way as the exit button.
        showDialog(this,
                this.getResources().getString(R.string.logout_comfirm),
                this.getResources().getString(R.string.point_title),
                this.getResources().getString(R.string.cancel),
                this.getResources().getString(R.string.rdp_yes));
        return;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.helpButton:
                gotoHelp();
                break;
            case R.id.qrcode_image: {
                //二维码扫描
                init_qr_scan();
                break;
            }
            default:

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PLog.i("VpnAddrActivity.onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    // A RESULT_OK from the history screen is expected to carry ip, port,
                    // auto_connet and save_gateway extras.
                    Bundle extras = data.getExtras();
                    String ip = extras.getString("ip");
                    String port_str = extras.getString("port");
                    int auto_connect_vpn = extras.getInt("auto_connet");
                    int save_gateway = extras.getInt("save_gateway");
                    setDisplayAddress(ip);
                    portalPort.setText(port_str);
                    // Focus moves to the address row, so the field highlight and keyboard follow
                    // the chosen entry.
                    linear_portal_address.setFocusable(true);
                    linear_portal_address.setFocusableInTouchMode(true);
                    linear_portal_address.requestFocus();
                    autoCBox.setChecked((auto_connect_vpn == 1) ? true : false);
                    saveCBox.setChecked((save_gateway == 1) ? true : false);
                }
                break;
            case REQUEST_CODE_PIN:
                if (resultCode == RESULT_OK) {
                    pin_code = data.getStringExtra("pin");
                    PLog.i("VpnAddrActivity.onActivityResult: connectVPNGateway pin_code=%s",
                            TextUtils.isEmpty(pin_code) ? "" : "******");
                    connectVPNGateway();
                }
                break;
            case 100: {
                // Result 300 from the diagnosis page matters only for isOemMaipu: a closed config
                // page starts an auto-connect and locks the inputs.
                if (resultCode == 300 && GlobalApp.isOemMaipu()) {
                    boolean isClosePage = SPPrefUtil.getVpnPrefBoolean(this, "server_config_page_close", false);
                    PLog.e("VpnAddrActivity========isClosePage===========" + isClosePage);
                    log.w("onActivityResult: isClosePage=" + isClosePage);
                    if (isClosePage) {
                        doAutoConnectVpn("");
                    }
                    handleMaipuView(isClosePage);
                }
            }
            default:
        }
    }

    private void handleMaipuView(boolean isClosePage) {
        // The inputs are enabled exactly when the config page is not closed.
        portalIP.setEnabled(!isClosePage);
        portalPort.setEnabled(!isClosePage);
        saveCBox.setEnabled(!isClosePage);
        autoCBox.setEnabled(!isClosePage);
        dropDownImage.setEnabled(!isClosePage);
    }

    private void init_qr_scan() {
        // On Marshmallow and later the camera permission is checked at runtime; older versions
        // granted it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PLog.d("VpnAddrActivity build version sdk is > 23, need request permission camera.");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA_CODE);
            } else {
                PLog.d("carmera permission is configured");
                startScan(null);
            }
        } else {
            startScan(null);
        }
    }

    //二维码扫描，当前版本不做处理
    public void startScan(String str_addr) {
    }

    //申请权限之后回调，依据不同的requestCode做不同的处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PLog.d("requestcode is " + requestCode);
        boolean rejectIs;
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PLog.d("select ok");
                    startScan(null);
                } else {
                    PLog.d("select prevent");
                    showInfo(this.getResources().getString(R.string.camera_permission_prevent));
                }
                break;
            case readPhoneCode:
            case readExternalCode:
                // The phone and storage prompts are handled the same way: a grant moves
                // requestCurPermissions on to the next missing permission or to app init. A denial
                // without rationale, meaning "never ask again", sends the user to the app's
                // settings.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCurPermissions();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    //判断是否点击不再提示
                    rejectIs = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (rejectIs) {
                        //用户拒绝
                        log.e("user rejects!");
                    } else {
                        //系统不能提供 或者用户点击了永不提醒
                        log.e("device not support or Never ask again selected");
                        showDialog(this);
                    }
                }
                break;
            default:
                PLog.d("other requestCode...");
                break;
        }
    }

    //显示的地址需要检查是否可以转换，可以则展示别名
    private void setDisplayAddress(String addr) {
        // 显示地址检查是否别名
        PLog.d("setDisplayAddress addr is " + addr);
        // Alias records are stored as "real@alias" and only the part after the first "@" is shown;
        // for example, "host@office" displays "office". If nothing follows the "@", the field is
        // left as it was.
        if (addr.indexOf("@") != -1) {
            String[] real_addr_split;
            PLog.d("reslove addr is " + addr);
            real_addr_split = addr.split("@");
            int real_addr_split_len = real_addr_split.length;
            for (int i = 0; i < real_addr_split_len; i++) {
                if (i == 0) {
                    continue;
                } else if (i == 1) {
                    portalIP.setText(real_addr_split[i]);
                }
                break;
            }
        } else {
            portalIP.setText(addr);
        }
    }

    //处理实际网关地址和别名的情况
    private String getRealInputAddress() {
        String addr = portalIP.getText().toString();
        addr = FileUtil.removeWhitespace(addr);
        String portUser = portalPort.getText().toString();
        portUser = FileUtil.removeWhitespace(portUser);

        // alias_ip defaults to the typed value and is replaced only when an alias match is found
        // below.
        GlobalApp.alias_ip = addr;
        // 判断是否为别名
        if (addr.indexOf(".") == -1) {
            String saved_addrs = "";
            String alias_name = "";
            String[] alias_name_split;
            int alias_name_split_len;
            for (int i = 0; i < lstImageItem.size(); i++) {
                HashMap<String, Object> map = lstImageItem.get(i);
                saved_addrs = (String) map.get("ip");
                String port = (String) map.get("port");
                if (saved_addrs.indexOf("@") != -1 && saved_addrs.indexOf(addr) != -1 && port.equals(":" + portUser)) {
                    alias_name = saved_addrs;
                    alias_name_split = saved_addrs.split("@");
                    alias_name_split_len = alias_name_split.length;
                    if (alias_name_split_len < 2) {
                        PLog.e("alias_ip " + saved_addrs + " reslove error, split length " + alias_name_split_len);
                    } else {
                        if (alias_name_split[1].equals(addr)) {
                            GlobalApp.alias_ip = saved_addrs;
                            addr = alias_name_split[0];
                            PLog.d("vpn alias_ip is " + saved_addrs + ", real_ip is " + addr);
                        } else {
                            PLog.e("alias_ip " + saved_addrs + " error, not match " + addr);
                        }
                    }
                }
            }
        }
        PLog.d("get RealInputAddress is " + addr);
        return addr;
    }

    //保存VPN别名信息
    private void saveVpnAliasName(final GetPortal portal) {
        // The portal supplies alias entries with "addrs" and "alias". Rows for the current
        // alias_ip are deleted first, then each valid entry is saved as "real@alias" through
        // saveVpnInfo.
        ArrayList addrs_alias_list = portal.addrs_alias_list;
        if (addrs_alias_list != null && addrs_alias_list.size() > 0) {
            PLog.d("saveVpnAliasName alias size is " + addrs_alias_list.size());
            PLog.d("delete all history database");
            loginInfoDB.deleteAll(GlobalApp.alias_ip);
            String real_ip = "";
            String real_port = "";
            for (int i = 0; i < addrs_alias_list.size(); i++) {
                HashMap map = (HashMap) addrs_alias_list.get(i);
                String real_addr = (String) map.get("addrs");
                if (!NetUtil.isValidIPv6(real_addr)) {
                    //ipv4
                    String[] real_addr_split = real_addr.split(":");
                    for (int j = 0; j < real_addr_split.length; j++) {
                        if (j == 0) {
                            real_ip = real_addr_split[j];
                        } else if (j == 1) {
                            real_port = real_addr_split[j];
                            break;
                        }
                    }
                } else {
                    //ipv6
                    real_ip = real_addr.substring(1, real_addr.indexOf("]"));
                    // IPv6 form "[addr]:port": the host is the text inside the brackets, and +2
                    // skips "]" and ":" before the port; for example, "[a::b]:443" gives "a::b"
                    // and "443".
                    real_port = real_addr.substring(real_addr.indexOf("]") + 2, real_addr.length());
                    PLog.v("addrs_alias_list ipv6 ip " + real_ip + ", port " + real_port);
                }
                String alias_name = (String) map.get("alias");
                if (!TextUtils.isEmpty(alias_name) && !TextUtils.isEmpty(real_ip) && !TextUtils.isEmpty(real_port)) {
                    String alias = real_ip + "@" + alias_name;
                    log.v("saveVpnAliasName: addr is " + alias + ", port is " + real_port);
                    saveVpnInfo(alias, real_port);
                } else {
                    PLog.d("alias name is null");
                }
            }
        } else {
            PLog.d("no alias need to save");
        }
    }

    private void requestPermission() {
        // Asks for all listed permissions through AndPermission. On a grant in isOemCAEP or
        // isOemGSLC, the native library is initialised again so that it can use storage.
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Storage permission are allowed.
                        if (GlobalApp.isOemCAEP() || GlobalApp.isOemGSLC()) {
                            PLog.v("onGranted permission READ_EXTERNAL_STORAGE");
                            SPLibBridge.reInitLibrary(getApplicationContext(), "");
                        }
                    }
                }).start();
    }

    //用户同意访问
    private void requestCurPermissions() {
        PLog.i("requestPermission");
        // The permission chain asks for phone state, then storage, one per pass; every grant calls
        // back here until both are held.
        if (!hasCurPermissions(Manifest.permission.READ_PHONE_STATE)) {
            //请求访问设备信息
            requestSPPopupMsgBox(getResources().getString(R.string.request_devices_permission), Manifest.permission.READ_PHONE_STATE, readPhoneCode);
        } else if (!hasCurPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //请求外部存储权限
            requestSPPopupMsgBox(getResources().getString(R.string.request_storage_permission), Manifest.permission.READ_EXTERNAL_STORAGE, readExternalCode);
        } else {
            PLog.i("start login");
            // With both permissions held, the SDK and crash handler are initialised, the connect
            // button is rebound, and an auto-connect is queued if the box is ticked and the mask
            // allows it.
            intiAPP();
            clickConnectButton();
            PLog.i("VpnAddrActivity.requestCurPermissions: autoConntetMask=%s", autoConntetMask);
            if (autoCBox.isChecked() && autoConntetMask) {
                PLog.i("VpnAddrActivity.requestCurPermissions: auto_connect_vpn");
                connectVpnAuto("requestCurPermissions");
            }
        }
    }

    private void intiAPP() {
        PLog.i("start intiAPP");
        // Portal SDK setup and the crash handler run only after consent and permissions in the
        // standard flavor.
        SPApplication.spInitApp(this.getApplication());
        SPLoginActivity.initSecurePortal(this);
        CrashHandler.getInstance().setDefault(this.getApplicationContext());
    }


    /**
     * Sends message 513 instead of connecting directly, so the connect runs after the current
     * callback returns and goes through the handler's consent check.
     */
    private void doAutoConnectVpn(Object object) {
        PLog.i("connectVpnAuto: obj=" + object);
        log.w("doAutoConnectVpn: obj=" + object);
        Message msg = new Message();
        msg.what = 513;
        msg.obj = object;
        handler.sendMessage(msg);
    }

    private void connectVpnAuto(String remark) {
        // The remark only labels the request in the logs; it travels as msg.obj.
        PLog.i("connectVpnAuto: remark=" + remark);
        log.w("connectVpnAuto: remark=" + remark);
        doAutoConnectVpn(remark);
    }


    /**
     * 弹出权限说明，确认后申请对应权限
     */
    private void requestSPPopupMsgBox(String msg, final String mPermiss, final int authority) {
        PLog.e("requestSPPopupMsgBox message" + msg + " req:" + mPermiss);
        SPPopupMsgBox.msgbox(this, "提示", msg,
                new SPPopupClosedListener() {
                    // Requests the permission only if it is still missing; pre-Marshmallow or
                    // already granted, the chain goes on at once. Cancelling stops the chain
                    // without a connect.
                    public void onDismissPositive(DialogInterface dialog) { //允许

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            PLog.d("build version sdk is > 23, need request permission camera.");
                            if (ContextCompat.checkSelfPermission(VpnAddrActivity.this.getApplicationContext(), mPermiss) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(VpnAddrActivity.this,
                                        new String[]{mPermiss},
                                        authority);
                            } else {
                                PLog.d(mPermiss + " permission is configured");
                                requestCurPermissions();
                            }
                        } else {
                            PLog.d(mPermiss + " permission is unconfigured");
                            requestCurPermissions();
                        }
                    }

                    public void onDismissNegative(DialogInterface dialog) {
                        PLog.v(" requestSPPopupMsgBox cancel");
                    }
                }, getString(R.string.cont), getString(R.string.cancel), "");

    }

    /**
     * 手机权限弹窗
     */
    public static void showDialog(final Context context) {
        // Offers a jump to the app settings; outside touches cannot dismiss it.
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
        dialog.setTitle("提示");
        dialog.setMessage("您目前还没有给应用授予权限， 请开启权限");

        dialog.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                simpleSetting(context);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PLog.v(" showDialog cancel");
            }
        });
        dialog.show().setCanceledOnTouchOutside(false);
    }

    /*
    应用信息
     */
    public static void simpleSetting(Context context) {
        // Opens the app's details screen in a new task; if that throws, the general settings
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
     * 判断权限是否授权
     */
    private boolean hasCurPermissions(final String permission) {
        // Checks against the application context, so the answer does not depend on this activity's
        // state.
        return ContextCompat.checkSelfPermission(getApplicationContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }


    public void processZSSZ() {
        if (!GlobalApp.isOemZSSZ()) {
            return;
        }

        if (getIntent() != null) {
            zsszUri = getIntent().getData();

            if (zsszUri == null) {
                return;
            }

            PLog.i("call by YueZhengTong App, call uri is " + zsszUri.toString());

            if (TextUtils.isEmpty(zsszUri.getQueryParameter("vpn_url"))) {
                PLog.i("vpn_url is null");
                return;
            }

            String gateway;
            try {
                gateway = URLDecoder.decode(zsszUri.getQueryParameter("vpn_url"), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                PLog.d("uri error:" + e.toString());
                return;
            }
            if (gateway.startsWith("https://")) {
                //https
                gateway = gateway.substring(8);
            }
            if (gateway.startsWith("http://")) {
                //http
                gateway = gateway.substring(7);
            }
            PLog.i("gateway:" + gateway);

            String ip;
            String port;
            int pos = gateway.indexOf(":");
            if (pos > 0) {
                ip = gateway.substring(0, pos);
                port = gateway.substring(pos + 1);
            } else {
                ip = gateway;
                port = "443";
            }

            portalIP.setText(ip);
            portalPort.setText(port);

            // The connect starts 500 ms later on the main looper, after onCreate has finished
            // building the handler.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PLog.i("VpnAddrActivity.processZSSZ.run: connectVPNGateway");
                    connectVPNGateway();
                }
            }, 500);
        }
    }

    public boolean processDingTalkCall() {
        // Returns false only for builds other than isOemDingDing; every other path returns true,
        // even when the gateway is invalid.
        if (!GlobalApp.isOemDingDing()) {
            PLog.i("VpnAddrActivity.processDingTalkCall: not Oem DingDing");
            return false;
        }
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getScheme())) {
            dingding_uri = getIntent().getData();
            PLog.i("call by DingDing App, call uri is " + dingding_uri.toString());
            String gateway = dingding_uri.getQueryParameter("gateway");
            // The gateway parameter must contain a colon and is split at the first one into host
            // and port. This method runs inside loadMainUI, so the connect starts before onCreate
            // builds the handler.
            if (gateway == null || gateway.indexOf(":") < 0) {
                PLog.w("VpnAddrActivity.processDingTalkCall: invalid gateway=" + gateway);
                return true;
            }
            int pos = gateway.indexOf(":");
            String ip = gateway.substring(0, pos);
            String port = gateway.substring(pos + 1, gateway.length());
            portalIP.setText(ip);
            portalPort.setText(port);
            PLog.i("VpnAddrActivity.processDingTalkCall: to connectVPNGateway");
            connectVPNGateway();
        }
        return true;
    }


    //点击空白区域 键盘消失
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. The event always goes on to super, so a tap outside the
        // field still reaches its target after the keyboard hides.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    //是否要隐藏键盘
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Touch and view bounds are both in window coordinates, with strict edges. For example, a
        // field at x 100 to 400 hides the keyboard for a tap at x 400, and also for any touch when
        // the focused view is not an EditText... no: a non-EditText focus never hides it.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    //隐藏键盘
    private void hideKeyboard(IBinder token) {
        // With a null token there is nothing to hide, so the call is skipped.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //显示加载页面
    private void showProgressbar(boolean status) {
        // True puts the button into its connecting state and schedules the progress display after
        // 1000 ms; false restores the blue button and closes the progress dialog.
        if (status) {
            ViewUtil.setButtonStatus(connectButton, 0);
            connectButton.setText(R.string.portal_connecting);
            showProgressDelay(1000);
        } else {
            ViewUtil.setButtonStatus(connectButton, R.drawable.round_bg_blue_login);
            connectButton.setText(R.string.portal_connect_button);
            closeProgressDialog();
        }
    }


    @Override
    public void onLoginStarted(String msg) {
        PLog.i("VpnAddrActivity.onLoginStarted: msg=" + msg);
        log.w("onLoginStarted: msg=" + msg);
        // Once any login starts, no further auto-connect is queued from this screen.
        autoConntetMask = false;
        PLog.i("VpnAddrActivity.onLoginStarted: Fixed autoConntetMask=" + autoConntetMask);
    }

    @Override
    public void onLoginProgress(int progress, String msg) {
        PLog.i("VpnAddrActivity.onLoginStateNotified: progress=%d, msg=%s", progress, msg);
        log.i("onLoginStateNotified: progress=%d, msg=%s", progress, msg);
    }

    @Override
    public void onLoginFinished(LoginResult<?> result) {
        if (result == null) {
            log.w("onLoginStateNotified: result is null.");
        } else {
            // Only success changes state, by clearing the auto-connect mask; failure and a null
            // result are only logged.
            if (result.isLoginSuccessful()) {
                log.i("onLoginStateNotified: Successful result=%s", result.toString());
                PLog.i("VpnAddrActivity.onLoginStateNotified: Successful result=%s", result.toString());
                PLog.w("VpnAddrActivity.onLoginStateNotified: set autoConntetMask as false");
                autoConntetMask = false;
            } else {
                PLog.w("VpnAddrActivity.onLoginStateNotified: result=" + result);
                log.w("onLoginStateNotified: Failed result=%s", result);
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.i("onNewIntent: intent=" + intent.toUri(0));
    }

    void savePrefVpnServerAddress() {
        String host = this.ipVpn;
        String port = this.portVpn;
        // Writes the address only when both host and port are present, which connectVPNGateway
        // ensures before calling this.
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            log.d("savePrefVpnServerAddress: host=%s, port=%s", host, port);
            VpnClientUtil.setVpnPrefServerAddress(mContext, host, port);
        }
    }

    boolean needChangeVpnSocketKeepAlive() {
        log.i("needChangeVpnSocketKeepAlive: mBuildFlavor=%s", mBuildFlavor);
        // onCreate always sets mBuildFlavor to "standard", so this returns true.
        if ("standard".equals(mBuildFlavor)) {
            return true;
        }
        return false;
    }

    void trySetVpnSocketKeepAliveParam() {
        if (needChangeVpnSocketKeepAlive()) {
            log.i("trySetVpnSocketKeepAliveParam: keepalive_idle=%d, keepalive_intvl=%d", 100, 60);
            // Applies the idle value 100 and interval value 60 (as named in the log line) to the
            // VPN socket before login.
            SPVPNClient.setVpnSocketKeepAliveParam(100, 60);
        }
    }

    @Override
    protected int getLayout() {
        // The layout that every findViewById call in this activity searches.
        return R.layout.activity_vpnaddr;
    }
}
