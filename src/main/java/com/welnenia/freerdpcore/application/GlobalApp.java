/*
 * Sets up the process at startup and keeps the registries that RDP screens share.
 * attachBaseContext fixes OEM_NAME and the VPN SDK flags, and onCreate then builds the logging,
 * databases, gateways and receivers. Two static stores hold the sessions: sessionMap maps native
 * instance ids to SessionState, and mWsdpSessionList holds WsdpSession wrappers, each linking a
 * session to a ServiceRDP. Native connection callbacks become in-process broadcasts that carry a
 * snapshot of that list. Disconnects run on a Timer thread, either at once or after the configured
 * idle time.
 */
package com.welnenia.freerdpcore.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pribevel.common.base.CrashHandler;
import com.pribevel.common.base.LogReleaseTree;
import com.pribevel.common.base.log;
import com.pribevel.common.utils.DeviceUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.WsdpSession;
import com.welnenia.freerdpcore.services.BookmarkDB;
import com.welnenia.freerdpcore.services.HistoryDB;
import com.welnenia.freerdpcore.services.LibWelneNia;
import com.welnenia.freerdpcore.services.ManualBookmarkGateway;
import com.welnenia.freerdpcore.services.QuickConnectHistoryGateway;
import com.welnenia.freerdpcore.utils.HotKeyView;
import com.welnenia.freerdpcore.utils.ReflectionUtils;
import com.welvobex.secmobi.activity.LoginDatas;
import com.welvobex.secmobi.download.DownloadDB;
import com.welvobex.secmobi.service.VpnTools;
import com.welvobex.secmobi.utils.AppPrefUtil;
import com.welvobex.secmobi.utils.ClientDebugUtil;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.ServiceRDP;
import com.welvobex.sslvpn.development.services.SettingDB;
import com.welvobex.sslvpn.development.tool.UserData;
import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.app.SPLoginActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Application that owns the RDP session registry and the VPN SDK setup. It is also the single
 * WelneNia event listener and rebroadcasts each event inside the process.
 */
public class GlobalApp extends Application implements LibWelneNia.EventListener {

    public static final String TAG = "GlobalApp";

    /**
     * Captured once in onCreate from NetworkStateReceiver.isConnectedTo3G; nothing in this class
     * updates it afterwards.
     */
    public static boolean ConnectedTo3G = false;

    /**
     * The two databases and the gateways wrapping them are null until onCreate builds them, so the
     * static getters return null before then.
     */
    private static BookmarkDB bookmarkDB;
    private static HistoryDB historyDB;

    private static ManualBookmarkGateway manualBookmarkGateway;
    private static QuickConnectHistoryGateway quickConnectHistoryGateway;
    /**
     * Static and shared by every caller. It is a plain ArrayList; code in this class locks on it,
     * since it is also cleared from the DisconnectTask timer thread.
     */
    private static List<WsdpSession> mWsdpSessionList = new ArrayList<>();

    /**
     * Holds only the most recently scheduled timer. DisconnectAll and startDisconnectTimer
     * overwrite it, and cancelDisconnectTimer cancels that one and resets it to null.
     */
    private static Timer disconnectTimer = null;

    /**
     * Action of every local broadcast sent from sendRDPNotification and OnWebpCompress. Receivers
     * use EVENT_TYPE to tell the events apart.
     */
    public static final String ACTION_EVENT_WELNENIA = "com.welvobex.sslvpn.welnenia.event.welnenia";

    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String EVENT_PARAM = "EVENT_PARAM";
    public static final String EVENT_STATUS = "EVENT_STATUS";
    public static final String EVENT_ERROR = "EVENT_ERROR";
    /**
     * Extra holding an int[n][2] array with one {native instance, ServiceRDP id} pair per listed
     * wrapper.
     */
    public static final String EVENT_SESSINFO = "EVENT_SESSINFO";

    /**
     * Values sent under EVENT_TYPE. Both OnDisconnecting and OnDisconnected send
     * WELNENIA_EVENT_DISCONNECTED.
     */
    public static final int WELNENIA_EVENT_CONNECTION_SUCCESS = 1;
    public static final int WELNENIA_EVENT_CONNECTION_FAILURE = 2;
    public static final int WELNENIA_EVENT_DISCONNECTED = 3;
    public static final int WELNENIA_EVENT_COMPRESS = 4;

    // 运行时的用户信息数据
    private UserData mUserData = null;
    /**
     * Per-instance, not static. It is set together with mUserData by setRuntimeData and is null
     * until then.
     */
    private LoginInfo mTrustLoginInfo = null;

    /**
     * Written by initAppOemName during attachBaseContext. Until then it is empty, so every isOem
     * check that compares against it returns false.
     */
    public static String OEM_NAME = "";
    public static final String PACKAGE_QZ_MOBILE = "com.qzmobile.sslvpn";
    public static final String PACKAGENAME_CSSG = "cn.com.cssg.vpnclient";
    public static final String PACKAGENAME_DINGTALK = "com.dingtalk.vpnclient";

    public static final String PACKAGENAME_SINOPECGROUP = "com.sinopecgroup.vpnclient";

    public static final String PACKAGENAME_GOME = "com.gome.vpnclient";
    public static final String PACKAGENAME_ID_GOME = "com.gome.id";

    public static final String PACKAGENAME_JYGX = "com.bocommtrust.vpnclient";
    public static final String PACKAGENAME_ID_JYGX= "com.bocommtrust.id";

    public static final String PACKAGENAME_CAINI = "cn.caini.vpnclient";

    public static final String PACKAGENAME_BJCA = "com.bjca.vpnclient";

    public static final String PACKAGENAME_ID_CHD = "com.chd.id";

    public static final String PACKAGENAME_SM2 = "com.gm.sm2.vpnclient";

    public static final String PACKAGENAME_ID_JHSLD = "com.garvira.secid.jtyh";

    // 国密
    public static final String PACKAGENAME_GM = "com.gm.cntls.vpnclient";

    public static final String SharedPreferencesNAME = "com.welvobex.sslvpn.standard.secmobi";

    // MQTT服务是否已启用标志
    public static boolean mqtt_enable=false;

    // 用户登录信息
    public static LoginDatas login_data = new LoginDatas();

    /**
     * Returned by getZshAddress in place of any address that has no '@'.
     */
    public static String alias_ip = "";
    public static String PIN_CODE = "111111";
    public static boolean safeMode = false;

    public static int standard_port = 0;

    public static boolean fresco_mode = true;

    /**
     * The base context passed to attachBaseContext. getContext returns null before that call.
     */
    private static Context sContext;

    /**
     * Keyed by the native instance id from LibWelneNia.newInstance(). It is wrapped as a
     * synchronized map in the constructor.
     */
    private static Map<Integer, SessionState> sessionMap;

    public static boolean isRunning;

    public static boolean getZSSZSuccessFlag() {
        return zSSZSuccessFlag;
    }

    public static void setZSSZSuccessFlag(boolean zSSZSuccessFlag) {
        GlobalApp.zSSZSuccessFlag = zSSZSuccessFlag;
    }

    private static boolean zSSZSuccessFlag = false;

    /**
     * Stores both values on this Application instance, replacing what was there. Either may be
     * null.
     */
    public void setRuntimeData(UserData userdata, LoginInfo loginfo) {
        mUserData = userdata;
        mTrustLoginInfo = loginfo;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public LoginInfo getLoginInfo() {
        return mTrustLoginInfo;
    }

    /**
     * Ignores null and ignores a wrapper whose native instance id is already listed. For example,
     * adding a second wrapper for instance 5 leaves the list unchanged. Both ws and every listed
     * entry must have a non-null session, because getSession().getInstance() is read without a
     * check.
     */
    public void AddWsdpSession(WsdpSession ws) {
        if (ws == null)
            return;
        int id = ws.getSession().getInstance();
        synchronized (mWsdpSessionList) {
            for (int i = 0; i < mWsdpSessionList.size(); i++) {
                WsdpSession s = mWsdpSessionList.get(i);
                if (s.getSession().getInstance() == id)
                    return;
            }
            mWsdpSessionList.add(ws);
        }
    }

    /**
     * Removes the first entry equal to ws by List.remove(Object), so the match follows
     * WsdpSession.equals.
     */
    public void RemoveWsdpSession(WsdpSession ws) {
        if (ws == null)
            return;
        synchronized (mWsdpSessionList) {
            if(mWsdpSessionList!=null && !mWsdpSessionList.isEmpty())
                mWsdpSessionList.remove(ws);
        }
    }

    /**
     * Zero is treated as "no instance" and ignored, which matches the 0 that sendRDPNotification
     * writes for a wrapper without a session. Only the first wrapper with that id is removed.
     */
    public void RemoveWsdpSessionByInst(int id) {
        if (id == 0)
            return;
        // This emptiness check runs outside the lock. The loop below checks the size again under
        // the lock.
        if(mWsdpSessionList==null || mWsdpSessionList.isEmpty())
            return;
        synchronized (mWsdpSessionList) {
            for (int i = 0; i < mWsdpSessionList.size(); i++) {
                WsdpSession s = mWsdpSessionList.get(i);
                if (s.getSession().getInstance() == id) {
                    mWsdpSessionList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Matches with ServiceRDP.equals, skips wrappers that have no ServiceRDP, and returns the
     * first match or null.
     */
    public WsdpSession GetWsdpSession(ServiceRDP srdp) {
        if (srdp == null)
            return null;
        if(mWsdpSessionList==null)
            return null;

        synchronized (mWsdpSessionList) {
            for (WsdpSession s : mWsdpSessionList) {
                if(s.getServiceRdp() != null && s.getServiceRdp().equals(srdp)){
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the wrapper's own getId(), not on the native instance id that
     * RemoveWsdpSessionByInst uses.
     */
    public WsdpSession GetWsdpSession(int id) {
        if (mWsdpSessionList == null || mWsdpSessionList.isEmpty())
            return null;
        synchronized (mWsdpSessionList) {
            for (int i = 0; i < mWsdpSessionList.size(); i++) {
                WsdpSession s = mWsdpSessionList.get(i);
                if (s.getId() == id) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Returns the shared list itself, not a copy. A caller that iterates it must synchronize on
     * it, as the methods here do, because the timer thread may clear it.
     */
    public List<WsdpSession> getWsdpSessionList() {
        return mWsdpSessionList;
    }

    /**
     * Returns true for every argument, null included; no part of the session is examined.
     */
    public boolean isValidate(SessionState session){
        return true;
    }

    /**
     * 快捷键
     */
    private HotKeyView.HotKeyListener mHotKeyListener = null;
    public HotKeyView.HotKeyListener getHotKeyListener()
    {
        return mHotKeyListener;
    }
    public void setHotKeyListener(HotKeyView.HotKeyListener listener)
    {
        mHotKeyListener = listener;
    }

    public String main_user_pass="";

    public String stored_pin="";

    public SparseArray<String> errorCustom = new SparseArray<>();

    /**
     * Creates the synchronized session map and registers this object as the LibWelneNia event
     * listener. It runs before attachBaseContext, so no Context is available yet.
     */
    public GlobalApp() {
        sessionMap=Collections.synchronizedMap(new HashMap<Integer, SessionState>());

        LibWelneNia.setEventListener(this);
    }

    /**
     * Runs before onCreate. initVpnSdkContext is called before initAppOemName, so OEM_NAME is
     * still empty at that point; the device-id flag is set anyway because isOemStandard returns
     * true.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sContext = base;

        initVpnSdkContext(base);
        SPVPNClient.setDebugMode(false);
        AppPrefUtil.init(base);
        ClientDebugUtil.init(base);
        initAppOemName(base);
    }

    /**
     * Logging is set up first so that later steps can log. initSslSDK uses sContext, which
     * attachBaseContext has already set. The gateways are built right after the databases they
     * wrap, and initOEM runs after Fresco.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化日志模块
        log.init("vpn", "standard", getDevInfo(),
                getApplicationContext());

        // 关闭警告
        DeviceUtil.closeAndroidPWarningDialog();
        // 初始化SSL通道的HTTPS访问
        initSslSDK(sContext);
        // 初始化语言环境
        Language.initLocale(getApplicationContext());

        if (!isOemStandard()) {
            SPApplication.spInitApp(this);

            // 初始化用户认证
            SPLoginActivity.initSecurePortal(this);

            CrashHandler crashHandler = CrashHandler.getInstance();

            // 注册crashHandler
            crashHandler.setDefault(getApplicationContext());

        }

        // 发布版日志 打印
        PLog.i("plant release tree");
        // Installs LogReleaseTree as a Timber tree, so Timber calls elsewhere in the app get
        // output.
        Timber.plant(new LogReleaseTree());
        DownloadDB download_db=new DownloadDB(this);
        download_db.initialize();
        SettingDB setdb = new SettingDB(this);
        setdb.initHelp();
        // bookmarks
        bookmarkDB = new BookmarkDB(this);
        manualBookmarkGateway = new ManualBookmarkGateway(bookmarkDB);
        // history
        historyDB = new HistoryDB(this);
        quickConnectHistoryGateway = new QuickConnectHistoryGateway(historyDB);
        GlobalSettings.init(this);
        // A single reading taken at startup, kept in the public static flag.
        ConnectedTo3G = NetworkStateReceiver.isConnectedTo3G(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ScreenReceiver receiver = new ScreenReceiver();
        // Registered on the Application context for screen on and off events and never
        // unregistered here, so it receives them for the life of the process.
        this.registerReceiver(receiver, intentFilter);
        Fresco.initialize(this);

        // 初始化OEM
        initOEM();
        // A failure from ReflectionUtils.unseal is logged and startup carries on.
        try {
            ReflectionUtils.unseal();
        }catch (Exception e) {
            PLog.e("ReflectionUtils failed: " + e.toString());
        }
    }

    /**
     * An else-if chain in which the first true predicate decides. It sets the secure-ID SDK's OEM
     * package name, calls initHaitaiKey for the SM2 case, or sets nothing for CAEP or when no
     * predicate holds.
     */
    private void initOEM() {
        if (GlobalApp.isOemJYGX()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGENAME_ID_JYGX;
        } else if (GlobalApp.isOemGOME()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGENAME_ID_GOME;
        } else if (GlobalApp.isOemCHD()){
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGENAME_ID_CHD;
        } else if (GlobalApp.isOemSM2()){
            // 国密认证
            initHaitaiKey();
        } else if (GlobalApp.isOemJHSLD()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGENAME_ID_JHSLD;
        } else if (GlobalApp.isOemGOMEDQ()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGE_NAME_ID_GOMEDQ;
        } else if (GlobalApp.isOemCEIC()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGE_NAME_ID_CAEIC;
        } else if (GlobalApp.isOemTxbz()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGE_NAME_ID_TXBZ;
        } else if (GlobalApp.isOemMaipu()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGE_NAME_ID_MAIPU;
        } else if (GlobalApp.isOemCAEP()) {
            // CAEP不设置包名
        } else if (GlobalApp.isOemQDZC()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGE_NAME_ID_QDZC;
        } else if (GlobalApp.isOemBDGov()) {
            LibSecIDSDKLite.secid_oem_package_name = GlobalApp.PACKAGE_NAME_ID_BDGOV;
        }
    }

    public static ManualBookmarkGateway getManualBookmarkGateway() {
        return manualBookmarkGateway;
    }

    public static QuickConnectHistoryGateway getQuickConnectHistoryGateway() {
        return quickConnectHistoryGateway;
    }

    /**
     * The libraries load in the order shown, and the first UnsatisfiedLinkError skips any still
     * unloaded. LibWelneNia.isWorked becomes true only if all three load.
     */
    private static void load() {
        PLog.v("LibWelneNia", "Trying to load library " + "welnenia-android"
                + " from LD_PATH: "
                + System.getProperty("java.library.path"));

        try {
            System.loadLibrary("jpeg");
            System.loadLibrary("freeimage");
            System.loadLibrary("welnenia-android");
            LibWelneNia.isWorked = true;
        } catch (UnsatisfiedLinkError e) {
            LibWelneNia.isWorked = false;
            PLog.e("LibWelneNia", e.toString(), e);
        }
    }

    /**
     * Runs on the Timer's own thread. It iterates the copy from getSessions, so changes to
     * sessionMap during the loop do not disturb it. Sessions stay in sessionMap; only the wrapper
     * list is cleared, under its lock.
     */
    private static class DisconnectTask extends TimerTask {
        @Override
        public void run() {
            PLog.v("DisconnectTask", "Doing action");
            for (SessionState session : getSessions()) {
                LibWelneNia.disconnect(session.getInstance());
            }
            if(mWsdpSessionList !=null) {
                synchronized (mWsdpSessionList) {
                    mWsdpSessionList.clear();
                }
            }
        }
    }

    /**
     * Delay 0 means the task runs as soon as the new timer thread starts, asynchronously to the
     * caller. Any earlier timer is not cancelled; only the reference to it is replaced.
     */
    public static void DisconnectAll() {
        disconnectTimer = new Timer();
        disconnectTimer.schedule(new DisconnectTask(), 0);
    }

    /**
     * The setting is in minutes and becomes milliseconds here; for example, 5 gives 5 * 60 * 1000
     * = 300000 ms. Zero or a negative value schedules nothing. The product is int arithmetic, so
     * only values up to 35791 minutes fit.
     */
    public static void startDisconnectTimer() {
        final int disconnectTimeout = GlobalSettings.getDisconnectTimeout();

        if (disconnectTimeout > 0) {
            disconnectTimer = new Timer();
            disconnectTimer.schedule(new DisconnectTask(), disconnectTimeout
                    * 60 * 1000);
        }
    }

    /**
     * Cancelling discards any pending DisconnectTask and ends the timer thread. Setting the field
     * to null makes a second call do nothing.
     */
    public static void cancelDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer.purge();
            disconnectTimer = null;
        }
    }

    /**
     * The instance id from LibWelneNia.newInstance becomes the map key, and every later lookup,
     * callback and freeSession call uses it.
     */
    public static SessionState createSession(BookmarkBase bookmark) {
        SessionState session = new SessionState(LibWelneNia.newInstance(),
                bookmark);
        sessionMap.put(session.getInstance(), session);
        return session;
    }

    /**
     * Returns null for an id that was never created or has already been freed.
     */
    public static SessionState getSession(int instance) {
        SessionState session = sessionMap.get(instance);
        return session;
    }

    /**
     * Copies the values into a new list, so the caller can iterate without holding the map's lock
     * and without seeing later changes.
     */
    public static Collection<SessionState> getSessions() {
        List<SessionState> currentSessions = new ArrayList<>(sessionMap.values());
        return currentSessions;
    }

    /**
     * The native instance is freed only if the id is still in the map, so a second call with the
     * same id does nothing.
     */
    public static void freeSession(int instance) {
        if (sessionMap.containsKey(instance)) {
            sessionMap.remove(instance);
            LibWelneNia.freeInstance(instance);
        }
    }

    /**
     * The wrapper snapshot is taken under the list lock. A wrapper without a session or ServiceRDP
     * gets 0 in that slot. For example, one wrapper with instance 7 and RDP id 3 plus one with no
     * ServiceRDP gives {{7,3},{instance,0}}. LocalBroadcastManager delivers only to receivers in
     * this process.
     */
    private void sendRDPNotification(int type, int param) {
        // Facilitate broadcast to all components interested in notifications of
        // RDP events
        Intent intent = new Intent(GlobalApp.ACTION_EVENT_WELNENIA);
        intent.putExtra(EVENT_TYPE, type);
        intent.putExtra(EVENT_PARAM, param);

        if(mWsdpSessionList!=null) {
            synchronized (mWsdpSessionList) {
                int idv[][] = new int[mWsdpSessionList.size()][];
                int i = 0;
                for (WsdpSession s : mWsdpSessionList) {
                    idv[i] = new int[]{0, 0};
                    idv[i][0] = (s.getSession() != null) ? s.getSession().getInstance() : 0;
                    idv[i][1] = (s.getServiceRdp() != null) ? s.getServiceRdp().getId() : 0;
                    i++;
                }
                intent.putExtra(EVENT_SESSINFO, idv);
            }
        }
        Context cx = GlobalApp.this;
        LocalBroadcastManager broadcast_mgr = LocalBroadcastManager.getInstance(cx);
        broadcast_mgr.sendBroadcast(intent);
    }

    @Override
    public void OnConnectionSuccess(int instance) {
        PLog.v(TAG, "OnConnectionSuccess");
        sendRDPNotification(WELNENIA_EVENT_CONNECTION_SUCCESS, instance);
    }

    @Override
    public void OnConnectionFailure(int instance) {
        PLog.v(TAG, "OnConnectionFailure");
        sendRDPNotification(WELNENIA_EVENT_CONNECTION_FAILURE, instance);
    }

    /**
     * Broadcasts before removing the wrapper, so the disconnecting session is still present in
     * EVENT_SESSINFO. OnDisconnected repeats both steps, and the second removal finds nothing to
     * remove.
     */
    @Override
    public void OnDisconnecting(int instance) {
        PLog.v(TAG, "OnDisconnecting");
        sendRDPNotification(WELNENIA_EVENT_DISCONNECTED, instance);
        this.RemoveWsdpSessionByInst(instance);
    }

    @Override
    public void OnDisconnected(int instance) {
        PLog.v(TAG, "OnDisconnected");
        sendRDPNotification(WELNENIA_EVENT_DISCONNECTED, instance);
        this.RemoveWsdpSessionByInst(instance);
    }

    /**
     * Carries the raw and compressed values under the extras "raw" and "comp", with no param and
     * no session snapshot.
     */
    @Override
    public void OnWebpCompress(int raw, int comp) {

        Intent intent = new Intent(GlobalApp.ACTION_EVENT_WELNENIA);
        intent.setPackage(getPackageName());
        intent.putExtra(EVENT_TYPE, WELNENIA_EVENT_COMPRESS);
        intent.putExtra("raw",raw);
        intent.putExtra("comp",comp);
        Context cx = GlobalApp.this;
        LocalBroadcastManager broadcast_mgr = LocalBroadcastManager.getInstance(cx);
        broadcast_mgr.sendBroadcast(intent);
    }

    /**
     * Matches on the ServiceRDP id, not on equals as GetWsdpSession does, and true means a wrapper
     * for that resource is listed.
     */
    public boolean RdpIsRunning(int rdp_resid) {
        synchronized (mWsdpSessionList) {
            for (WsdpSession s : mWsdpSessionList) {
                if(s.getServiceRdp()!=null && s.getServiceRdp().getId()==rdp_resid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example, "somehost" returns alias_ip, while "user@somehost" is returned unchanged. str
     * must not be null.
     */
    public static String getZshAddress(String str) {
        // 操作帧只带IP时
        if (str.indexOf("@")==-1) {
            return alias_ip;
        }else {
            return str;
        }
    }

    /**
     * The header text passed to log.init. It combines Build fields of the device with fixed
     * strings for the application.
     */
    private String getDevInfo() {
        String str = new StringBuilder()
                .append("======================================\n")
                .append("DISPLAY " + Build.DISPLAY).append("\n")
                .append("PRODUCT " + Build.PRODUCT).append("\n")
                .append("MODEL " + Build.MODEL).append("\n")
                .append("DEVICE " + Build.DEVICE).append("\n")
                .append("MANUFACTURER " + Build.MANUFACTURER).append("\n")
                .append("ANDROID_VERSION " + Build.VERSION.SDK_INT)
                .append("\n")
                .append("APPLICATION_ID com.welvobex.sslvpn")
                .append("\n")
                .append("FLAVOR standard").append("\n")
                .append("VERSION_CODE 795")
                .append("\n")
                .append("VERSION_NAME v795")
                .append("\n")
                .append("BUILD_TIME 2501161110")
                .append("\n")
                .append("======================================\n\n")
                .toString();
        return str;
    }

    /**
     * Like the other OEM_NAME comparisons below, this is meaningful only after initAppOemName has
     * run.
     */
    public static boolean isOemBfgy() {
        return OEM_NAME.equals("bfgy");
    }

    public static boolean isOemQZMobile(){
        return false;
    }

    public static boolean isOemCssg() {
        return false;
    }

    public static boolean isOemDingDing() {
        return false;
    }

    public static boolean isOemTianji() {
        return OEM_NAME.equals("tianji");
    }

    public static boolean isOemXyzf() {
        return OEM_NAME.equals("xyzf");
    }

    public static boolean isOemZSSZ() {
        return false;
    }

    public static boolean isOemMO() {
        return false;
    }

    public static boolean isOemGSLC(){
        return false;
    }

    public static boolean isOemGxgf() {
        return OEM_NAME.equals("gxgf");
    }

    /**
     * Delegates to isOemSM2, so the two checks always agree.
     */
    public static boolean isOemGM() {
        return isOemSM2();
    }

    public static Context getContext(){
        return sContext;
    }

    public static boolean isOemGOME(){
        return false;
    }

    public static boolean isOemJYGX(){
        return false;
    }

    public static boolean isOemCaini() {
        return false;
    }

    public static boolean isOemJtyh() {
        return OEM_NAME.equals("jtyh");
    }

    public static boolean isOemZsh() {
        return OEM_NAME.equals("zsh_otp");
    }

    public static boolean isOemStandard() {
        return true;
    }

    public static boolean isOemHNU() { return false;}

    public static boolean isOemZjga() { return OEM_NAME.equals("zjga");}

    public static boolean isOemCHD() { return false;}

    public static boolean isOemBJCA() { return false;}

    public static boolean isOemSM2() {
        return false;
    }

    public static boolean isOemJHSLD() { return false;}

    public static boolean isOemFJM() { return false;}

    public static boolean isOemBoe() { return false;}

    public static boolean isOemGOMEDQ() { return false;}

    public static boolean isOemCEIC() { return false;}

    public static boolean isOemTxbz() { return false;}

    public static boolean isOemMaipu() { return false;}

    public static boolean isOemCAEP() { return false;}

    public static boolean isOemCESS() { return false;}

    public static boolean isOemQDZC() { return false;}

    public static boolean isOemBDGov() { return false;}

    /**
     * Because isOemStandard returns true, this returns true whatever OEM_NAME holds.
     */
    public static boolean isUseUIdHwAddressDevId(){
        return isOemJtyh() || isOemCEIC() || isOemBoe() || isOemFJM() || isOemCESS() || isOemStandard();
    }

    /**
     * Returns the same value as isUseUIdHwAddressDevId; initVpnSdkContext reads it.
     */
    public static boolean isDevIDUseAndroidIdEnabled() {
        boolean ret = false;
        if (isUseUIdHwAddressDevId()) {
            ret = true;
        }

        return ret;
    }

    /**
     * Returns false only when OEM_NAME is "jtyh".
     */
    public static boolean isShowUploadLog() {
        return !GlobalApp.isOemJtyh();
    }

    public static boolean isShowDiagnosis() {
        return isOemJtyh() || isOemZsh();
    }

    /**
     * 海泰密钥
     */
    private void initHaitaiKey() {
        try {
            Class cls = Class.forName("com.haitaichina.htclib.HTCLibJni");
            Method method = cls.getMethod("SetPackage", Context.class);
            method.invoke(null, this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls Stetho.initializeWithDefaults by reflection, so the library does not have to be
     * present at compile time. Each failure only prints a stack trace.
     */
    private void initStetho() {
        try {
            Class stetho = Class.forName("com.facebook.stetho.Stetho");
            Method method = stetho.getMethod("initializeWithDefaults", Context.class);
            method.invoke(null, this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty oem_name resource becomes "standard". OEM_NAME keeps that value, but when the
     * installed package equals PACKAGE_NAME_JTYH_LEGEN the SDK is given "jtyh" instead. If
     * VpnTools.getPkgInfo returns null, the package is treated as empty and the else branch runs.
     */
    public static void initAppOemName(Context context) {
        String oem_name = context.getString(R.string.oem_name);
        log.i(TAG, "initAppOemName: oem_name=" + oem_name + ", BuildConfig.FLAVOR=standard");
        if (isOemStandard() && !TextUtils.isEmpty(oem_name)) {
            oem_name = oem_name;
        } else {
            oem_name = "standard";
        }
        PackageInfo packageInfo = VpnTools.getPkgInfo(context);
        OEM_NAME = oem_name;
        String pkg = "";

        if (null != packageInfo) {
            pkg = packageInfo.packageName;
        }
        log.i(TAG, "initAppOemName: OEM_NAME=" + OEM_NAME + ", package=" + pkg);
        if (GlobalApp.PACKAGE_NAME_JTYH_LEGEN.equals(pkg)) {
            log.w(TAG, "initAppOemName: oem name is jtyh shiluode to sdk");
            SPApplication.setOEMName("jtyh");
        } else {
            SPApplication.setOEMName(SPStringUtil.opt(OEM_NAME));
        }
    }

    /**
     * Sets the SDK flag only when enabled; this method never sets it to false.
     */
    public static void initVpnSdkContext(Context context) {
        if (GlobalApp.isDevIDUseAndroidIdEnabled()) {
            // 设备ID使用android_id
            SPDeviceUtil.setDevIDUseAndroidIdEnabled(true);
        }
    }

    public static void initSslSDK(Context context) {
        SPHttpClient.initSslSDK(context);
    }

    /**
     * Package names that initOEM and initAppOemName use, held as constants.
     */
    public static final String PACKAGE_NAME_JTYH_LEGEN = "com.welvobex.sslvpn.jtyh";
    private final static String PACKAGE_NAME_ID_GOMEDQ = "com.gomedq.id";
    private final static String PACKAGE_NAME_ID_CAEIC = "com.ceic.id";
    private final static String PACKAGE_NAME_ID_TXBZ = "com.txbz.id";
    private final static String PACKAGE_NAME_ID_MAIPU = "com.maipu.id";
    private final static String PACKAGE_NAME_ID_QDZC = "com.qdzc.id";
    private final static String PACKAGE_NAME_ID_BDGOV = "com.bdgov.secid";

    /**
     * Returns null if the package manager cannot find this app's package name. Flags 0 requests no
     * optional fields.
     */
    public PackageInfo getAppInfo(){
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }
}
