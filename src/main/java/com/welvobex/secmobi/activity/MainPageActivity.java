/*
 * Hosts the signed-in main screen of the VPN client: it takes the session that login left in
 * PublicData, fetches the user's data from the gateway, and drives the tabs, device-admin policy,
 * the NC tunnel and a periodic heartbeat from that reply. Worker threads report back by posting
 * numbered messages to the shared handler, whose switch routes each result to the next step on the
 * main thread. The usual order is onCreate (or loadMainUI), then initUserData, then expiredAccount
 * and handleUserDataResult, then setSessionLogin and startHeartbeatTimer. parseZSSZUri,
 * mainPagePortal and mainPageLogin form a second path that logs in from a URI and then runs
 * loadMainUI. Most logout and error paths end in sendLogoutMessage followed by quitToFirstWindow,
 * and onDestroy tears the shared state back down.
 */
package com.welvobex.secmobi.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.BiometricUtil;
import com.pribevel.common.utils.FileUtil;
import com.pribevel.common.utils.KeystoreUtil;
import com.pribevel.common.utils.NetUtil;
import com.pribevel.common.view.FingerDialogFragment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.download.SPDownloadManager;
import com.welvobex.secmobi.download.SPDownloadWorker;
import com.welvobex.secmobi.frag.AbsFragment;
import com.welvobex.secmobi.frag.AppStoreFragment;
import com.welvobex.secmobi.model.AppStoreService;
import com.welvobex.secmobi.model.AppStoreThread;
import com.welvobex.secmobi.model.DeviceManagerControl;
import com.welvobex.secmobi.model.HttpsRequestUtils;
import com.welvobex.secmobi.model.ServiceImageDB;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.secmobi.utils.DataUtil;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.model.LogoutReqRsp;
import com.welvobex.sslvpn.development.model.PutHostBind;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.model.UserDataRequest;
import com.welvobex.sslvpn.development.model.UserDataResponse;
import com.welvobex.sslvpn.development.services.RDPUserDB;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.thread.LoginThread;
import com.welvobex.sslvpn.development.thread.LogoutThread;
import com.welvobex.sslvpn.development.thread.PortalThread;
import com.welvobex.sslvpn.development.thread.PutHostBindThread;
import com.welvobex.sslvpn.development.thread.UserDataThread;
import com.welvobex.sslvpn.development.tool.NetWorkInfo;
import com.welvobex.sslvpn.development.tool.Notice;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.TimeFormat;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.welvobex.sslvpn.development.utils.Util;
import com.mobile.emm.base.util.IntentExtraUtils;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPLogUtil;
import com.garvira.comm.utils.SPPrefUtil;
import com.garvira.comm.utils.ThreadPoolUtils;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.sdk.vpn.SPNCDataInfo;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.IPHostCacheDoer;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class MainPageActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "MainPageActivity";
    /**
     * Written by getServiceImageConfigFile on a pool thread. It is true when compareIconConfig
     * returns 0, and saveServiceIcon then skips icons already stored in the database.
     */
    public static boolean loadLocalImage = false;
    /**
     * Filled by setLoginTime with the pattern MM-dd HH:mm. It is public static so other screens
     * can read it without a reference to this activity.
     */
    public static String login_time = "";
    /**
     * Request code for the system VPN consent screen. prepareVpnOrStartNC also uses it when it
     * calls onActivityResult directly, so both routes reach the same NC start code.
     */
    public static final int OPENVPN = 2;

    /**
     * Holds three tab views, built in initParams in the order appstore, home, other. The array
     * index is the page index that onTabPageSwitched keeps within 0..2 and passes to
     * AbsFragment.switchFragmentPage.
     */
    private View[] mTabBtns = null;
    /**
     * Stays at -1 until the first switch, so the first onTabPageSwitched call always selects a
     * page. After that, a request for the page already shown does nothing.
     */
    private int mPrevPageIndex = -1;
    private LinearLayout linear_tab_home = null;
    private TextView tv_tab_appstore = null;
    private Context mContext;

    private ServiceImageDB sdb = null;
    /**
     * True between onResume and onPause. showHostBindError uses it to choose between a dialog and
     * a toast.
     */
    private boolean mIsVisible = false;
    private DeviceManagerControl dMControl = null;

    private LinearLayout linear_appstore = null;
    private View view_appstore = null;
    private ImageView table_appstore = null;

    /**
     * Instance copy of PublicData.userData, taken in onCreate or loadMainUI. The request builders
     * read the gateway IP, port and ticket from it.
     */
    private UserData userData = null;
    private LoginInfo trustLoginInfo = null;
    /**
     * Set at the end of onDestroy. showAutoLogout checks it so no dialog is opened on a destroyed
     * activity.
     */
    private boolean isDestroy = false;

    private TextView mainTitle = null;

    /**
     * Handler message ids for the heartbeat loop. The timer is 180 * 1000 ms, so one beat runs
     * every 180 seconds. DEVICE_MANAGER_RESULT is the request code for the device-admin activation
     * screen.
     */
    private static final int MSG_HEARTBEAT_START = 2345;
    private static final int MSG_HEARTBEAT_RESULT = 2346;
    private static final int HEARTBEAT_MEG_TIMER = 180 * 1000;
    private static final int DEVICE_MANAGER_RESULT = 6789;
    /**
     * Prevents overlapping heartbeats. It is set before the request goes to the pool and cleared
     * in responseHeartbeat; startHeartbeatTimer also clears it.
     */
    private boolean heart_thread_running = false;

    private Bitmap btpBg = null;

    /**
     * Progress dialog built by createDialog and shown 1200 ms into onCreate. closeWaitting sets it
     * to null, so the delayed show is skipped when user data arrived first.
     */
    private AlertDialog waitting = null;

    private SPSessionReceiver mSessionReceiver;
    private NcStatusReceiver ncStatusReceiver;

    public String cert_info = null;

    /**
     * Recomputed in setSessionLogin; rebuildTunnel does nothing while it is false.
     */
    private boolean has_nc_service = false;
    /**
     * Becomes true only after user data loaded with result 0. sendHeartbeatStart checks it, so
     * onStart schedules no heartbeat before the session data is ready.
     */
    private boolean isloading_success = false;

    public boolean fingerprintSupport = false;

    /**
     * Gateway host, port text and token filled by parseZSSZUri. The port text is parsed with
     * Integer.parseInt in mainPagePortal, mainPageLogin and the login-success case, so it must be
     * numeric or a NumberFormatException is thrown.
     */
    private String loginAddress = "";
    private String loginPort = "";
    private String loginVpnToken = "";
    /**
     * Return scheme of the calling app. callBackZSSZ appends the connection result to it and opens
     * it.
     */
    private String zSSZCallBack;
    private boolean zSSZWayFlag = false;
    private LinearLayout linearTabMore = null;
    private FrameLayout mainPageContainer = null;
    private LinearLayout liner = null;
    private FrameLayout frameLayoutMainAll = null;

    /**
     * Portal reply kept from message 16. The login-success case reads its password policy, so
     * login has to follow a successful portal call.
     */
    private GetPortal loginPortal;

    /**
     * Main-thread handler shared by every worker thread. Each thread is given a success code and a
     * failure code and puts its result object in msg.obj. The paired cases are 16/17 portal, 32/33
     * login, 80/81 user data, 176/177 host bind and 160/161 logout.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 518: // init right button

                    // Both branches only log. Either way the title is set to the main-page text.
                    if (UpdateManager.sealMask) {
                        log.d("this is seal.right button gone!");
                    } else {
                        log.d("right button visible!");
                    }
                    mainTitle.setText(R.string.tab_main_page);


                    break;
                case 519: // init resource page

                    log.d("INITRESOURCEPAGE ..........");
                    mainTitle.setText(R.string.tab_resources_page);
                    break;


                case MSG_HEARTBEAT_START:
                    requestHeartbeat();
                    break;
                case MSG_HEARTBEAT_RESULT:
                    responseHeartbeat(msg.arg1);
                    break;

                case 16: // portal success

                    loginPortal = (GetPortal) msg.obj;

                    // Only a non-null portal goes on to mainPageLogin. A null portal stops the
                    // flow here, and nothing is shown to the user.
                    if (loginPortal != null) {
                        log.i(TAG + ".handleMessage: PORTAL_SUCCESS loginPortal=%s", loginPortal.toString());
                        mainPageLogin();
                    } else {
                        log.w(TAG + ".handleMessage: PORTAL_SUCCESS portal is null");
                        log.i("portal is null");

                        break;
                    }
                    break;
                // Portal and login failures only log; the screen stays as it is.
                case 17: // portal failed
                    log.w("handleMessage： PORTAL_FAIL getPortal failed!");
                    break;

                case 32: // login success
                    log.i("login success:" + msg.obj.toString());

                    // Builds a fresh UserData from the login reply and publishes it to PublicData,
                    // because loadMainUI reads it back from there. This local variable shadows the
                    // field; loadMainUI assigns the field.
                    LoginResponse resp = (LoginResponse) msg.obj;

                    UserData userData = new UserData();
                    userData.setLoginResponse(resp);
                    userData.setDomain(loginAddress);
                    userData.setIp(loginAddress);
                    // loginPort is the text from parseZSSZUri, for example "443" when the URI
                    // address had no port.
                    userData.setPort(Integer.parseInt(loginPort));
                    userData.setlocalUserLogin(true);
                    userData.setAllowUserCert(false);
                    userData.setFirstLoadResource(true);
                    userData.setMainUser(resp.getUser_name());
                    userData.setMainAutherId(resp.getAuther_id());
                    userData.setFirstLogin(false);
                    userData.setPasswdPolicy(loginPortal.getPasswdPolicy());

                    PublicData.userData = userData;

                    loadMainUI();
                    break;
                case 33: // login failed
                    log.d("login dbdebug,<<<Info>>> LOGIN_FAIL");
                    log.w(TAG + ".handleMessage: LOGIN_FAIL.");
                    break;


                case 80: // user data received
                    log.i("[login][getsuerdata] Get userdata request, End time=" + Util.getTime());
                    // expiredAccount runs first, so its notice, or its error for a null reply,
                    // opens before handleUserDataResult acts on the same response.
                    PublicData.userDataRsp = (UserDataResponse) msg.obj;
                    expiredAccount();
                    handleUserDataResult();
                    break;
                case 81: // user data request failed
                    log.i("[login][getsuerdata] Get userdata request, End time=" + Util.getTime());
                    closeWaitting();
                    // Uses error code -1 because no reply object exists to take a code from.
                    showServerListError("\u83b7\u53d6\u7528\u6237\u670d\u52a1\u5217\u8868\u5931\u8d25", -1);
                    break;
                case 176: // host bind response

                    log.i("[login][getuserdata] device binding request sucess");
                    // setHostBind asks for user data again on result 0 and otherwise shows the
                    // bind error.
                    setHostBind((PutHostBind) msg.obj);
                    break;
                case 177: // host bind request failed

                    log.e("[login][getuserdata] device binding request failed");
                    closeWaitting();
                    showHostBindError();
                    break;

                case 160: // logout success
                    logoutSuccess((LogoutReqRsp) msg.obj);
                    break;
                case 161: // logout failed
                    // A failed logout is handled like a successful one: the screen quits either
                    // way.
                    logoutSuccess(null);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static void enterMain(Context context, Bundle bundle) {
        log.i("enterMain: bundle=" + bundle);
        // Starts this screen from any context with the caller's extras. CLEAR_TOP removes
        // activities above an existing instance, and NEW_TASK allows a non-activity context to
        // start it. onCreate reads cert_info, trustLoginInfo and fingerprintSupport from these
        // extras.
        Intent intent = new Intent(context, MainPageActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale before any resource is read.
        super.attachBaseContext(Language.setLocale(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.i(TAG + ".onCreate: FLAVOR=standard");
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();
        // Receivers are registered before the userData check, so onDestroy can unregister them
        // even after the early quit below.
        this.registerClientReceivers();

        Intent intent = getIntent();

        // PublicData.userData must have been set by the login flow. Without it the activity
        // finishes and returns before any layout is set.
        if (PublicData.userData == null) {
            log.e("PublicData.userData is null");
            quitToFirstWindow();
            return;
        }

        userData = PublicData.userData;

        //init mianpage activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_page);
        {
            // dMControl has to exist before initDeviceManager runs on the user-data reply. The
            // download recovery and app store service are paired with SPDownloadWorker.terminal
            // and AppStoreService.stop in onDestroy.
            SPDownloadManager.recovery(this);
            AppStoreService.start(this);
            this.dMControl = new DeviceManagerControl(this.getApplication());
        }
        // trustLoginInfo comes from PublicData when an earlier screen or instance set it.
        // Otherwise it has to be in the launch extras.
        if (PublicData.trustLoginInfo == null) {
            log.d(TAG + ".onCreate: init PublicData.trustLoginInfo");
            intent = this.getIntent();
            Bundle bundle = null;
            try {
                bundle = intent.getExtras();
            } catch (Exception e) {
                log.e(TAG + ".onCreate: grt intent Extras failed;" + e, e);
                e.printStackTrace();
            }
            // quitToFirstWindow only calls finish() and does not leave onCreate, so the code below
            // still runs. With a null bundle, the getString call throws inside the try and the
            // catch quits again.
            if (bundle == null) {

                log.w(TAG + ".onCreate: quit To First Window");

                quitToFirstWindow();
            }
            try {
                cert_info = bundle.getString("cert_info");
                trustLoginInfo = (LoginInfo) IntentExtraUtils.getSerializable(bundle, "trustLoginInfo");
                fingerprintSupport = bundle.getBoolean("fingerprintSupport", false);
                if (trustLoginInfo != null) {
                    PublicData.trustLoginInfo = trustLoginInfo;
                } else {
                    log.e("userData is null");
                    this.quitToFirstWindow();
                }
            } catch (Exception ia) {
                log.e("MainPageActivity failed: " + ia);
                this.quitToFirstWindow();
            }

        } else {
            trustLoginInfo = PublicData.trustLoginInfo;
        }

        GlobalApp globalApplication = (GlobalApp) this.getApplication();
        // Publishes the user and login data to the application object. onDestroy and a heartbeat
        // logout set both back to null.
        globalApplication.setRuntimeData(this.userData, this.trustLoginInfo);
        //set server list reget flag
        PublicData.isNeedRefresh = true;
        // isNeedRefresh was just set to true, so initUserData below sends a fresh request instead
        // of replaying the cached reply.
        createDialog();
        // Must run before table_appstore is used below and before onTabPageSwitched, because this
        // is where the tab views are found.
        this.initParams();
        this.getServiceImageConfigFile();
        this.appStoreInit();
        // onLoad(true) here is paired with onLoad(false) in onDestroy.
        AbsFragment.onLoad(true, this);   //初始化页面Fragment

        if (this.userData != null) {
            String ip = this.userData.getIp();


            // IPv6 literals are reformatted by NetUtil.toIPv6format before they go into the URL
            // authority.
            if (NetUtil.isValidIPv6(ip)) {
                ip = NetUtil.toIPv6format(ip);
            }
            String url = "https://" + ip
                    + ":" + this.userData.getPort() + "/fw/down.php?type=sso-js";
            HttpsRequestUtils.getSsoInjectScript(url);

            // Starts the user-data request; its reply reaches the handler as message 80 or 81.
            initUserData();
            GlobalApp.login_data.username = this.userData.getMainUser();

        }
        VpnTools.startJobScheduler(getApplicationContext());
        setLoginTime();

        // For isOemZjga the home tab is hidden and the appstore tab is relabelled as the main
        // page. onTabPageSwitched then keeps tab 0 selected for every page except 2.
        if (GlobalApp.isOemZjga()) {
            linear_tab_home = findViewById(R.id.linear_tab_home);
            tv_tab_appstore = findViewById(R.id.tv_tab_appstore);
            linear_tab_home.setVisibility(View.GONE);
            tv_tab_appstore.setText(getResources().getString(R.string.tab_main_page));

        }

        linear_appstore = (LinearLayout) findViewById(R.id.linear_appstore);
        view_appstore = findViewById(R.id.appstore_padding);

        if (GlobalApp.isOemZsh()) {
            linear_appstore.setVisibility(View.GONE);
            view_appstore.setVisibility(View.GONE);

            // table_appstore was found in initParams, so its icon can be swapped here.
            table_appstore.setImageResource(R.drawable.ic_tab_home_2);
        }


        linear_appstore = (LinearLayout) findViewById(R.id.linear_appstore);
        view_appstore = findViewById(R.id.appstore_padding);

        liner = (LinearLayout) findViewById(R.id.liner);
        linearTabMore = (LinearLayout) findViewById(R.id.linear_tab_more);
        mainPageContainer = (FrameLayout) findViewById(R.id.main_page_container);
        frameLayoutMainAll = (FrameLayout) findViewById(R.id.frameLayout_main_all);
        // isOemZSSZ and isOemFJM hide the whole tab bar and its divider, leaving only the fragment
        // container.
        if (GlobalApp.isOemZSSZ()) {
            linear_tab_home = findViewById(R.id.linear_tab_home);
            linear_appstore.setVisibility(View.GONE);
            view_appstore.setVisibility(View.GONE);
            linear_tab_home.setVisibility(View.GONE);
            liner.setVisibility(View.GONE);
            linearTabMore.setVisibility(View.GONE);

        }
        if (GlobalApp.isOemFJM()) {
            linear_tab_home = findViewById(R.id.linear_tab_home);
            linear_appstore.setVisibility(View.GONE);
            view_appstore.setVisibility(View.GONE);
            linear_tab_home.setVisibility(View.GONE);
            liner.setVisibility(View.GONE);
            linearTabMore.setVisibility(View.GONE);

        }
        // Shows the waiting dialog only if user data has not been handled within 1200 ms, because
        // closeWaitting nulls the field. The isFinishing check skips the show on an activity that
        // is already quitting.
        table_appstore.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    log.w("run: waitting AlertDialog is ignored for activity is finishing");
                    return;
                }
                if (waitting != null) {
                    waitting.show();
                }
            }
        }, 1200);


        // -1 lets onTabPageSwitched pick the default page for the build's OEM flags.
        onTabPageSwitched(-1);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs. getIntent still returns the launch intent, so extras of the new intent are
        // not read by callbackDingtalk or onCreate.
        log.i("onNewIntent: intent=" + intent.toUri(0));
    }

    @Override
    public void onClick(View paramView) {

        // Maps a clicked tab view to its index in mTabBtns; clicks on any other view are ignored.
        for (int i = 0; i < mTabBtns.length; i++) {
            if (paramView == mTabBtns[i]) {
                onTabPageSwitched(i);
                break;
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AbsFragment) {
        }
    }

    private void onTabPageSwitched(int paramInt) {
        // -1 means the default page: 0 for isOemXyzf or isOemZSSZ, 2 for isOemFJM, and otherwise 1
        // after refreshing the home fragment's list. Any other value outside 0..2 becomes 1. For
        // example, on a build with none of these flags, -1 becomes 1, so the home tab is selected
        // and fragment 1 is shown.
        log.i("switchFragmentPage to " + paramInt);
        if (paramInt == -1) {
            if (GlobalApp.isOemXyzf() || GlobalApp.isOemZSSZ()) {
                paramInt = 0;
            } else if (GlobalApp.isOemFJM()) {
                paramInt = 2;
            } else {
                if (AbsFragment.getHomeFrag() != null) {
                    AbsFragment.getHomeFrag().homefragNotifyDataSetChanged();
                }

                paramInt = 1;
            }


        }
        if (paramInt < 0 || paramInt > 2) {
            paramInt = 1;
        }

        // Choosing the page already shown changes neither tab selection nor fragments.
        if (mPrevPageIndex != paramInt) {
            for (int i = 0; i < mTabBtns.length; i++) {

                mTabBtns[i].setSelected(i == paramInt);
            }
            // Under isOemZjga every page except 2 shows fragment 1 with tab 0 selected, which
            // matches its hidden home tab and relabelled appstore tab.
            if (GlobalApp.isOemZjga() && paramInt != 2) {
                AbsFragment.switchFragmentPage(this, 1, mPrevPageIndex);
                mTabBtns[0].setSelected(true);
            } else {
                log.i("switchFragmentPage to " + paramInt);
                AbsFragment.switchFragmentPage(this, paramInt, mPrevPageIndex);
            }
            mPrevPageIndex = paramInt;
        }
    }

    private void initParams() {

        // Finds the three tab views in the order appstore, home, other and makes this activity
        // their click listener. Each PublicData cache list is created only when it is null, so
        // lists kept by an earlier instance are not replaced.
        table_appstore = findViewById(R.id.main_btn_tab_home);
        mTabBtns = new View[]{findViewById(R.id.main_btn_tab_appstore),
                table_appstore,
                findViewById(R.id.main_btn_tab_other),};

        mTabBtns[0].setOnClickListener(this);
        mTabBtns[1].setOnClickListener(this);
        mTabBtns[2].setOnClickListener(this);

        if (PublicData.installCacheList == null) {
            log.d("init installCacheList");
            PublicData.installCacheList = new ArrayList<>();
        }
        if (PublicData.unInstallCacheList == null) {
            log.d("init unInstallCacheList");
            PublicData.unInstallCacheList = new ArrayList<>();
        }
        if (PublicData.quickLanuchCacheList == null) {
            log.d("init quickLanuchCacheList");
            PublicData.quickLanuchCacheList = new ArrayList<>();
        }
        if (PublicData.updateCacheList == null) {
            log.d("init updateCacheList");
            PublicData.updateCacheList = new ArrayList<>();
        }


    }

    // establish VPN

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Reached from the VPN consent screen or the device-admin screen, and directly from
        // prepareVpnOrStartNC when VPN permission is already held; data is null in that case. For
        // OPENVPN with RESULT_OK it builds the tunnel description from the stored user-data reply
        // and starts NC.
        log.i("onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case OPENVPN:
                    // Without a user-data reply nothing is started; rebuildTunnel can try again
                    // after a later heartbeat.
                    if (PublicData.userDataRsp != null) {
                        SPNCDataInfo ncData = new SPNCDataInfo();
                        // Ticket, user, host and port come from the login data. smxAlgCipher was
                        // copied from the portal in handleUserDataResult.
                        ncData.ticket = this.userData.getLoginResponse().getTicket();
                        ncData.username = this.userData.getMainUser();
                        ncData.vpn_host = this.userData.getIp();
                        ncData.vpn_port = this.userData.getPort();
                        ncData.smxEncryptAlgorithm = PublicData.userDataRsp.smxAlgCipher;
                        List<ServiceExt> nc_services = PublicData.userDataRsp.getService_ext_list();
                        // Only access type 1 goes into the tunnel list here, while setSessionLogin
                        // also passes types 0 and 4 to the session.
                        for (ServiceExt ncService : nc_services) {
                            // access type 1: NC service
                            if (1 == ncService.getAccess_type()) {
                                ncData.svcList.add(ncService.toSPServiceInfo(PublicData.userDataRsp.getRdpOptimize() != 0));
                            }
                        }
                        ncData.inetBlockingEnable = PublicData.userDataRsp.policy.inetBlockingEnable;
                        ncData.inetBlockingBlackList = PublicData.userDataRsp.policy.inetBlockingBlackList;
                        if (PublicData.userDataRsp.loads != null) {
                            for (SPLoadItem loadItem : PublicData.userDataRsp.loads) {
                                String ip = SPIPUtil.nameToIP(loadItem.host);
                                ncData.bypassIPs.add(ip);
                            }
                        }
                        // NC toasts are turned off under isOemZSSZ, which reports tunnel state
                        // through callBackZSSZ.
                        ncData.toastMsg = !GlobalApp.isOemZSSZ();
                        ncData.errorTimes = 0;
                        SPNCServiceManagement.startNC(this, ncData);
                    }
                    break;
                default:
                    break;
            }
        }
        // Checked outside the RESULT_OK switch because a cancelled activation also needs handling.
        // If the user declines device admin, the session is logged out once they confirm the
        // notice.
        if (requestCode == DEVICE_MANAGER_RESULT) {
            if (resultCode == RESULT_OK) {
                log.d("user activated DeviceAdmin");
                updateDMPolicies();
            } else if (resultCode == RESULT_CANCELED) {
                log.d("user canceled activate DeviceAdmin");
                SPPopupMsgBox.popup(this,
                        this.getResources().getText(R.string.point_title),
                        this.getResources().getText(R.string.DeviceStartTip),
                        new SPPopupClosedListener() {
                            @Override
                            public void onDismissPositive(DialogInterface dialog) {
                                // Marks the data as stale so the next login fetches user data
                                // again.
                                PublicData.isNeedRefresh = true;
                                sendLogoutMessage();
                                quitToFirstWindow();

                            }
                        },
                        this.getResources().getText(R.string.button_confirm)
                );
            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        log.d("MainPageActivity onStart!");

        // Re-posts the connected notification on each start. sendHeartbeatStart then schedules a
        // beat 200 ms later, so returning to the foreground checks the session soon.
        Notice.notice(this, getResources().getString(R.string.app_name),
                getResources().getString(R.string.notification_connected), getClass());
        {
            log.i("MainPageActivity onStart: attempt start heartbeat and check vpn state.");
            sendHeartbeatStart();
        }

    }

    public void finishOtherActivities(long delayMillis) {
        log.i("MainPageActivity.finishOtherActivities: delayMillis=" + delayMillis);
        // Runs on the main handler after the delay; onDestroy drops the pending call through
        // removeCallbacksAndMessages.
        this.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                doFinishOtherActivities();
            }

        }, delayMillis);
    }

    public void doFinishOtherActivities() {
        String excludedActivityName = this.getClass().getName();
        log.i("MainPageActivity.doFinishOtherActivities: excludedActivityName=" + excludedActivityName);

        // Asks SPApplication to finish the activities it tracks, leaving out this class by its
        // name.
        SPApplication.finishActivities(excludedActivityName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.d("MainPageActivity onStop!");

    }

    @Override
    protected void onDestroy() {
        // Tears down what the session started: handler callbacks, receivers, image caches, the NC
        // tunnel, gesture check, host cache, downloads, stored RDP users and connections.
        // PublicData and the GlobalApp runtime data are cleared, so any later screen needs a new
        // login.
        log.i("MainPageActivity onDestroy!");
        super.onDestroy();
        // Pending messages are removed first, so a queued heartbeat, a delayed thread start or an
        // NC callback cannot act on the destroyed activity.
        this.handler.removeCallbacksAndMessages(null);
        unregisterClientReceivers();

        Fresco.getImagePipeline().clearCaches();
        GlobalApp.login_data.username = "";
        VpnTools.stopJobScheduler(getApplicationContext());
        PublicData.isNeedRefresh = true;
        SPNCServiceManagement.stopNC(this);
        SPGestureControl.stopVerify();
        IPHostCacheDoer.stopService(this);
        SPDownloadWorker.terminal();
        log.i("[terminate] app will terminate");
        RDPUserDB rdpUserDB = new RDPUserDB(this);
        rdpUserDB.deleteAll();

        GlobalApp globalApplication = (GlobalApp) this.getApplication();
        GlobalApp.DisconnectAll();
        this.isDestroy = true;

        if (btpBg != null && ! btpBg.isRecycled()) {
            log.i("Recycle MenuPage background pic!");
            this.btpBg.recycle();
            this.btpBg = null;
        }

        AppStoreService.stop(this);
        AbsFragment.onLoad(false, this);

        if (PublicData.userData != null) {

            // Resets the resource-load flag and drops the cached reply before
            // PublicData.clearDatas runs below.
            PublicData.userData.setFirstLoadResource(true);
            PublicData.userDataRsp = null;
        }

        globalApplication.setRuntimeData(null, null);
        TwoDimensionCodeActivity.TwoDimensionCodeBtimap = null;
        PublicData.clearDatas();
        log.i("flush");
    }

    /**
     * Called after each heartbeat result to write out the buffered SPVPNClient log.
     */
    void flushSPVPNLog() {
        SPVPNClient.flushLog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.d("onResume");

        // Under isOemZSSZ, each resume restores the background colors and the tab bar and shows
        // page 2, unless zSSZWayFlag is set.
        if (GlobalApp.isOemZSSZ() && !zSSZWayFlag) {
            //修改颜色
            frameLayoutMainAll.setBackgroundColor(Color.parseColor("#f1f1f1"));
            mainPageContainer.setBackgroundColor(Color.parseColor("#ffffffff"));
            liner.setVisibility(View.VISIBLE);
            onTabPageSwitched(2);
        }

        mIsVisible = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a host-bind error arriving from now on falls back to a
        // toast.
        mIsVisible = false;

        super.onPause();
        // In GlobalApp.safeMode a toast is shown each time the screen leaves the foreground.
        if (GlobalApp.safeMode) {
            Toast.makeText(getApplicationContext(), getString(R.string.app_name) + "已切换到后台运行，注意劫持风险!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        log.d("onBackPressed");
        // Back moves the task to the background instead of finishing, so onDestroy does not run
        // and the session and tunnel are kept.
        moveTaskToBack(true);
    }

    public void sendLogoutMessage() {
        // Stops NC and gesture verification, then clears the SPCore user data on a pool thread.
        // The gateway logout is sent on its own LogoutThread. Callers follow this with
        // quitToFirstWindow themselves rather than waiting for a reply.
        SPNCServiceManagement.stopNC(this);
        SPGestureControl.stopVerify();
        this.executeCmd(new Runnable() {
            @Override
            public void run() {
                SPLibBridge.exeCmd("session_set_userdata", "{}", null); //清空SPCore的配置文件。
            }
        });

        LogoutReqRsp req = new LogoutReqRsp();
        req.setStringTicket(userData.getLoginResponse().getStringTicket());
        req.setErrno(0);
        Thread thread = new LogoutThread(handler, 162, 163,
                userData.getIp(), userData.getPort(), req);
        thread.start();
    }

    private void initUserData() {
        try {
            // Builds the user-data request with the ticket, gateway address and one entry each of
            // MAC, IMEI and device ID, so every count is fixed at 1. Any exception is only logged,
            // so no message reaches the handler and the waiting dialog stays open.
            UserDataRequest req = new UserDataRequest();
            req.setTicket(this.userData.getLoginResponse().getTicket());
            req.setStringTicket(this.userData.getLoginResponse().getStringTicket());
            req.setClient_os_type(91);
            req.setIpaddr(this.userData.getIp());
            req.setPort(this.userData.getPort());
            req.setMac_hwaddr_count(1);
            List<String> list = new ArrayList<String>();
            list.add(NetWorkInfo.getMacAddress(this));
            req.setMac_hwaddr_list(list);
            req.setHd_hwaddr_count(1);
            list = new ArrayList<String>();
            list.add(SPDeviceUtil.getIMEI(this));
            req.setHd_hwaddr_list(list);
            req.setuID_hwAddress_count(1);
            List<String> list2 = new ArrayList<String>();
            list2.add(SPDeviceUtil.getDevID_Lagged(this));
            req.setuId_hwAddress_list(list2);

            // For isOemJtyh the request lists which package names from the login reply are
            // installed on this device.
            if (GlobalApp.isOemJtyh()) {
                req.package_installed_list.clear();
                List<String> package_name_list = userData.getLoginResponse().package_name_list;
                for (int i = 0; i < package_name_list.size(); i++) {
                    String package_name = package_name_list.get(i);
                    if (Util.isAppInstalled(getApplicationContext(), package_name)) {
                        req.package_installed_list.add(package_name);
                        log.i("jtyh package " + package_name + " is installed");
                    } else {
                        log.i("jtyh package " + package_name + " is not installed");
                    }
                }
            }

            log.d("needrefresh", "mainpage is Need Refresh List?" + PublicData.isNeedRefresh);
            // The flag is cleared before sending, so later calls replay PublicData.userDataRsp
            // until host bind, logout or onDestroy sets it true again.
            if (PublicData.isNeedRefresh) {
                PublicData.isNeedRefresh = false;
                log.i("[login][getsuerdata] Get userdata request, Start time=" + Util.getTime());
                log.i("[login][getuserdata] Will send getting userdata request to "
                        + userData.getIp() + ":" + userData.getPort()
                        + ", parameter {authsvr_info {UserName=" + userData.getMainUser()
                        + ",Ticket=" + Util.dataDesensitization(req.getStringTicket().substring(0, 16), 0) + "}}");
                final UserDataThread t = new UserDataThread(this.handler, 80, 81,
                        this.userData.getIp(), this.userData.getPort(), req);

                // The thread is started from the handler 500 ms later rather than at once; its
                // reply comes back as message 80 or 81.
                this.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        log.i("initUserData.run: Delayed to start thread=" + t);
                        t.start();
                    }

                }, 500);
            } else {
                // Replays the cached reply through the same handler path as a fresh one. If the
                // cache is null, expiredAccount shows the server-list error.
                Message msg = new Message();
                msg.what = 80;
                msg.obj = PublicData.userDataRsp;
                this.handler.sendMessage(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.d(e.toString() + "");
        }
    }

    private void handleUserDataResult() {
        log.i("handleUserDataResult: [login][getsuerdata] Get userdata opration done");
        // Acts on PublicData.userDataRsp after message 80. A non-zero result shows the mapped
        // error and falls back to the default tab. Result 0 either asks to bind the device
        // (hbd_flag 1) or finishes loading: tabs, session and NC, device admin, gesture check,
        // heartbeat and the fingerprint offer. A null reply shows a generic error.
        if (PublicData.userDataRsp != null) {
            int error_code = PublicData.userDataRsp.getResult();
            if (error_code != 0) {
                // The code is logged in hex; for example, 4097 becomes "1001".
                String error_code_hex = Integer.toHexString(error_code);

                log.w("handleUserDataResult: [login][getuserdata] Get userdata request failed, error_code["
                        + error_code_hex + "]");

                isloading_success = false;
                onTabPageSwitched(-1);
                closeWaitting();
                // XmlOperate turns the numeric code into the message text shown to the user.
                CharSequence err_msg = XmlOperate.getXmlData(mContext, error_code);

                log.w("handleUserDataResult: errorCode=" + error_code_hex + ", msg=" + err_msg);
                showServerListError(err_msg, error_code, PublicData.userDataRsp.toString());
            } else {
                log.i("handleUserDataResult:  userDataRsp result Ok");

                // The portal cipher overrides the reply field, and setSessionLogin and the NC
                // start read it from there.
                if (PublicData.portal != null) {
                    PublicData.userDataRsp.smxAlgCipher = PublicData.portal.smxAlgCipher;
                }
                // hbd_flag 1 means the device must be bound before loading goes on. The confirm
                // text sits on the negative button and calls putHostBind; the cancel text sits on
                // the positive button and leaves the screen.
                if (PublicData.userDataRsp.getHbd_flag() == 1) {
                    log.i("handleUserDataResult: phone need bingding, need to choice");

                    closeWaitting();
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .create();
                    dialog.setTitle(this.getResources().getText(R.string.point_title));
                    dialog.setMessage(this.getResources().getText(R.string.host_bind_msg));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            this.getResources().getText(R.string.button_confirm),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    putHostBind();
                                }

                            });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            this.getResources().getText(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MainPageActivity.this.quitToFirstWindow();
                                    log.i("[login][getuserdata] device binding operation canceled by user");
                                }

                            });
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    // This branch needs both isOemZSSZ and isOemFJM to hold; every other build
                    // goes through getServiceList, which shows the default tab.
                    if (GlobalApp.isOemZSSZ() && GlobalApp.isOemFJM()) {
                        if (GlobalApp.isOemZSSZ() && zSSZWayFlag) {
                            onTabPageSwitched(0);

                        } else {
                            onTabPageSwitched(2);
                        }

                    } else {
                        getServiceList();
                    }
                    // Hands services and policy to SPCore and may open the VPN consent screen when
                    // an NC service is present.
                    setSessionLogin(PublicData.userDataRsp.getService_ext_list());

                    initDeviceManager();
                    SPGestureControl.startVerify(MainPageActivity.this, PublicData.userDataRsp.getUser_id(),
                            PublicData.userDataRsp.policy.gestureExpires, PublicData.userDataRsp.policy.gestureLogin, null);
                    // Set before startHeartbeatTimer, so sendHeartbeatStart in a later onStart is
                    // allowed to schedule beats.
                    isloading_success = true;
                    startHeartbeatTimer();
                    closeWaitting();
                    fingerprintAuthPopup();

                    // For isOemCaini another app is started 2 seconds after loading. If it cannot
                    // be started, a toast is shown instead.
                    if (GlobalApp.isOemCaini()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean ret = VpnTools.startNewApp(MainPageActivity.this, "com.byod.home");
                                if (!ret) {
                                    Toast.makeText(getApplicationContext(), "请联系管理员安装天机客户端！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, 2000);
                    }

                }
            }
        } else {
            // A missing reply object is treated as a connection timeout.
            log.e("handleUserDataResult: [login][getuserdata] Get userdata request failed, connect timeout");

            onTabPageSwitched(-1);

            closeWaitting();
            showServerListError(this.getResources().getText(
                    R.string.user_data_server_list_fail), -1, "PublicData.userDataRsp is null");
        }

    }

    private void putHostBind() {
        // Sends the same device identifiers as initUserData plus the device name, with hostcheck
        // 0. The reply comes back as message 176 or 177.
        PutHostBind pub = new PutHostBind();
        pub.setStringTicket(this.userData.getLoginResponse().getStringTicket());
        pub.setHostcheck(0);
        pub.setMac_hwaddr_count(1);

        List<String> list = new ArrayList<String>();
        list.add(NetWorkInfo.getMacAddress(this));
        pub.setMac_hwaddr_list(list);

        pub.setHd_hwaddr_count(1);
        list = new ArrayList<String>();
        list.add(SPDeviceUtil.getIMEI(this));
        pub.setHd_hwaddr_list(list);

        pub.setuId_hwAddress_count(1);
        List<String> list2 = new ArrayList<>();
        list2.add(SPDeviceUtil.getDevID_Lagged(this));
        pub.setuId_hwAddress_list(list2);

        pub.setDeviceRemarkCount(1);
        pub.setDeviceRemarkList(SPDeviceUtil.getDeviceName(this.getApplicationContext()));

        log.i("[login][getuserdata] Send device binding request to "
                + userData.getIp() + ":" + userData.getPort());
        PutHostBindThread putHostBindThread = new PutHostBindThread(handler,
                176, 177,
                userData.getIp(), userData.getPort(), pub);
        putHostBindThread.start();

    }

    private void setHostBind(PutHostBind pub) {
        // Result 0 means the device is bound. isNeedRefresh is forced to true so initUserData asks
        // the gateway again, and the new reply goes through handleUserDataResult once more.
        if (pub != null && pub.getResult() == 0) {
            PublicData.isNeedRefresh = true;
            initUserData();
        } else {
            showHostBindError();
        }
    }

    //--------------- HeartBeat start
    private void startHeartbeatTimer() {
        // Clears the running flag and schedules the first beat 180 s later; it is called once user
        // data has loaded.
        log.d("start HeartBeat Timer!");
        heart_thread_running = false;
        this.startHeartbeatTimerNext();
    }

    private void startHeartbeatTimerNext() {
        log.i("startHeartbeatTimerNext: send heartbeat msg delayed");
        this.sendHeartbeatMsgDelayed(HEARTBEAT_MEG_TIMER);
    }

    private void sendHeartbeatMsgDelayed(long delayMillis) {
        log.i("sendHeartbeatMsgDelayed: delayMillis=" + delayMillis);
        // Removing any pending start first leaves at most one scheduled beat, so calls from
        // onStart and responseHeartbeat do not stack.
        handler.removeMessages(MSG_HEARTBEAT_START);
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT_START, delayMillis);
    }

    private void sendHeartbeatStart() {
        // Before loading succeeds, no beat is scheduled from onStart.
        if (this.isloading_success) {
            this.sendHeartbeatMsgDelayed(200);
        } else {
            log.i("sendHeartbeatStart: Ignored for isloading_success is falswe");
        }
    }

    private void requestHeartbeat() {
        // If a beat is already running, its result schedules the next one. If the ticket or IP is
        // empty, nothing is scheduled and the loop stops until sendHeartbeatStart runs again.
        if (heart_thread_running) {
            log.d("heartbeat thread is already running");
            return;
        }
        if (this.userData == null
                || TextUtils.isEmpty(this.userData.getLoginResponse().getStringTicket())
                || TextUtils.isEmpty(this.userData.getIp())) {
            log.e("heartbeat thread is not ready");
            return;
        }

        heart_thread_running = true;

        this.executeCmd(new Runnable() {
            @Override
            public void run() {
                log.i(TAG + ".requestHeartbeat: request SP_MSGID_SAC_HEARTBEAT.");
                GatewayReq req = new GatewayReq("sac_heartbeat");
                req.ticket_str = userData.getLoginResponse().getStringTicket();
                // GatewayBroker.request blocks this pool thread; only errcode travels back, in
                // arg1.
                GatewayRsp rsp = GatewayBroker.request(req, userData.getIp(), userData.getPort(), userData.getIp());
                Message msg = Message.obtain();
                msg.what = MSG_HEARTBEAT_RESULT;
                msg.arg1 = rsp.errcode;
                handler.sendMessage(msg);
            }
        });
    }

    private void responseHeartbeat(int errcode) {
        log.i("responseHeartbeat: errcode=0X%08X", errcode);
        // Result 0 means the session is alive: the tunnel is checked and the next beat scheduled.
        // A low half of 1028 means the user was logged out: runtime data is cleared, a dialog
        // opens and the loop stops. Any other code schedules the next beat as usual.
        heart_thread_running = false;

        if (0 == errcode) {
            log.i("responseHeartbeat: rebuild tunnel to check NC state.");
            rebuildTunnel();
        } else if (1028 == (errcode & 0xFFFF)) {
            // 1028: the gateway reports the user as not logged in
            log.w("responseHeartbeat: user logout");

            CharSequence title = this.getResources().getText(R.string.point_title);
            // For errcode 0x00000404, masking with 0x0404 gives 1028, so msg_logout is chosen.
            int msgid = (errcode & 0x0404) == 1028 ? R.string.msg_logout : R.string.msg_login_timeout;
            String message = getString(msgid);
            CharSequence btnText = this.getResources().getText(R.string.button_confirm);
            ((GlobalApp) this.getApplication()).setRuntimeData(null, null);
            this.showAutoLogout(title, message, btnText);
            this.flushSPVPNLog();
            return;
        }

        startHeartbeatTimerNext();
        this.flushSPVPNLog();
    }

    /**
     * The session is alive: when the user has an NC service and the tunnel is neither up nor
     * coming up, NC is started again through the same path as setSessionLogin.
     */
    private void rebuildTunnel() {
        if (!has_nc_service) {
            return;
        }
        // CONNECTED or CONNECTING means the tunnel needs nothing; any other state goes back
        // through the consent check and NC start.
        int state = SPNCServiceManagement.getNCState();
        if (state == SPNCServiceManagement.STATE_CONNECTED || state == SPNCServiceManagement.STATE_CONNECTING) {
            return;
        }
        log.i("rebuildTunnel: NC state=" + state + ", restart NC");
        prepareVpnOrStartNC();
    }

    private void showAutoLogout(CharSequence title, CharSequence message, CharSequence positive) {
        // Skipped once the activity is finishing or destroyed, since a dialog cannot be shown on
        // such a window. Failures of show are caught and printed.
        if (isDestroy || isFinishing()) {
            return;
        }

        try {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(title);
            dialog.setMessage(message);
            // Modal with one button, so the only way out is logging out and leaving the screen.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendLogoutMessage();
                            quitToFirstWindow();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------- HeartBeat end

    //--------------- Waitting Dialog start

    public void createDialog() {
        // Builds the waiting dialog without showing it; onCreate shows it after 1200 ms. Its
        // cancel button only dismisses and leaves waitting set, so closeWaitting later dismisses
        // it again.
        waitting = SPPopupWaiting.create(this, this.getResources().getText(R.string.waitting_user_data),
                new SPPopupClosedListener() {
                    @Override
                    public void onDismissNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                },
                "", this.getResources().getText(R.string.waitting_cancel_button), ""
        ).dialog();

    }

    public void closeWaitting() {
        // Nulling the field makes later calls, and the delayed show in onCreate, do nothing.
        if (waitting != null) {
            log.d("close get userdata Waitting dialog!");

            waitting.dismiss();
            waitting = null;
        }
    }

    private void showServerListError(CharSequence message, final int errorCode) {
        showServerListError(message, errorCode, null);
    }

    private void showServerListError(CharSequence message, final int errorCode, final String dumpInfo) {
        // Error box for user-data failures. The close button logs out and leaves; the other
        // listener merges the local logs and uploads them to the gateway with the current ticket.
        // dumpInfo is extra text for SPPopupMsgBox and is null in the short form.
        SPPopupMsgBox.msgbox(MainPageActivity.this,
                this.getResources().getText(R.string.point_title),
                message,
                dumpInfo,
                new SPPopupClosedListener() {
                    @Override
                    public void onDismissPositive(DialogInterface dialog) {
                        sendLogoutMessage();
                        quitToFirstWindow();
                    }

                    @Override
                    public void onDismissNegative(DialogInterface dialog) {

                        // merge the logs, then upload them to the gateway
                        String mergerlog = FileUtil.mergeLog();
                        // Reads PublicData.userData at click time, when the login flow has set it.
                        SPLogUtil.uploadLog(MainPageActivity.this, mergerlog, GlobalApp.login_data.server_addrs, GlobalApp.login_data.server_port, GlobalApp.login_data.username, PublicData.userData.getLoginResponse().getStringTicket());
                    }
                },
                "关闭",
                null, null
        );
    }

    //--------------- Waitting Dialog end

    private void showHostBindError() {
        // Non-cancelable notice whose button only dismisses, so the user stays on the page without
        // a binding. When mIsVisible is false, a long toast is shown instead of the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .create();
        dialog.setTitle(this.getResources().getText(R.string.point_title));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setMessage(this.getResources().getText(R.string.host_bind_error));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                this.getResources().getText(R.string.button_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (mIsVisible) {
            dialog.show();
        } else {
            Toast.makeText(this, R.string.host_bind_error, Toast.LENGTH_LONG).show();
        }
    }

    public void onLogoutApp() {
        // Confirmation box for a logout the user starts. Only the confirm path logs out, with
        // isNeedRefresh set so the next login fetches fresh user data.
        SPPopupMsgBox.msgbox(this,
                this.getResources().getText(R.string.point_title),
                this.getResources().getText(R.string.is_logout_app),
                new SPPopupClosedListener() {
                    @Override
                    public void onDismissPositive(DialogInterface dialog) {
                        log.i("[logout] User:" + userData.getMainUser() + ", Will logout from " + userData.getIp() + ":" + userData.getPort());

                        log.i("[logout] User: " + userData.getMainUser() + " logout succeeded");
                        PublicData.isNeedRefresh = true;

                        if (GlobalApp.isOemMaipu()) {
                            SPPrefUtil.getVpnPrefBoolean(MainPageActivity.this, "server_config_page_close", false);
                        }

                        sendLogoutMessage();
                        quitToFirstWindow();
                    }
                },
                this.getResources().getText(R.string.button_confirm),
                this.getResources().getText(R.string.button_cancel),
                ""
        );
    }

    private void logoutSuccess(LogoutReqRsp resp) {
        // The reply is not read. Quitting is wrapped so an exception during finish is logged
        // instead of escaping the handler.
        try {
            log.i(TAG + ".logoutSuccess: to quit To First Window");
            this.quitToFirstWindow();
        } catch (Exception e) {
            log.e(TAG + ".logoutSuccess quitToFirstWindow failed " + e, e);
        }

    }

    public void RedPotVisible(boolean showRedPot) {
        // INVISIBLE keeps the dot's space in the layout, unlike GONE. It is called from the app
        // store status callback set in appStoreInit.
        ImageView img = (ImageView) findViewById(R.id.appstore_red_pot);
        if (showRedPot) {
            log.i("RedPot set to visible");
            img.setVisibility(View.VISIBLE);
        } else {
            log.i("RedPot set to invisible");
            img.setVisibility(View.INVISIBLE);
        }
    }

    // Compare the gateway's icon config with the local one; if they differ,
    // drop the cached icons so they are fetched from the gateway again.
    private void getServiceImageConfigFile() {
        if (this.userData == null) {
            return;
        }

        // sdb has to be set here, before the pool task below and saveServiceIcon use it.
        sdb = ServiceImageDB.getInstance(MainPageActivity.this);
        this.executeCmd(new Runnable() {

            @Override
            public void run() {
                String ip = MainPageActivity.this.userData.getIp();
                if (NetUtil.isValidIPv6(ip)) {
                    ip = NetUtil.toIPv6format(ip);
                }
                String url = "https://" + ip + ":"
                        + MainPageActivity.this.userData.getPort() + "/download/mobile/resource/ios/pic/def.json";

                log.d("gateway icon config : " + url);

                // compareIconConfig returns 0 when the configs match; any other value clears the
                // stored icons with delect_all.
                loadLocalImage = sdb.compareIconConfig(url) == 0;

                if (loadLocalImage) {
                    log.d("get IconImage from local");
                } else {
                    log.d("get IconImage from gateway");
                    sdb.delect_all();
                }
            }
        });
    }

    final void quitToFirstWindow() {
        // Under isOemZSSZ, PreActivity is started first. Every build then resets
        // VpnAddrActivity.userChoseFlag and finishes, which leads to onDestroy and its teardown.
        if (GlobalApp.isOemZSSZ()) {
            Intent intent = new Intent(this, PreActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            log.w("quitToFirstWindow: start PreActivity intent=" + intent.toUri(0));
            this.startActivity(intent);
        }

        VpnAddrActivity.userChoseFlag = false;
        log.w("quitToFirstWindow: finish myself!");
        this.finish();
    }

    private void getServiceList() {
        // Only switches to the default tab chosen by onTabPageSwitched(-1).
        this.onTabPageSwitched(-1);
    }

    /**
     * Passes the user's services and policy to the SPCore session and,
     * if an NC service exists, prepares the VPN interface.
     */
    private void setSessionLogin(List<ServiceExt> ServiceExt_list) {
        List<SPServiceInfo> nc_services = new ArrayList<SPServiceInfo>();
        // Reset before the scan, so a reply without type 1 services turns off tunnel rebuilding.
        has_nc_service = false;
        boolean need_vpn = false;

        if (ServiceExt_list != null) {
            for (ServiceExt ncService : ServiceExt_list) {
                // access type 1: NC service; 0 and 4 are also passed to the session
                if (1 == ncService.getAccess_type()) {
                    has_nc_service = true;
                    need_vpn = true;
                    nc_services.add(ncService.toSPServiceInfo(PublicData.userDataRsp.getRdpOptimize() != 0));
                } else if (0 == ncService.getAccess_type() || 4 == ncService.getAccess_type()) {
                    nc_services.add(ncService.toSPServiceInfo(PublicData.userDataRsp.getRdpOptimize() != 0));
                }
            }
        }

        Properties properties = new Properties();

        properties.put("username", this.userData.getLoginResponse().getUser_name());
        properties.put("auth_type", String.valueOf(this.userData.getLoginResponse().auth_type));
        properties.put("ticket", this.userData.getLoginResponse().getStringTicket());
        properties.put("login_json", "");
        properties.put("tunnel_enable", "1");
        // noBlockHeaderEnabled above 0 sets tunnel_block_tlv to "0"; otherwise it is "1".
        properties.put("tunnel_block_tlv", PublicData.userDataRsp.noBlockHeaderEnabled > 0 ? "0" : "1");
        properties.put("sslsmx_cipher", PublicData.userDataRsp.smxAlgCipher);
        properties.put("vspace_enable", PublicData.userDataRsp.policy.vspaceEnable ? "1" : "0");
        properties.put("net_hook_enable", "1");
        properties.put("eid", String.valueOf(this.userData.getLoginResponse().eid));

        // Needs PublicData.userDataRsp to be set. A null service list still sends the properties
        // with an empty nc_services list.
        SPLibBridge.setUserData(this.userData.getLoginResponse().getUser_id(), properties,
                nc_services, PublicData.userDataRsp.iphosts, PublicData.userDataRsp.policy, PublicData.userDataRsp.loads, null);
        // Starts the host cache with the iphosts from the reply; it is stopped in onDestroy.
        IPHostCacheDoer.startService(this, PublicData.userDataRsp.iphosts);

        if (need_vpn) {
            log.i("[nc] Create the virtual interface settings");
            prepareVpnOrStartNC();
        }
    }

    private void prepareVpnOrStartNC() {
        // VpnService.prepare returns an intent while the user has not yet granted VPN permission.
        // That intent opens the consent screen, whose result comes back under OPENVPN. A null
        // intent means permission is already held, so onActivityResult is called at once with
        // RESULT_OK to start NC.
        final Intent intent = VpnService.prepare(this.getApplicationContext());
        if (intent != null) {
            this.startActivityForResult(intent, OPENVPN);
        } else {
            this.onActivityResult(OPENVPN, RESULT_OK, null);
        }
    }

    //------------ DeviceManager start
    private void initDeviceManager() {
        // If dmEnable is on and device admin is not active, the activation screen opens and its
        // result applies the policies later. If dmEnable is off, an active admin is stopped.
        // Otherwise the policies are applied right away.
        SPUserPolicy policy = PublicData.userDataRsp.policy;
        log.i("initDeviceManager: policy=" + policy);
        log.d("DM Policy is: dmEnable(" + policy.dmEnable +
                "), dmCameraEnable(" + policy.dmCameraEnable +
                "), dmPasswordType(" + policy.dmPasswordType +
                "), dmPasswordLen(" + policy.dmPasswordLen +
                "), dmLockScreen(" + policy.dmLockScreen + ")");

        if (this.dMControl == null) {
            log.d("dMControl is null");
            return;
        }
        if (policy.dmEnable) {


            if (!this.dMControl.isEnable()) {
                log.d("DeviceManager is disable");
                Intent intent = dMControl.startDM();
                startActivityForResult(intent, DEVICE_MANAGER_RESULT);
                // Returns so the policies are applied only after the user accepts, in
                // onActivityResult.
                return;
            } else {
                log.d("DeviceManager is already enabled");
            }

        } else {
            if (this.dMControl.isEnable()) {
                log.d("DeviceManager is already enabled, stop it.");
                this.dMControl.stopDM();
            }
        }
        tryUpdateDMPolicies();
    }

    private void tryUpdateDMPolicies() {
        try {
            // Catches Throwable so a device-admin failure does not stop the rest of
            // handleUserDataResult.
            this.updateDMPolicies();
        } catch (Throwable e) {
            log.e("tryUpdateDMPolicies failed: " + Log.getStackTraceString(e));
        }

    }

    private void updateDMPolicies() {
        if (this.dMControl == null) {
            log.d("dMControl is null");
            return;
        }
        if (!this.dMControl.isEnable()) {
            log.d("do not need updateDMPolicies");
            return;
        }
        SPUserPolicy policy = PublicData.userDataRsp.policy;
        tryCameraDisable(policy);
        // For example, dmPasswordType 2 passes (true, true), 1 passes (true, false) and 0 passes
        // (false, false). Length and lock time are passed unchanged.
        this.dMControl.PasswordPolicy(policy.dmPasswordType != 0,
                policy.dmPasswordType == 2,
                policy.dmPasswordLen);
        this.dMControl.MaximumLockTime(policy.dmLockScreen);
    }

    private void tryCameraDisable(SPUserPolicy policy) {
        try {
            // The camera is disabled when dmCameraEnable is false. A failure here is only logged,
            // so the password and lock settings in updateDMPolicies still apply.
            this.dMControl.CameraDisable(!policy.dmCameraEnable);
        } catch (Throwable e) {
            log.w("tryCameraDisable: failed: " + e);
        }
    }
    //------------ DeviceManager end

    //------------ NC Status start

    class NcStatusReceiver extends BroadcastReceiver {
        /**
         * Receives the tunnel state broadcasts registered in registerClientReceivers. Its default
         * of 3 treats a missing state extra as stopped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // state 2: running, 3: stopped
            final int status = intent.getIntExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", 3);
            final int errcode = intent.getIntExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE", -1);
            log.i("NcStatusReceiver action " + intent.getAction() + ", status " + status + ", errcode " + errcode);
            // Callbacks are posted to the main handler with a delay: 1000 ms for isOemDingDing and
            // 500 ms for isOemZSSZ. States other than 2 and 3 trigger neither callback.
            if (GlobalApp.isOemDingDing()){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 2) {
                            callbackDingtalk(true);
                        } else if (status == 3) {
                            callbackDingtalk(false);
                        }
                    }
                }, 1000);
            }

            if (GlobalApp.isOemZSSZ()) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 2) {
                            // A running tunnel sets the success flag, notifies the caller scheme
                            // and shows page 2.
                            GlobalApp.setZSSZSuccessFlag(true);
                            callBackZSSZ(true);
                            onTabPageSwitched(2);

                        } else if (status == 3) {
                            callBackZSSZ(false);
                        }
                    }
                }, 500);
            }
        }
    }

    //------------ NC Status end

    public void saveServiceIcon() {
        // Runs only in fresco_mode. It downloads the icons of the user's services into
        // ServiceImageDB through a new Volley queue. The name is <id>.png when icon is 0,
        // otherwise <icon>_h.png, so icon 12 gives 12_h.png. max_save counts down from 30 and the
        // loop stops below 0, so at most 31 downloads are queued over the activity's life.
        if (!GlobalApp.fresco_mode) return;
        mQueue = Volley.newRequestQueue(getApplicationContext());
        String icon_url = "https://"
                + userData.getIp() + ":"
                + userData.getPort() + "/download/mobile/resource/android/pic/";

        List<ServiceExt> listService = PublicData.userDataRsp.getService_ext_list();
        if (listService == null) {
            return;
        }

        for (ServiceExt ext : listService) {
            if (max_save < 0) {
                break;
            }

            int iconid = ext.getIcon();

            String url;
            if (iconid == 0) {
                url = icon_url + ext.getId() + ".png";
            } else {
                url = icon_url + String.valueOf(iconid) + "_h.png";
            }

            String iconName = getIconPngName(url);
            log.i("icon url is " + url + ", iconName is " + iconName + "max_save is " + max_save);

            // Icons are skipped only when the local config matched and the icon is already stored.
            if (loadLocalImage && sdb.queryImage(iconName) != null) {
                continue;
            } else {
                VolleyImageRequest(url, iconName);
                max_save--;
            }
        }
        mQueue.start();
    }

    private void VolleyImageRequest(String url, final String iconName) {

        // A maxWidth and maxHeight of 0 keep the full size. The bitmap is stored on a pool thread
        // and recycled right after addBitmap, so nothing else may keep a reference to it. Errors
        // are ignored, and that icon simply stays missing.
        ImageRequest imageRequest = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(final Bitmap response) {
                        executeCmd(new Runnable() {
                            @Override
                            public void run() {
                                sdb.addBitmap(iconName, response);
                                response.recycle();
                            }
                        });
                    }
                },
                0,
                0,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        mQueue.add(imageRequest);
    }


    private String getIconPngName(String url) {

        // Returns the text after the last slash, so .../pic/12_h.png gives 12_h.png. Without a
        // slash, lastIndexOf returns -1 and the whole string is returned.
        int index = url.lastIndexOf('/');
        String name = url.substring(index + 1, url.length()).trim();

        return name;

    }

    /**
     * A new queue is created on each saveServiceIcon call, and VolleyImageRequest adds requests to
     * the latest one.
     */
    private RequestQueue mQueue = null;
    private int max_save = 30;

    /**
     * 保存登录时间
     */
    public void setLoginTime() {

        // Formats with the device's default locale and time zone; no year is stored.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        login_time = str;
    }

    private void callBackZSSZ(boolean status) {
        // Opens the caller scheme with resultCode 0 on success or 3 on failure; the %@
        // placeholders are sent as written. Afterwards onBackPressed moves this task to the
        // background.
        log.i("callBackZSSZ:" + status);
        if (!GlobalApp.isOemZSSZ()) {
            return;
        }

        // With no scheme stored, there is no caller to answer.
        if (TextUtils.isEmpty(zSSZCallBack)) {
            return;
        }
        // The result is appended to the stored field, so a second call adds a second tail after
        // the first.
        if (status) {
            //连接成功
            zSSZCallBack = zSSZCallBack + "identify=sfminiconnect&resultCode=0&message=%@&authMessage=%@;";
        } else {
            //连接失败
            zSSZCallBack = zSSZCallBack + "identify=sfminiconnect&resultCode=3&message=%@&authMessage=%@;";
        }

        log.i("zsszUriCallBack:" + zSSZCallBack);
        Uri uri = Uri.parse(zSSZCallBack);

        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity checks first so startActivity is not called when no app handles the URI,
        // which would throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }

        zSSZWayFlag = false;
        onBackPressed();

    }

    private void callbackDingtalk(boolean status) {
        if (!GlobalApp.isOemDingDing()) {
            return;
        }
        // Reads url_callback from the launch extras and appends 200 on success or 10001 on
        // failure. It then URL-encodes the result and opens it through the custom-scheme link
        // below; the one-argument encode uses the platform default charset.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String callback = bundle.getString("url_callback", "");
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        String url_callback;
        if (status) {
            url_callback = callback + "200";
        } else {
            url_callback = callback + "10001";
        }

        log.d("DingDing callback url is " + url_callback);
        Intent i = new Intent(Intent.ACTION_VIEW);
        String jumpUrl = "dingtalk://dingtalkclient/page/link?url=" + URLEncoder.encode(url_callback);
        log.d("DingDing jumpUrl is " + jumpUrl);
        i.setData(Uri.parse(jumpUrl));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        }
    }

    public void appStoreInit() {
        // The status callback toggles the red dot on the app store tab; the list callback does
        // nothing.
        AppStoreFragment.initStoreList(this, new AppStoreThread.IAppStoreThread() {
            @Override
            public void TaskAppStatusSuccess(Boolean showRedPot) {
                log.i("TaskAppStatusSuccess showRedPot is " + showRedPot);
                RedPotVisible(showRedPot);
            }

            @Override
            public void TaskAppListSuccess() {
            }
        });
    }

    private void fingerprintAuthPopup() {
        // Stores extra_token encrypted through KeystoreUtil; an empty token is stored unchanged.
        // Fingerprint unlock is offered only when a token exists, fingerprintTag is still true,
        // fingerprintOpen is false, login reported support and the hardware is usable.
        // fingerprintTag is cleared before the box opens, so this code does not offer it again,
        // even if the user picks the later option.
        String Token = PublicData.userDataRsp.extra_token;
        if (!Token.isEmpty()) {
            KeystoreUtil keystoreUtil = KeystoreUtil.getInstance(getApplicationContext());
            Token = keystoreUtil.encrypt(Token);
        }
        getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).
                edit().putString("extra_token", Token).apply();
        boolean fingerprint_open = getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).
                getBoolean("fingerprintOpen", false);
        boolean fingerprint_tag = getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).
                getBoolean("fingerprintTag", true);
        if (!Token.isEmpty() && fingerprint_tag && !fingerprint_open &&
                fingerprintSupport && BiometricUtil.isHardwareEnable(MainPageActivity.this)) {
            getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).
                    edit().putBoolean("fingerprintTag", false).apply();
            SPPopupMsgBox.msgbox(MainPageActivity.this,
                    MainPageActivity.this.getResources().getText(R.string.point_title),
                    MainPageActivity.this.getResources().getText(R.string.fingerprint_enable_messsage),
                    new SPPopupClosedListener() {
                        @Override
                        public void onDismissPositive(DialogInterface dialog) {
                            // With an enrolled fingerprint, a successful check sets
                            // fingerprintOpen to true; without one, only a notice is shown.
                            if (BiometricUtil.isRegisteredFingerprint(getApplicationContext())) {
                                FingerDialogFragment fingerFrgment = new FingerDialogFragment();
                                fingerFrgment.setDialogTitle(getText(R.string.fingerprint_enable_title));
                                fingerFrgment.setCallback(new FingerDialogFragment.IFingerprintCallback() {
                                    @Override
                                    public void fingerAuthSuccess() {
                                        getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).
                                                edit().putBoolean("fingerprintOpen", true).apply();
                                    }
                                });
                                fingerFrgment.show(getSupportFragmentManager(), "tag");
                            } else {
                                //指纹是否已经录入
                                SPPopupMsgBox.popup(MainPageActivity.this,
                                        getText(R.string.point_title),
                                        getText(R.string.fingerprint_enable_tip),
                                        new SPPopupClosedListener() {
                                            @Override
                                            public void onDismissPositive(DialogInterface dialog) {
                                                super.onDismissPositive(dialog);
                                            }
                                        },
                                        getText(R.string.button_confirm)
                                );
                            }
                        }
                    },
                    MainPageActivity.this.getResources().getText(R.string.fingerprint_enable_now),
                    getText(R.string.fingerprint_enable_delay), null);
        }
    }

    private void parseZSSZUri(Uri uri) {

        log.i("call by YueZhengTong App, call uri is " + uri.toString());
        String address, authInfo, sourceScheme;
        try {
            address = DataUtil.sanForDec(uri.getQueryParameter("address"));
            authInfo = DataUtil.sanForDec(uri.getQueryParameter("authInfo"));
            sourceScheme = DataUtil.sanForDec(uri.getQueryParameter("sourceScheme"));
        } catch (Exception e) {
            log.e("parseZSSZUri uri error:" + e.toString());
            return;
        }
        if (address.startsWith("https://")) {
            address = address.substring(8);
        }
        if (address.startsWith("http://")) {
            address = address.substring(7);
        }

        log.i("gateway:" + address);
        String ip = "";
        String port = "";

        int index = address.indexOf(":");
        if (index > 0) {
            ip = address.substring(0, index);
            port = address.substring(index + 1);
        } else {
            ip = address;
            port = "443";
        }

        loginAddress = ip;
        loginPort = port;
        loginVpnToken = authInfo;
        zSSZCallBack = sourceScheme;
        log.d("uri zssz:" + zSSZCallBack);
        log.d(TAG + ".parseZSSZUri: mainPagePortal...");
        mainPagePortal();

    }

    private void mainPagePortal() {

        log.d(TAG + ".mainPagePortal: getPoral begin...");
        // Requests the portal on its own thread. The reply arrives as message 16 or 17, and 16
        // with a portal goes on to mainPageLogin.
        PortalThread nt = new PortalThread(handler, 16, 17,
                loginAddress, Integer.parseInt(loginPort));

        nt.setTag(TAG);
        nt.start();
    }

    private void mainPageLogin() {

        // Builds a login request of auther type 26 that carries loginVpnToken as zsszCode with an
        // empty password, plus a matching LoginInfo. That LoginInfo is put into PublicData before
        // the request goes out, so loadMainUI can read it after message 32.
        LoginRequest loginReq = new LoginRequest();
        loginReq.setIpaddr("127.0.0.1");
        loginReq.setInterface_port("client");
        loginReq.setAccessm(1);
        loginReq.setLogin_desc("Mobile Client");
        loginReq.setListAuther_id(3);
        loginReq.setAuther_id(3);
        loginReq.setAuther_type(26);
        loginReq.setAuther_name("企业微信");
        loginReq.setUsertype(2);
        loginReq.zsszCode = loginVpnToken;
        loginReq.setPassword("");

        loginReq.setCertpath("");
        loginReq.setVpn_ip(loginAddress);
        loginReq.qrcode_flag = 0;
        LoginInfo trustLoginInfo = new LoginInfo();
        trustLoginInfo.setType(26);
        trustLoginInfo.setHost(loginAddress);
        trustLoginInfo.setPort(Integer.parseInt(loginPort));
        trustLoginInfo.set_save_gatway(0);
        trustLoginInfo.set_auto_connect(0);
        trustLoginInfo.setCerts_type(1);
        trustLoginInfo.set_auto_login(0);
        trustLoginInfo.set_save_pwd(1);
        trustLoginInfo.setIs_cert_use_pwd(0);
        trustLoginInfo.setServername("企业微信");
        trustLoginInfo.setAdd_time(TimeFormat.GetDateTime());
        trustLoginInfo.setVpnaddrMask(0);
        PublicData.trustLoginInfo = trustLoginInfo;

        log.i("mainPageLogin: starting login Address=%s, Port=%s, request=$s",
                loginAddress, loginPort, loginReq.toString());

        LoginThread lt = new LoginThread(handler, 32, 33,
                loginAddress, Integer.parseInt(loginPort), loginReq);
        lt.start();

    }

    private void loadMainUI() {

        // Repeats the onCreate setup for the URI login path, taking state back from PublicData.
        // Unlike onCreate, it ends on page 0 instead of the default tab.
        trustLoginInfo = PublicData.trustLoginInfo;
        this.userData = PublicData.userData;

        GlobalApp globalApplication = (GlobalApp) this.getApplication();
        globalApplication.setRuntimeData(this.userData, this.trustLoginInfo);
        PublicData.isNeedRefresh = true;
        createDialog();
        this.initParams();
        this.getServiceImageConfigFile();
        this.appStoreInit();
        AbsFragment.onLoad(true, this);   //初始化页面Fragment


        if (this.userData != null) {
            String ip = this.userData.getIp();
            if (NetUtil.isValidIPv6(ip)) {
                ip = NetUtil.toIPv6format(ip);
            }
            String url = "https://" + ip
                    + ":" + this.userData.getPort() + "/fw/down.php?type=sso-js";
            HttpsRequestUtils.getSsoInjectScript(url);

            initUserData();
            GlobalApp.login_data.username = this.userData.getMainUser();

        }
        VpnTools.startJobScheduler(getApplicationContext());
        setLoginTime();
        onTabPageSwitched(0);
    }

    private void expiredAccount() {
        log.i("[login][getsuerdata] Get userdata operation done. start show the account expired time");
        // An expired_in above 0 closes the waiting dialog and shows a non-cancelable notice with
        // the number of days; its button only closes it. A null reply shows the server-list error
        // and switches to the default tab.
        if (PublicData.userDataRsp != null) {
            long days = PublicData.userDataRsp.getExpired_in();
            if (days > 0) {
                log.i("account expired time need show, need to confirm");

                closeWaitting();
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .create();
                dialog.setTitle(this.getResources().getText(R.string.point_title));
                // For example, expired_in 5 gives the expired_account text, then 5, then the
                // expired_account_suffix text.
                dialog.setMessage(this.getResources().getText(R.string.expired_account)
                        + " " + days + " " + this.getResources().getText(R.string.expired_account_suffix));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        this.getResources().getText(R.string.button_confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            log.e("[login][getuserdata] Get userdata request failed, connect timeout");

            onTabPageSwitched(-1);

            closeWaitting();
            showServerListError(this.getResources().getText(
                    R.string.user_data_server_list_fail), -1);
        }

    }

    /**
     * Register broadcast receivers for session and VPN tunnel state messages
     */
    protected void registerClientReceivers() {
        // Each receiver is created and registered only when its field is null. The session
        // receiver is registered with the application context and the tunnel receiver with the
        // activity.
        if (null == mSessionReceiver) {
            mSessionReceiver = new SPSessionReceiver();
            log.i(TAG + ".registerClientReceivers: mSessionReceiver= " + mSessionReceiver);
            SPVPNClient.registSessionStateReceiver(mContext, mSessionReceiver);
        }

        if (null == ncStatusReceiver) {
            ncStatusReceiver = new NcStatusReceiver();
            log.i(TAG + ".registerClientReceivers: ncStatusReceiver= " + ncStatusReceiver);
            SPVPNClient.registVPNTunnelStateReceiver(this, ncStatusReceiver);
        }

    }

    /**
     * Unregister all previously registered broadcast receivers
     */
    protected void unregisterClientReceivers() {
        // Called from onDestroy; the null checks skip receivers that were never created.
        if (null != mSessionReceiver) {
            log.i(TAG + ".unregisterClientReceivers: mSessionReceiver= " + mSessionReceiver);
            SPVPNClient.unregistBroadcastReceiver(mContext, mSessionReceiver);
        }

        if (null != ncStatusReceiver) {
            log.i(TAG + ".unregisterClientReceivers: ncStatusReceiver= " + ncStatusReceiver);
            SPVPNClient.unregistBroadcastReceiver(mContext, ncStatusReceiver);
        }

    }

    private void executeCmd(Runnable r) {
        // Runs r on the ThreadPoolUtils pool. Any result that has to touch views is sent back
        // through handler.
        ThreadPoolUtils.execute(r);
    }
}
