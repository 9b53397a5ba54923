/*
 * Runs a VPN tunnel as an Android service, with the connection driven by one worker thread.
 * onStartCommand takes the pending connect data from SPNCServiceManagement and calls startNC on a
 * new thread. startNC stops any earlier session, copies the settings and starts run(). run() walks
 * a bit mask: first a handshake over a local relay socket (SSL bit), then a tun interface built
 * with VpnService.Builder (TUN bit), then a loop that pumps packets both ways as 8-byte-prefixed
 * frames. Static atomics hold state and error values that other classes read, and publishState
 * broadcasts each state change. Stop paths close the socket and tun, clear and interrupt the
 * worker thread, and stop the service.
 */
package com.garvira.sportal.sdk.vpn;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.system.OsConstants;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.process.SPProcessUtils;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.dispatch.VpnClientDispatcher;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPNetItemInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.sdk.app.SPAlertUiController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Is both the VpnService and the Runnable for the worker thread. Instance fields are written by
 * that thread during handshake, tun build and pumping, and statics are shared across instances and
 * callers.
 */
public class SPNCService extends VpnService implements Runnable {
	private static final String TAG = "SPNCService";

	public static final String START_SERVICE = "startnc";
	public static final String NC_DATA = "ncdata";
	/**
	 * Shared snapshot of the live tunnel. openTun fills it, the pump adds to its byte counters,
	 * and closeTun and stopNC clear it.
	 */
	public static SPTunStatus tunnelStatus = new SPTunStatus();
	/**
	 * Passed to the native side in SPLibBridge.setNCConfig. One OEM branch in openTun sets it to
	 * true, and nothing in this class sets it back.
	 */
	public static boolean DNS_GATEWAY = false;

	/**
	 * STATE_RUN is 3, which is STATE_SSL | STATE_TUN, so "running" means both bits are set.
	 * Clearing either bit sends run() back into the reconnect branch.
	 */
	private static final int STATE_SSL = 1;
	private static final int STATE_TUN = 2;
	private static final int STATE_RUN = 3;
	/* 单独调试模式 */
	private static boolean sDebugMode = false;
	/* 输出nc读写数据请打开该日志选项 */
	private static boolean sNCDataLogEnabled = false;

	/**
	 * Tagged logger used by most methods. The receiver and register code log through Log instead.
	 */
	private static SPLog mLog = SPLog.getLogp("[NC]");

	/* 当前的连接状态 */
	private static AtomicInteger mTunState = new AtomicInteger(0);
	/* 连接错误码 */
	private static AtomicInteger mErrorCode = new AtomicInteger(0);
	/* 连接错误消息 */
	private static AtomicReference<String> mErrorMsg = new AtomicReference<String>("");
	/* 连接错误详细消息 */
	private static AtomicReference<String> mDetail = new AtomicReference<String>("");
	/* 线程实例 */
	private static AtomicReference<Thread> mThread = new AtomicReference<Thread>(null);
	/* Toast消息文本 */
	private static AtomicReference<String> mToastText = new AtomicReference<String>("");
	/* 指示服务是否在运行中 */
	private static AtomicBoolean mRunning = new AtomicBoolean(false);

	/**
	 * Read in onCreate and onDestroy, so it must be set before the service is created to have any
	 * effect.
	 */
	public static Boolean enableForegroundService = false;
	/**
	 * Stays true in this class, so each new handshake round first closes any existing tun.
	 */
	private static Boolean isDownNcTunnel = true;
	/**
	 * When notificationId is non-zero and notification is non-null, startForegroundService uses
	 * them instead of building its own notification.
	 */
	public static int notificationId = 0;
	public static Notification notification = null;

	/**
	 * Created lazily in registerMyReceivers and reused on later registrations.
	 */
	private BroadcastReceiver mConnectivityReceiver;
	Context mContext;
	/** 指示服务是否在运行中 */
	public static boolean isRunning() {
		return mRunning.get();
	}

	public static void setRunning(boolean running) {
		mLog.i(TAG, "setRunning: %b", running);
		mRunning.set(running);
	}

	public static int getTunState() {
		return mTunState.get();
	}

	public static int getErrorCode() {
		return mErrorCode.get();
	}

	public static void setErrorCode(int errcode) {
		mErrorCode.set(errcode);
	}

	public static String getErrorMsg() {
		return mErrorMsg.get();
	}

	public static void setErrorMsg(String errmsg) {
		mErrorMsg.set(errmsg);
	}

	public static String getDetail() {
		return mDetail.get();
	}

	public static void setDetail(String detail) {
		mDetail.set(detail);
	}

	/**
	 * Writes the three atomics one after another. Readers such as publishState fetch them
	 * separately.
	 */
	public static void setErrorMsgDetail(int errcode, String errmsg, String detail){
		setErrorCode(errcode);
		setErrorMsg(errmsg);
		setDetail(detail);
	}

	/**
	 * Looks up the message text for errcode through GatewayErrorText, so callers only supply the
	 * code and detail.
	 */
	public static void setErrorDetail(int errcode, String detail){
		setErrorMsgDetail(errcode, GatewayErrorText.getErrMsg(errcode), detail);
	}

	/**
	 * The two-argument form leaves the current detail unchanged.
	 */
	public static void setError(int errcode, String errmsg){
		setErrorCode(errcode);
		setErrorMsg(errmsg);
	}

	public static void setError(int errcode, String errmsg, String detail){
		setErrorMsgDetail(errcode, errmsg, detail);
	}

	/* GW配置信息 */
	private List<SPServiceInfo> mSvcList = new ArrayList<SPServiceInfo>();

	/**
	 * Copied from autoLogin. It decides whether handshakeNG tries SPVPNClient.sessionRenew on a
	 * 0x0404 response.
	 */
	private boolean mLoginRenew = false;
	private boolean mToastMsg = true;
	/**
	 * Zero or less disables the retry cap, and run() then keeps retrying until stopped some other
	 * way.
	 */
	private int mMaxErrorTimes = 0;  // 默认为0

	/**
	 * Replaced after a successful session renew, but only when the returned ticket is 64
	 * characters long.
	 */
	private byte[] mTicket;
	private String mUsername;
	private String mVpnHost;
	private String mVpnIP;
	private int mVpnPort;

	private boolean mInetBlocking = false;
	private List<String> mAllowedPkgNames = new ArrayList<String>();
	private List<String> mBypassPkgNames = new ArrayList<String>();
	private List<String> mBypassIPs = new ArrayList<String>();

	/**
	 * Default tun MTU. openTun may raise it to 1280 on some 4.4 builds, and the raised value
	 * persists for later rebuilds.
	 */
	private int mMTU = 1400;
	private boolean mTunFixMSS = false;
	/**
	 * Every startId received by onStartCommand. doStopLastRunningService stops the ids other than
	 * mCurrentStartId and empties the list.
	 */
	private ArrayList<Integer> mRunningServiceStartIds = new ArrayList<Integer>();
	private int mCurrentStartId = 0;

	/** 服务器下发的IF配置信息  */
	private SPNCIFConfigInfo mIFConfig;

	/** 本机网络连接 */
	private ParcelFileDescriptor mTunFD;
	/**
	 * Connection to the local relay port. It is blocking during handshakeNG and switched to
	 * non-blocking by ifConfig for the pump.
	 */
	private SocketChannel mSSLConn;
	private FileInputStream mTunIns;
	private FileOutputStream mTunOuts;
	/**
	 * Receive buffer of 64 KiB. mSSLLen counts the bytes at its front that belong to frames not
	 * yet written to the tun.
	 */
	private byte[] mSSLData;
	/**
	 * Tun read buffer. Its first 8 bytes are kept free so the frame header can be written in place
	 * before the packet.
	 */
	private byte[] mTunData;
	private int mSSLLen;
	/**
	 * Bit mask of STATE_SSL and STATE_TUN. Only the worker thread and stopNC change it.
	 */
	private int mState;
	/**
	 * Built once and reused across tun rebuilds as the configure intent of the system VPN settings
	 * entry.
	 */
	private PendingIntent mPendingIntent;

	private Toast mToast;
	private SPNCDataInfo mNCData = null;
	private boolean hasReceiverRegistered = false;

	/**
	 * Private and only initialised to false here, so it gates whether connectivity broadcasts act
	 * on the tunnel.
	 */
	private boolean mNetChangedHandleNCEnabled = false;
	private boolean mStopNcHandshakeForNetworkErrorEnabled = false;


	/* Handler */
	private Handler mH = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
	};

	/**
	 * Clears both bits, so the next run() round starts again from a full handshake.
	 */
	private void resetState() {
		mLog.i("resetState: Before mState=%d", mState);
		mState = 0;
	}

	/**
	 * Goes foreground before registering the connectivity receiver. Both are undone in onDestroy.
	 */
	@Override
	public void onCreate() {
		mLog.d(TAG + ".onCreate");
		super.onCreate();

		mContext = getApplicationContext();
		startForegroundService();
		registerMyReceivers();
	}

	/**
	 * 服务启动入口
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLog.d(TAG + ".onStartCommand flags=%d, startId=%d , current time = %s", flags, startId, getCurDeviceDate());
		mCurrentStartId = startId;
		mRunningServiceStartIds.add(startId);
		boolean running = mRunning.get();
		String intentUri = (intent!=null) ? intent.toUri(0) : "null";
		String additionalLog = getAdditionalLogInfo();
		mLog.d(TAG + ".onStartCommand: intent=%s, running=%b for %s",
				intentUri,
				running,
				additionalLog
		);

		if (intent != null && !mRunning.get()) {
			try {
				SPNCDataInfo ncdata = SPNCServiceManagement.mNCData;
				// Kept on the instance so handleNCForNetChanged can restart the tunnel with the
				// same data after connectivity returns.
				mNCData = ncdata;
				if (START_SERVICE.equals(intent.getAction()) && ncdata != null) {
					new Thread() {
						public void run() {
							startNC(ncdata);
						}
					}.start();
				} else {
					// A wrong action or missing data starts nothing and reports ERROR with the
					// failing action and data in the detail.
					String debugMsg = ncdata != null ? ncdata.toString() : "null";
					debugMsg = "Invalid action=" + intent.getAction() + ", ncdata=" + debugMsg;
					mLog.w(TAG + ".onStartCommand: %s", debugMsg);
					setErrorDetail(251789317, debugMsg);
					publishState(3);
				}
			} catch (Exception e) {
				mLog.e(TAG + ".onStartCommand intent failed ", e);
				setErrorDetail(251789316, e.toString());
				publishState(3);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		mLog.v(TAG + ".onDestory");
		mLog.i(TAG + ".onDestroy: %s", getAdditionalLogInfo());

		/* 注销所有的BroadcastReceiver */
		unregisterMyReceivers();

		super.onDestroy();
		stopForegroundService();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent){
		mLog.d(TAG + ".onTaskRemoved() has been invoked !!!!!", new Exception());
		mLog.w(TAG + ".onTaskRemoved: %s", getAdditionalLogInfo());
		stopNC();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onRevoke() {
		mLog.d(TAG + ".onRevoke() has been invoked !!!!!", new Exception());
		mLog.w(TAG + ".onRevoke: %s", getAdditionalLogInfo());
		setErrorDetail(251789315, "SPNCService.onRevoke: called by VpnService, maybe VPN tunnel connection has been canceled by user in system VPN config");
		stopNC();
		super.onRevoke();
	}

	/**
	 * 更新当前状态，不主动推送消息
	 * @param state
	 */
	private void updateCurrentState(int state) {
		mLog.i(TAG + ".updateCurrentState %d (0:STOPPED, 1:CONNECTING, 2:CONNECTED, 3:ERROR)", state);
		mTunState.set(state);
		tunnelStatus.status = state;
	}

	/**
	 * Synchronized and deduplicated: an unchanged state returns at once, so the CONNECTING
	 * published on every retry round is broadcast only once. The bundle always carries the current
	 * error fields. For CONNECTED it adds the tun address, which relies on mIFConfig already being
	 * set by ifConfig.
	 */
	private synchronized void publishState(int state) {
		if (mTunState.get() == state) {
			return;
		}
		mTunState.set(state);

		mLog.d(TAG + ".publishState %d (0:STOPED, 1:CONNECTING, 2:CONNECTED, 3:ERROR) , current time = %s",
				mTunState.get(), getCurDeviceDate());

		logErrorState("publishState: state=" + state);

		tunnelStatus.status = state;

		Bundle bundle = new Bundle();
		bundle.putInt("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", mTunState.get());
		bundle.putInt("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE", mErrorCode.get());
		bundle.putString("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRMSG", getErrorMsg());
		bundle.putString("com.garvira.sportal.sdk.vpn.MSG_EXTRA_DETAIL", getDetail());
		if (mTunState.get() == 2) {
			bundle.putString("com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP", mIFConfig.ipAddress());
			SPVPNTool.setLogFlush();
		} else if (mTunState.get() == 0 || mTunState.get() == 3) {
			SPVPNTool.setLogFlush();
		}

		/* 通过LocalBroadcast发送连接状态变化的消息 */
		SPIntentUtil.sendLocalBroadcast(this, "com.garvira.sportal.sdk.vpn.MSG_ACTION", bundle);

		/* 发送连接状态变化通知 */
		notifyTunnelStateChanged(state);
	}

	/**
	 * Static so callers outside the service can push the current static error fields. The
	 * dispatcher is called only when it is not in receiver-callback mode, and the alert controller
	 * is always called.
	 */
	public static void notifyTunnelStateChanged(int state) {
		int errcode = getErrorCode();
		String errmsg = getErrorMsg();
		String detail = getDetail();
		mLog.d("SPNCService.notifyTunnelStateChanged: state=" + state + ", errcode=" + errcode + ", errmsg=" + errmsg);
		if(!VpnClientDispatcher.isVpnReceiverCallbackMode()){
			VpnClientDispatcher.notifyVpnTunnelChanged(state, errcode, errmsg, detail);
		}
		SPAlertUiController.dispatchVpnTunnelState(state, errcode, errmsg, detail);
	}

	/**
	 * Read only by the log lines in checkDstTcp.
	 */
	private boolean close = false;

	/**
	 * Opens a TCP connection to a fixed address and port, logs whether it connected, and closes
	 * it. Lookup and I/O failures are only logged.
	 */
	private void checkDstTcp() {

		mLog.d(TAG + ".checkDstTcp：" + close);

		try {
			InetAddress byName = InetAddress.getByName("172.22.30.239");
			Socket socket = new Socket(byName, 5010);
			mLog.d(TAG + ".socket.isConnected();：" + socket.isConnected());
			socket.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			mLog.d(TAG + ".checkDstTcp UnknownHostException ：" + e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			mLog.d(TAG + ".checkDstTcp IOException ：" + e.toString());
		}

		mLog.d(TAG + ".checkDstTcp end ：" + close);

	}

	/**
	 * Wraps the socket stream in an auto-flushing PrintWriter on each call and sends one line. It
	 * leaves the socket open and returns false on any exception.
	 */
	public Boolean Send(Socket socket, String s) {
		try {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println(s);
			return true;
		} catch (Exception e) {
			mLog.d(TAG + ".Send Exception：" + e.toString());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies the connect data into fields. Each list is cleared before refilling so entries from
	 * an earlier session do not remain, and so the lists in data must be non-null.
	 */
	private void parseUserData(SPNCDataInfo data) {
		mLoginRenew = data.autoLogin;
		mToastMsg = data.toastMsg;
		mTicket = data.ticket;
		mUsername = data.username;
		mVpnHost = data.vpn_host;
		mVpnIP = SPIPUtil.nameToIP(data.vpn_host);
		mVpnPort = data.vpn_port;

		mSvcList.clear();
		mSvcList.addAll(data.svcList);

		mAllowedPkgNames.clear();
		mAllowedPkgNames.addAll(data.allowedPkgNames);

		mBypassPkgNames.clear();
		mBypassPkgNames.addAll(data.bypassPkgNames);

		mBypassIPs.clear();
		mBypassIPs.addAll(data.bypassIPs);
		mMaxErrorTimes = data.errorTimes;
		mStopNcHandshakeForNetworkErrorEnabled = data.stopNcHandshakeForNetworkErrorEnabled;
		mLog.i("parseUserData: mMaxErrorTimes=%d", mMaxErrorTimes);
		mLog.i("parseUserData: mStopNcHandshakeForNetworkErrorEnabled=%b", mStopNcHandshakeForNetworkErrorEnabled);
	}

	public boolean isStopNcHandshakeForNetworkErrorEnabled() {
		return mStopNcHandshakeForNetworkErrorEnabled;
	}

	/**
	 * Default start used by onStartCommand, which always stops the current session first.
	 */
	private synchronized void startNC(SPNCDataInfo ncdata) {
		startNC(ncdata, true);
	}

	/**
	 * With needStopCurrentNcIfRunning true, stopNC(false, false, false) tears down the old
	 * session, stops only older start ids and sets STOPPED without a broadcast. That leaves
	 * mThread null, so a new worker is always created. With false, as after a network change, an
	 * existing worker keeps running and simply sees the refreshed fields.
	 */
	private synchronized void startNC(SPNCDataInfo ncdata, boolean needStopCurrentNcIfRunning) {
		mLog.v("SPNCService.startNC ");

		if(needStopCurrentNcIfRunning){
			mLog.i("SPNCService.startNC: Try to stop current NC and the start Thread");
			stopNC(false, false, false);
		}

		// Must be set before the thread starts, because run() exits at once when the flag is
		// false.
		mRunning.set(true);
		parseUserData(ncdata);
		if (mThread.get() == null) {
			mThread.set(new Thread(this));
			mThread.get().start();
			Thread t = mThread.get();
			String threadText = (t != null) ? t.toString() : "<null>";
			mLog.i("SPNCService.startNC: Starting new Thread: %s", threadText);
		} else {
			Thread t = mThread.get();
			String threadText = (t != null) ? t.toString() : "<null>";
			mLog.w("SPNCService.startNC: Had been started ever Thread: %s", threadText);
		}
	}

	/**
	 * stopNC() → stopNC(false) → stopNC(true, false) → stopNC(true, true, false).
	 */
	private void stopNC() {
		stopNC(false);
	}

	private void stopNC(boolean error) {
		stopNC(true, error);
	}

	private void stopNC(boolean stopSelf, boolean error) {
		stopNC(stopSelf, true, error);
	}

	/**
	 * 停止NC服务
	 * @param forceStopAllService true -> 强制停止所有服务； false -> 停止最后启动的那些服务；
	 */
	private void stopNC(boolean forceStopAllService, boolean publish, boolean error) {
		mLog.i("SPNCService.stopNC: forceStopAllService=%b", forceStopAllService);
		stopKeepAlive();
		if (mRunning.get()) {
			mLog.w("SPNCService.stopNC: close Remote and Tun");
			mRunning.set(false);

			mState = 0;
			closeRemote();
			closeTun();
		}
		if (mThread != null && mThread.get() != null) {
			// getAndSet(null) ends the old loop even if a later startNC sets mRunning true again,
			// because run() requires mThread to be the current thread.
			Thread t = mThread.getAndSet(null);
			t.interrupt();
		}

		if (forceStopAllService) {
			mLog.w("SPNCService.stopNC: Call stopSelf to stop all services.");
			stopSelf();
		} else {
			mLog.d("SPNCService.stopNC: stop last services.");
			// Used when a new session is about to start in this same service instance, so only
			// superseded start requests are stopped.
			stopLastRunningService();
		}

		if (publish) {
			mLog.i("SPNCService.stopNC: need to publish NC state");
			if (error) {
				mLog.w("SPNCService.stopNC: publish STATE_ERROR");
				publishState(3);
			} else {
				publishState(0);
			}
		} else {
			/* 更新连接状态 */
			mLog.d("SPNCService.stopNC: update NC current state STOPED");
			updateCurrentState(0);
		}
		tunnelStatus.clear();
	}

	/**
	 * Only lowers the flag. The worker leaves its loop at the next check, and its exit path does
	 * the cleanup.
	 */
	private void stopRunning() {
		mLog.w("SPNCService.stopRunning: Will exit while to stop NC");
		mRunning.set(false);
	}

	private void sleepEx(long millis) {
		mLog.i("SPNCService.sleepEx: millis=" + millis);
		SPSystemUtil.sleepEx(500l);
	}

	/**
	 * stopNC runs on the main thread after millis, through mH.
	 */
	private void stopNCDelayed(long millis) {
		mH.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopNC();
			}
		}, millis);
	}

	/**
	 * Drops toasts when disabled, empty, under one OEM flag, or identical to the last text, so
	 * repeated retry messages show once. run() resets the last text at each session start. Display
	 * is posted to the main thread.
	 */
	private void toastMsg(final String text) {
		if (!mToastMsg || TextUtils.isEmpty(text)) {
			return;
		}
		if(SPOEM.isOEM_lx_taizhou()){
			return;
		}

		if (text.equals(mToastText.get())) {
			return;
		}
		mToastText.set(text);

		SPIntentUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				showToast(text);
			}
		}, 0);
	}

	@Override
	public void run() {
		mState = 0;
		setError(0, "", "");
		// The buffers are allocated per session, so no data left from an earlier session is
		// carried over.
		mSSLData = new byte[64 * 1024];
		mTunData = new byte[16384];
		mToastText.set("");

		boolean isLocaleEnglish = SPApplication.isLocale_En();
		publishState(0);

		long tryConnect = 0;
		boolean running = mRunning.get();
		String additionalLog = getAdditionalLogInfo();
		mLog.i("SPNCService.run: While looper running is %b for %s", running, additionalLog);
		// Two exit conditions: the running flag, and this thread still being the registered
		// worker, which stopNC and a new startNC change.
		for (int errorTimes = 0; mRunning.get() && mThread.get() == Thread.currentThread(); ) {
			if ((mState & STATE_RUN) == STATE_RUN) {
				/* 远端无数据时才读取本地TUN数据 */
				if (0 == readRemoteGateway() && 0 == readLocalTun()) {
					SPSystemUtil.sleepEx(1L, 0);
				}
				continue;
			}

			if (!mRunning.get()) {
				break;
			}

			publishState(1);

			// 0xFF stays as the mask only when neither step ran, which happens only in the RUN
			// state. Then mState & mask is non-zero and no retry delay is recorded.
			int mask = 0xFF;
			// Enforces a 3-second gap after a failed step. For example, a handshake that fails at
			// t=1000 ms sets tryConnect to 1000, and the next round at t=1005 sees 5 < 3000 and
			// sleeps.
			if (System.currentTimeMillis() - tryConnect < 3000) {
				SPSystemUtil.sleepEx(3000L);
			}

			if (!mRunning.get()) {
				continue;
			}

			mLog.v("SecVpnService.state = 0x%04X", mState);
			if ((mState & STATE_SSL) == 0) {
				mask = STATE_SSL;
				if(isDownNcTunnel){
					closeTun();
				}
				if (!isLocaleEnglish) {
					toastMsg("正在连接VPN服务器");
				} else {
					toastMsg("connecting vpn server...");
				}

				/* 与VPN服务器握手认证 */
				handshakeNG();

			} else if ((mState & STATE_TUN) == 0) {
				mask = STATE_TUN;
				openTun();
			}

			// Reached in the same round that openTun set the last bit, so CONNECTED is published
			// once per successful build.
			if ((mState & STATE_RUN) == STATE_RUN) {
				setError(0, "Success", "Succeed to build TUN");
				publishState(2);
				startKeepAlive();
				if (!isLocaleEnglish) {
					toastMsg("连接VPN服务器成功");
				} else {
					toastMsg("vpn connect success");
				}
			}

			// Records the failure time only when the attempted step did not set its bit, and a
			// success sets 0 so the next round does not wait.
			tryConnect = 0 == (mState & mask) ? System.currentTimeMillis() : 0;
			// Any round that ends short of RUN counts, so a successful handshake followed by a
			// failed tun build still adds one.
			if ((mState & STATE_RUN) == STATE_RUN) {
				errorTimes = 0;			// 重置
			} else {
				errorTimes++;
			}

			mLog.d("errorTimes=%d, mMaxErrorTimes=%d", errorTimes, mMaxErrorTimes);

			SPVPNTool.setLogFlush();

			// The cap is checked only while an error code is set. Success paths set the code to 0,
			// which keeps the count from ending a session that is still progressing.
			if (0 != mErrorCode.get()) {

				logErrorState("run: Failed to attempt times=" + errorTimes);

				if (mMaxErrorTimes > 0) {
					// With mMaxErrorTimes = 3, the third consecutive counted round with an error
					// ends the session. It fills in missing error fields, publishes ERROR and
					// clears the flag so the loop exits.
					if (errorTimes >= mMaxErrorTimes) {
						if (!isLocaleEnglish) {
							toastMsg("连接VPN失败：错误超过重试次数");
						} else {
							toastMsg("vpn connect failed: more than max retry");
						}
						mLog.d("reconnect nc failed, more than max retry " + mMaxErrorTimes);

						handleRetryTimesExceeded(errorTimes);

						publishState(3);
						mRunning.set(false);
						SPSystemUtil.sleepEx(500L);
						SPVPNTool.setLogFlush();

					}
				}
			} else {
				mLog.i("run: Going on connect, current errorTimes=%d, mState=%d", errorTimes, mState);
			}
		}
		mLog.w("SPNCService.run: While looper is exited, will close remote tun and stop NC for %s", getAdditionalLogInfo());

		// The loop exits once mRunning is false or this thread is no longer the registered one. A
		// thread replaced by a new start leaves cleanup to the new session; otherwise stopNC()
		// stops the whole service and publishes STOPPED, unless ERROR was already published.
		synchronized (this) {
			// This block locks the same monitor as the synchronized startNC, so a new worker
			// cannot be registered between this check and stopNC.
			if (mThread.get() != null && mThread.get() != Thread.currentThread()) {
				mLog.w("SPNCService.run: Thread has been replaced, skip stop NC");
				return;
			}
			closeRemote();
			closeTun();
			stopNC();
		}
		toastNcExit(isLocaleEnglish);
		mLog.i("run: nc service exit");
		SPVPNTool.setLogFlush();
	}

	/**
	 * Appends the error message to the exit text only when an error code is set.
	 */
	private void toastNcExit(boolean isLocaleEnglish) {
		String nctoast = "";
		if (!isLocaleEnglish) {
			nctoast = "nc连接退出";
		} else {
			nctoast = "nc connect exit";
		}

		if (0 != mErrorCode.get()) {
			String errorMsg = getErrorMsg();
			mLog.i("toastNcExit: formatErrorMsg=" + errorMsg);
			toastMsg(nctoast + errorMsg);
		} else {
			toastMsg(nctoast);
		}
	}

	/**
	 * JSON messages are returned as they are. Any other message is run through
	 * GatewayErrorText.formatErrMsg with the current code.
	 */
	public static String getFormatErrorMsg() {
		String formatErrorMsg = getErrorMsg();
		int errCode = getErrorCode();
		if(!SPStringUtil.isJsonStr(formatErrorMsg)){
			formatErrorMsg = GatewayErrorText.formatErrMsg(errCode, formatErrorMsg);
		}
		return formatErrorMsg;
	}

	/**
	 * Completes the error state before ERROR is published: a zero code becomes 251789315, an empty
	 * message is looked up for the code, and an empty detail becomes a summary. For errorTimes 3
	 * and a cap of 3, the summary is "reconnect nc failed for errorTimes=3, mMaxErrorTimes=3".
	 */
	private void handleRetryTimesExceeded(int errorTimes){
		mLog.w("handleRetryTimesExceeded: errorTimes=" + errorTimes);
		int errcode = getErrorCode();
		String errmsg = getErrorMsg();
		String detail = getDetail();
		mLog.w("handleRetryTimesExceeded: Current error=%d, %s, %s", errcode, errmsg, detail);

		if(errcode == 0){
			errcode = 251789315;
		}
		if(TextUtils.isEmpty(errmsg)){
			errmsg = GatewayErrorText.getErrMsg(errcode);
			mLog.w("handleRetryTimesExceeded: Got Gateway Error Text errorMsg=" + errmsg);
		}

		String forError = "reconnect nc failed for errorTimes=" + errorTimes + ", mMaxErrorTimes=" + mMaxErrorTimes;
		mLog.w("handleRetryTimesExceeded: " + forError);
		String useDetail = TextUtils.isEmpty(detail) ? forError : detail;
		setErrorMsgDetail(errcode, errmsg, useDetail);
	}

	/**
	 * The caller's text becomes part of the format string, with four placeholders appended for
	 * code, message, detail and tun state.
	 */
	private void logErrorState(String log, boolean isW) {
		int errcode = mErrorCode.get();
		String errmsg = getErrorMsg();
		String detail = getDetail();
		int tunState = getTunState();
		log += ", errorCode=[0x%08X], errorMsg=%s, detail=%s, tunState=%d";
		if(isW){
			mLog.w(log, errcode, errmsg, detail, tunState);

		} else {
			mLog.i(log, errcode, errmsg, detail, tunState);

		}
	}

	private void logErrorState(String log) {
		logErrorState(log, false);
	}

	private void handshakeNG() {
		mLog.i("SPNCService.handshakeNG: Starting...");
		mLog.d("SecVpnService.handshakeNG");
		ByteBuffer b = null;
		// Without a network it only records the error, and the run loop retries after the delay.
		// It stops at once only when stopNcHandshakeForNetworkErrorEnabled is set.
		if (!SPNetUtil.isNetAvailable(mContext)) {
			mLog.w("SPNCService.handshakeNG: Net is not available");
			setError(536870911, GatewayErrorText.getErrMsg(536870911), "SPNCService.handshakeNG: Net is not available");
			if(isStopNcHandshakeForNetworkErrorEnabled()){
				mLog.i("SPNCService.handshakeNG: publish STATE_ERROR and stop NC running right now.");
				publishState(3);
				stopRunning();
			}
			return;
		}
		int relayPort = 0;
		try {
			JSONObject jobj = new JSONObject();
			SPJSONUtil.put(jobj, "vpn_host", mVpnHost);
			SPJSONUtil.putStr(jobj, "vpn_port", mVpnPort);
			SPJSONUtil.put(jobj, "utun_ip", (mIFConfig != null ? mIFConfig.ipAddress() : ""));
			SPJSONUtil.put(jobj, "system_dns", SPStringUtil.join(";", SPIPUtil.getSystemDnsList()));
			relayPort = SPLibBridge.getProxyPort();
			mLog.d("SPNCService.handshakeNG: open relay_port=" + relayPort + ", json=" + jobj);
			mSSLConn = SocketChannel.open(new InetSocketAddress("127.0.0.1", relayPort));
			mSSLConn.configureBlocking(true);

			// One OEM branch sizes the buffer from the service list, and other builds use 60 KiB.
			// A JSON body larger than the buffer minus 8 bytes makes put throw, which the outer
			// catch turns into a stop.
			if (SPOEM.isOEM_Sinopec()) {
				PLog.i("handshake list size  = %d", mSvcList.size());
				try {
					b = ByteBuffer.allocate(sinopecAllocateSize());
					PLog.i("handshake list allocate  = %d", sinopecAllocateSize());
				} catch (Exception ex) {
					b = ByteBuffer.allocate(60 * 1024 * 16);
				}
			} else {
				b = ByteBuffer.allocate(60 * 1024);
			}


			byte[] PTUN = "PTUN".getBytes();
			b.put(PTUN);

			byte[] message = jobj.toString().getBytes();
			b.putInt(message.length);
			b.put(message);

			mSSLConn.socket().getOutputStream().write(b.array(), 0, b.position());
			mSSLConn.socket().getOutputStream().flush();

			b.clear();
			// The length must arrive in a single 4-byte read. A shorter read is treated as a
			// failed handshake.
			int len = mSSLConn.socket().getInputStream().read(b.array(), 0, 4);
			if (4 != len) {
				PLog.e("SPNCService.handshakeNG: SSL-End read rsp-len error for failed to read 4 byte from input stream.");
				throw new Exception("handshakeNG() SSL-End read rsp-len error");
			}
			// clear() left the position at 0, so getInt reads the 4 bytes just placed in the
			// backing array, in ByteBuffer's default big-endian order.
			len = b.getInt();

			b.clear();
			// Rejects negative lengths and lengths larger than the buffer before the body is read
			// into the same array.
			if (len < 0 || b.array().length < len) {
				PLog.e("SPNCService.handshakeNG: Error cur buffer.array=%d , handshake data len = %d", b.array().length, len);
				if (SPOEM.isOEM_Sinopec()) {
					PLog.e("handshakeNG() SSL-End failed: the buffer exceeds the limit");
				}
				throw new Exception("handshakeNG() SSL-End invalid rsp-len " + len);
			}
			// Loops because a stream read may return fewer bytes than asked. A result of 0 or less
			// means the stream ended, which aborts.
			for (int pos = 0; pos < len; ) {
				int avail = mSSLConn.socket().getInputStream().read(b.array(), pos, len - pos);
				if (avail <= 0) {
					mLog.e("SPNCService.handshakeNG: SSL-End read response error len=%d", avail);
					throw new Exception("handshakeNG() SSL-End read response error");
				}
				pos += avail;
			}

			mLog.d("SPNCService.handshakeNG: parseNCBrokerRsp...");
			GatewayRsp srsp = GatewayBrokerSAC.parseNCBrokerRsp(b.array(), 0, len);
			if (srsp.errcode == 0) {
				mLog.d("SPNCService.handshakeNG: Success, to parse ifConfig from rsp=%s", srsp.toString());
				SPNCIFConfigInfo ifConfig = (SPNCIFConfigInfo) srsp.getData();
				ifConfig(ifConfig);
				/* 握手成功，保留SSL连接 */
				return;

			} else if (1028 == (srsp.errcode & 0xffff)) {
				PLog.v("handshakeNG 404 renew " + mLoginRenew);
				mLog.w("SPNCService.handshakeNG: 0x0404 rsp=%s, mLoginRenew=%b", srsp.toString(), mLoginRenew);
				// With auto login, the session is renewed and the error fields are set from the
				// renew reply even on success. The relay connection is then closed, so the next
				// round performs a fresh handshake.
				if (mLoginRenew) {
					mLog.i("SPNCService.handshakeNG: Try session renew");
					GatewayRsp rsp = SPVPNClient.sessionRenew();
					String logmsg = "session renew response=" + (rsp != null ? rsp.toString() : "");
					mLog.i("SPNCService.handshakeNG: %s", logmsg);
					setError(rsp.errcode, rsp.errmsg, logmsg);
					if (rsp.errcode != 0) {
						mLog.i("renew failed [0x%08X]%s", rsp.errcode, rsp.errmsg);

						mLog.w("SPNCService.handshakeNG: renew failed [0x%08X]%s", rsp.errcode, rsp.errmsg);
						// This code, shown as 0x02000404 in the log, logs the user out and ends
						// the session.
						if (rsp.errcode == 33555460) {
							mLog.w("SPNCService.handshakeNG: srsp.errcode == 0x02000404, to logout and stop NC running");
							publishState(3);
							stopRunning();
							SPVPNClient.logout(false);
							return;
						} else if(rsp.errcode == 268435455
								|| rsp.errcode == 33555487
								|| rsp.errcode == 33555458) {
							/* 这些错误不停止NC，继续重试握手 */
						} else {
							mLog.w("SPNCService.handshakeNG: to stop NC for renew failed [0x%08X]%s", rsp.errcode, rsp.errmsg);
							publishState(3);
							stopRunning();
						}
					} else if(rsp.json != null) {
						String ticket = rsp.json.optString("ticket", "");
						mLog.i("SPNCService.handshakeNG: renew succeeded ticket=%s", ticket.substring(0, Math.min(ticket.length(), 8)));
						// Only a 64-character ticket replaces mTicket. Other lengths keep the old
						// one.
						if(ticket.length() == 64){
							mTicket = SPStringUtil.ticketToBytes(ticket);
						}
					} else {
						mLog.w("SPNCService.handshakeNG: Invalid session renew srsp=%s", rsp);
					}
				} else {
					// Without auto login, a 0x0404 reply ends the session with ERROR and an
					// offline toast.
					String logmsg = srsp.toString();
					String errmsg = srsp.errmsg;
					setError(srsp.errcode, errmsg, logmsg);
					resetState();
					if (!SPApplication.isLocale_En()) {
						toastMsg("连接VPN失败：用户已下线");
					} else {
						toastMsg("connect vpn failed: user is logout");
					}

					mLog.w("SPNCService.handshakeNG: publish error rsp=%s", srsp.toString());
					mLog.w("SPNCService.handshakeNG: stop NC");
					publishState(3);
					stopRunning();
				}
			} else {
				mLog.w("SPNCService.handshakeNG: Failed rsp=%s", srsp.toString());
				processHandshakeFailedRsp(srsp);
			}
		} catch (Exception e) {
			mLog.i("handshakeNG()  exception :" + e);

			mLog.e("SPNCService.handshakeNG: stop NC for Exception=" + e, e);
			stopRunning();
		}
		closeRemote();

		logErrorState("SPNCService.handshakeNG: Finished");
	}

	/**
	 * Records the failed reply, resets the state bits and decides whether to keep retrying. Only
	 * 268435455 with the stop flag off leads to a retry, and every other code publishes ERROR and
	 * stops.
	 */
	private void processHandshakeFailedRsp(GatewayRsp srsp){
		if(srsp == null){
			mLog.i("processHandshakeFailedRsp: rsp is null");
			return;
		}
		if(srsp.errcode == 0){
			mLog.i("processHandshakeFailedRsp: do nothing for rsp.errcode == 0");
			return;
		}

		setError(srsp.errcode, srsp.errmsg, srsp.toString());
		mLog.i("processHandshakeFailedRsp: errcode=0x%X, errmsg=%s, mState=%d", srsp.errcode, srsp.errmsg, mState);

		resetState();
		mLog.i("processHandshakeFailedRsp: current mState=%d", mState);

		if(268435455 == srsp.errcode){
			mLog.w("processHandshakeFailedRsp: SP_ERR_NETWORK from vpn core");
			if(isStopNcHandshakeForNetworkErrorEnabled()){
				mLog.w("processHandshakeFailedRsp: SP_ERR_NETWORK publish error and stop NC right now.");
				publishState(3);
				stopRunning();
			} else {
				mLog.w("processHandshakeFailedRsp: Retry handshake");
			}
		}  else if( 16778254 == srsp.errcode ){
			mLog.w("processHandshakeFailedRsp: SP_ERR_NC_CONFIG_INVALID from VPN server rsp=" + srsp);
			mLog.w("processHandshakeFailedRsp: stop NC and publish error");
			publishState(3);
			stopRunning();
		} else {
			// TODO: Depend on the error type to decide to stop NC or retry handshake
			mLog.w("processHandshakeFailedRsp: Unknown error VPN server rsp=" + srsp);
			publishState(3);
			stopRunning();
		}
	}

	/**
	 * Marks the SSL step done and switches the socket to non-blocking for the pump. mSSLLen is
	 * reset so bytes from an earlier connection are discarded. The TUN bit is cleared only when
	 * there was no earlier config or the tun address changed, so an unchanged address keeps the
	 * existing bit.
	 */
	private void ifConfig(SPNCIFConfigInfo ifConfig) throws Exception {
		mState |= STATE_SSL;
		mSSLLen = 0;
		mSSLConn.configureBlocking(false);
		if(null == ifConfig){
			mLog.w("SPNCService.ifConfig: Ignored for ifconfig is null");
			publishState(3);
			return;
		}
		String ipAddress = ifConfig.ipAddress();
		String oldIpAddress = (mIFConfig != null) ? mIFConfig.ipAddress() : null;
		if(isDebugMode()){
			mLog.v("SPNCService.ifConfig: %s", ifConfig.toString());
			mLog.i("SPNCService.ifConfig: oldIpAddress=%s, ipAddress=%s", oldIpAddress, ipAddress);
		}
		if(mIFConfig == null || !mIFConfig.ipAddress().equals(ifConfig.ipAddress())){
			if(oldIpAddress != null){
				mLog.w("SPNCService.ifConfig: Need rebuild vpn config for ipAddress is changed.");
			} else {
				mLog.i("SPNCService.ifConfig: Need build vpn config");
			}
			int mask = ~STATE_TUN;
			mState &= mask;
		}
		mIFConfig = ifConfig;
		tunnelStatus.ipv4 = SPStringUtil.opt(mIFConfig.ipv4);
		tunnelStatus.ipv6 = SPStringUtil.opt(mIFConfig.ipv6);
		mLog.v("SecVpnService.ifConfig ip=%s", mIFConfig.ipAddress());
	}

	/**
	 * Builds and establishes the tun interface from mIFConfig and, on success, hands the settings
	 * to the native side. The list of network connections is loaded before the old tun is closed,
	 * for use in the blocking step at the end. Failures leave the TUN bit clear, so run() retries
	 * after its delay.
	 */
	private void openTun() {
		mLog.i("SPNCService.openTun: Starting...");
		mLog.d("SecVpnService.openTun");

		try {
			List<SPNetItemInfo> netItems = SPNetItemInfo.loadNetConnList(this, false);
			closeTun();
			ArrayList<String> bypassIPs = new ArrayList<String>(mBypassIPs);
			mTunFixMSS = false;
			mLog.d("openTun: ipAddress: " + mIFConfig.ipAddress());
			mLog.d("openTun: MTU: " +  mMTU);
			VpnService.Builder builder = new VpnService.Builder();
			if(isDebugMode()){
				mLog.d("openTun: mIFConfig=%s", mIFConfig.toString());
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// With only IPv4 configured, IPv6 is allowed to bypass the VPN, and the IPv6-only
				// case does the same for IPv4. Otherwise Android blocks the family that has no
				// address on the interface.
				if (TextUtils.isEmpty(mIFConfig.ipv6) && !TextUtils.isEmpty(mIFConfig.ipv4)) {
					mLog.i("openTun: set allow family for mIFConfig.ipv4=%s", mIFConfig.ipv4);
					setAllowFamily(builder, OsConstants.AF_INET6);
				} else if (TextUtils.isEmpty(mIFConfig.ipv4) && !TextUtils.isEmpty(mIFConfig.ipv6)) {
					mLog.i("openTun: set allow family for mIFConfig.ipv6=%s", mIFConfig.ipv6);
					setAllowFamily(builder, OsConstants.AF_INET);
				} else {
					mLog.w("openTun: Not need set Allow Family for no config ipv4=%s or ipv6=%s", mIFConfig.ipv4, mIFConfig.ipv6);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Passing null lets the VPN follow the system's default network.
				builder.setUnderlyingNetworks(null);
			}

			String logmsg = "SecVpnService.openTun";
			String release = Build.VERSION.RELEASE;
			// Applies only on API 19 releases outside 4.4.3–4.4.6. For example, release "4.4.2"
			// with an MTU of 1200 is raised to 1280, while the default 1400 is left alone.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !release.startsWith("4.4.3") && !release.startsWith("4.4.4") && !release.startsWith("4.4.5") && !release.startsWith("4.4.6")) {
				// 解决一些4.4.2设备上报错的问题
				if (mMTU < 1280) {
					logmsg += ", Forcing MTU to 1280 instead of %d to workaround Android Bug #70916";
					mLog.d(logmsg, mMTU);
					mMTU = 1280;
				}
			}

			builder.setMtu(mMTU);

			List<String> routes = new ArrayList<String>();
			List<String> dns = new ArrayList<String>();

			if (!TextUtils.isEmpty(mIFConfig.ipv4)) {
				logmsg = "SPNCService.openTun: add address mIFConfig.ipv4=" + mIFConfig.ipv4;
				mLog.v(logmsg);
				// Host-only prefixes (/32 and /128). Reachable ranges come only from the route
				// lists added below.
				builder.addAddress(mIFConfig.ipv4, 32);
				routes.addAll(mIFConfig.routeInclude4);
				dns.addAll(mIFConfig.dns4);
			}
			if (!TextUtils.isEmpty(mIFConfig.ipv6)) {
				logmsg = "SPNCService.openTun: add address mIFConfig.ipv6=" + mIFConfig.ipv6;
				mLog.v(logmsg);
				builder.addAddress(mIFConfig.ipv6, 128);
				routes.addAll(mIFConfig.routeInclude6);
				dns.addAll(mIFConfig.dns6);
			}

			// The system DNS list is only logged here. The handshake sends it to the relay
			// instead.
			List<String> system_dns_list = SPIPUtil.getSystemDnsList();
			for(String systemDns : system_dns_list){
				mLog.v("openTun: System dns: " + systemDns);
			}

			for (String addr : routes) {
				addRoute(builder, addr);
			}

			for (String addr : dns) {
				addDnsServer(builder, addr);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Android rejects mixing allowed and disallowed applications on one builder, so
				// the bypass list is used only when no allowed package was added.
				if (!setAllowedPackageNames(builder)) {
					setBypassPackageNames(builder);
				}
				// Makes tun reads non-blocking so the pump loop does not wait for packets.
				setNonBlocking(builder);
			}

			builder.setSession("VPN");

			if (mPendingIntent == null) {
				// 用于系统VPN配置界面的“设置”按钮用
				Intent intent = new Intent();
				intent.setClassName(getBaseContext().getPackageName(), "com.garvira.sportal.sdk.app.SPNCConfigActivity");
				logmsg = "openTun: notify intent=" + intent.toUri(0);
				mLog.i(logmsg);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				} else {
					mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				}
			}
			builder.setConfigureIntent(mPendingIntent);

			// establish() returns null when the app is not prepared for VPN or permission was
			// revoked. That case records an error and leaves the TUN bit clear.
			mTunFD = builder.establish();
			if (mTunFD != null) {
				mLog.i("SPNCService.openTun: Succeeded to build VpnService mTunFD=%s", mTunFD.toString());
				logmsg = "openTun: Build VpnService succeeded";
				mLog.i(logmsg);
				mTunIns = new FileInputStream(mTunFD.getFileDescriptor());
				mTunOuts = new FileOutputStream(mTunFD.getFileDescriptor());
				mState |= STATE_TUN;
				if (SPOEM.isOEM_jygx()) {
					mLog.i("openTun: OEM_jygx set SPNCService.DNS_GATEWAY true");
					DNS_GATEWAY=true;
				}

				SPLibBridge.setNCConfig(mVpnHost, mVpnPort, mIFConfig.ipv4, mIFConfig.ipv6, DNS_GATEWAY, mSvcList, dns, bypassIPs);

				setError(0, "Success", "Succeeded to build VpnService");

				// The status is rebuilt from scratch, so values from an earlier tun do not remain.
				tunnelStatus.clear();
				tunnelStatus.vpn_host = mVpnHost;
				tunnelStatus.vpn_port = mVpnPort;
				tunnelStatus.ipv4 = SPStringUtil.opt(mIFConfig.ipv4);
				tunnelStatus.ipv6 = SPStringUtil.opt(mIFConfig.ipv6);
				tunnelStatus.mtu = mMTU;
				tunnelStatus.ctime = System.currentTimeMillis();
				tunnelStatus.dns.addAll(dns);
				tunnelStatus.routes.addAll(routes);
				tunnelStatus.routeAuto = mIFConfig.routeAuto;

			} else {
				logmsg = "SPNCService.openTun: Build VpnService failed";
				setErrorDetail(251789315, "Build VpnService failed");
				toastMsg("启动NC失败");
				mLog.w(logmsg);
			}

			// After a successful or failed build, processes other than this app that own listed
			// network connections are killed.
			if (mInetBlocking) {
				int myPid = android.os.Process.myPid();
				String myPackageName = getPackageName();

				for (SPNetItemInfo ni : netItems) {
					/* 与自己不相干的网络连接，全部kill掉 */
					if (ni.pid != myPid && !myPackageName.equals(ni.pkgname)) {
						mLog.w("SPNCService.openTun: kill process pid=%d, pkgname=%s", ni.pid, ni.pkgname);
						SPSystemUtil.killProcess(this, ni.pid, ni.pkgname);
					}
				}
			}

		} catch (Exception ex) {
			printNCEstablishException("openTun Exception", ex);
			setErrorDetail(251789315, ex.toString());
			toastMsg("启动NC失败");
			mLog.d("openTun Exception " + ex.toString());
			// Closes any descriptor half set up before the exception, so the next attempt starts
			// clean.
			closeTun();
		}

		logErrorState("SPNCService.openTun: Finished");
	}

	/**
	 * Full stack traces are logged only in debug mode, and otherwise only the exception text.
	 */
	void printNCEstablishException(String name, Exception ex) {
		if (isDebugMode()) {
			mLog.w(name + ": " + ex, ex);
		} else {
			mLog.w(name + ": " + ex);
		}
	}

	private void addRoute(VpnService.Builder builder, String item) {
		String logmsg = "addRoute: Adding route " + item;
		mLog.v(logmsg);

		try {
			String addr = item.split("/", 2)[0];
			int len = Integer.parseInt(item.split("/", 2)[1]);
			builder.addRoute(addr, len);
		} catch (Exception ex) {
			mLog.w("addRoute: Add route " + item + " failed ", ex);
		}
	}

	/**
	 * A rejected DNS address is logged and skipped, and the rest of the list is still added.
	 */
	private void addDnsServer(VpnService.Builder builder, String item) {
		String logmsg = "addDnsServer: Adding DNS server: " + item;
		mLog.v(logmsg);

		try {
			builder.addDnsServer(item);
		} catch (Exception ex) {
			mLog.w("addDnsServer: Add DNS server: " + item + " failed", ex);
		}
	}

	/**
	 * Failures are logged and the tun build continues.
	 */
	private void setAllowFamily(VpnService.Builder builder, int family) {
		String logmsg = "setAllowFamily ";
		try {
			logmsg += family;
			mLog.v(logmsg);
			builder.allowFamily(family);
		} catch (Exception ex) {
			mLog.w("setAllowFamily: Allow family  " + family + " failed", ex);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setNonBlocking(VpnService.Builder builder) {
		builder.setBlocking(false);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean setBypassPackageNames(VpnService.Builder builder) {
		boolean ok = false;
		if (mBypassPkgNames != null && mBypassPkgNames.size() > 0) {
			if (isDebugMode()) {
				mLog.d("setBypassPackageNames: %s", Arrays.toString(mBypassPkgNames.toArray()));
			}
			String format = "setBypassPackageNames failed pkgName=%s\n%s";
			for (String pkgName : mBypassPkgNames) {
				try {
					mLog.d("setBypassPackageNames: add disallowed application pkgName=%s", pkgName);
					builder.addDisallowedApplication(pkgName);
					ok = true;
				} catch (Exception e) {
					String stack = Log.getStackTraceString(e);
					mLog.e(format, pkgName, stack);
				}
			}
		}
		mLog.i("setBypassPackageNames: succeeded=%b", ok);
		return ok;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean setAllowedPackageNames(VpnService.Builder builder) {
		boolean ok = false;
		if (mAllowedPkgNames != null && mAllowedPkgNames.size() > 0) {
			if (isDebugMode()) {
				mLog.d("setAllowedPackageNames: %s", Arrays.toString(mAllowedPkgNames.toArray()));
			}
			String format = "setAllowedPackageNames failed pkgName=%s\n%s";
			for (String pkgName : mAllowedPkgNames) {
				try {
					mLog.d("setAllowedPackageNames: add allowed application pkgName=%s", pkgName);
					builder.addAllowedApplication(pkgName);
					ok = true;
				} catch (Exception e) {
					String stack = Log.getStackTraceString(e);
					mLog.e(format, pkgName, stack);
				}
			}
		}
		mLog.i("setAllowedPackageNames: succeeded=%b", ok);
		return ok;
	}

	/**
	 * Closes the descriptor if present and always drops the streams and clears the status. It
	 * leaves mState alone, so callers clear the TUN bit themselves.
	 */
	private void closeTun() {
		if (mTunFD != null) {
			try {
				mLog.i("closeTun");
				logErrorState("SPNCService.closeTun: mTunFD=" + mTunFD, true);
				mTunFD.close();
			} catch (Exception ex) {
			}
			mTunFD = null;
		}
		mTunIns = null;
		mTunOuts = null;
		tunnelStatus.clear();
	}

	/**
	 * Close errors are ignored, and the field is nulled so a later call does nothing.
	 */
	private void closeRemote() {
		if (mSSLConn != null) {
			logErrorState("SPNCService.closeRemote: mSSLConn=" + mSSLConn, true);

			try {
				mSSLConn.close();
			} catch (Exception e) {
			}
			mSSLConn = null;
		}
	}

	/**
	 * Drains all pending tun packets into the relay as frames. Bytes 0–3 hold length+4 and bytes
	 * 4–7 hold zero. For example, a 60-byte packet writes header 64, sends 68 bytes and adds 68 to
	 * bytesUp. It returns bytes read, or -1 after clearing SSL on a write failure or TUN on a read
	 * failure.
	 */
	private int readLocalTun() {
		int total = 0;
		String details = null;

		try {
			for (int avail; ; ) {
				// Reads at offset 8 into the rest of the buffer, so one packet is at most 16376
				// bytes.
				avail = mTunIns.read(mTunData, 8, 16384 - 8);
				// Stops at the first read that yields less than one byte, which is the normal end
				// when no packet is waiting.
				if (avail < 1) {
					if(isNCDataLogEnabled()){
						details = "Invalid read data count=" + avail;
						mLog.v("readLocalTun: break for %s", details);
					}
					break;
				}

				// @1. 将tunn数据写入本地缓冲区
				total += avail;
				ByteBuffer b = ByteBuffer.wrap(mTunData);
				b.position(0);
				b.putInt(avail + 4);
				b.putInt(0);
				b.position(0);
				b.limit(avail + 8);

				// @2. 将tunn数据写入ssl链接
				try {
					mSSLConn.write(b);
					tunnelStatus.bytesUp.addAndGet(avail + 8);
				} catch (Exception ex) {
					int mask = ~STATE_SSL;
					mState &= mask;
					mLog.d("SSL write exception");
					details = "Failed SSL write exception: " + ex;
					mLog.w("readLocalTun: " + details, ex);
					setErrorDetail(251789313, details);
					return -1;
				}
			}
			if (0 <= total) {
				if(isNCDataLogEnabled()){
					mLog.v("readLocalTun: total=" + total);
				}
				return total;
			} else {
				details = "Invalid total=" + total;
			}

		} catch (Exception ex) {
			mLog.v("readLocal exception: " + ex);
			details = "Read local exception: " + ex;
			mLog.w("readLocalTun: " + details, ex);
		}

		// Only reached from the read-exception path. The TUN bit is cleared so run() rebuilds the
		// tun.
		int mask = ~STATE_TUN;
		mState &= mask;
		setErrorDetail(251789315, details);
		mLog.w("readLocalTun: Finished, rebuild NC tun for " + details);

		return -1;
	}

	/**
	 * Appends socket data to mSSLData, then writes every complete frame to the tun and keeps any
	 * partial tail. Returns bytes read, 0 when nothing arrived, or -1 after clearing the bit of
	 * the failed side.
	 */
	private int readRemoteGateway() {
		try {
			int len;
			if(isNCDataLogEnabled()){
				len = mSSLData.length - mSSLLen;
				mLog.v("readRemoteGateway: wrap offset mSSLLen=%d, mSSLData.length=%d", mSSLLen, mSSLData.length, len);
			}
			// Wraps only the free space after mSSLLen, so new bytes land behind any partial frame
			// already held.
			ByteBuffer b = ByteBuffer.wrap(mSSLData, mSSLLen, mSSLData.length - mSSLLen);
			int avail = mSSLConn.read(b);
			if(isNCDataLogEnabled()){
				mLog.v("readRemoteGateway: read count=%d", avail);
			}
			if (0 < avail) {
				mSSLLen += avail;
				if(isNCDataLogEnabled()){
					mLog.v("readRemoteGateway: read buffer count=%d, mSSLLen=%d", avail, mSSLLen);
				}

				while (mRunning.get() && mSSLLen >= 8) {
					b.position(0);
					// The header value counts 4 more bytes than the payload, so len is the packet
					// size.
					len = b.getInt() - 4;
					if (len < 0) {
						mLog.d("runReadRemote, mRLen=%d, len=%d", mSSLLen, len);
						mLog.d("SSL read error");

						int mask = ~STATE_SSL;
						mState &= mask;

						/* 需要再次进行握手 */
						String forError = "Need handshake again for SSL read error mSSLLen=" + mSSLLen + "len=" + len;
						mLog.w("readRemoteGateway: " + forError);
						return -1;
					}
					// Example: with 100 bytes held and header 64, len is 60, which is at most 92.
					// Bytes 8–67 are written, compact moves the remaining 32 bytes to the front,
					// and mSSLLen becomes 32. If the header said 200, the loop waits for more
					// data.
					if (len <= mSSLLen - 8) {
						try {
							mTunOuts.write(mSSLData, 8, len);
							tunnelStatus.bytesDown.addAndGet(8 + len);
						} catch (Exception ex) {

							PLog.v("mTunOuts " + ex.getMessage());
							int mask = ~STATE_TUN;
							mState &= mask;

							String forError = "Failed to write SSL data: " + ex;
							mLog.w("readRemoteGateway: need rebuild NC tun for " + forError, ex);
							setErrorDetail(251789315, forError);
							return -1;
						}
						b.position(8 + len);
						b.limit(mSSLLen);
						b.compact();
						mSSLLen -= (8 + len);
					} else {
						if(isNCDataLogEnabled()){
							mLog.v("readRemoteGateway: break len=%d", len);
						}
						break;
					}
				}
				if(isNCDataLogEnabled()){
					mLog.v("readRemoteGateway: Finished read count=%d, mSSLLen=%d", avail, mSSLLen);
				}
				return avail;
			} else if (0 == avail) {
				return 0;
			} else {
				// A negative count is end-of-stream from the relay, so the SSL bit is cleared to
				// force a new handshake.
				mLog.w("readRemoteGateway: SSL read error count=%d", avail);

				int mask = ~STATE_SSL;
				mState &= mask;

				String forError = "SSL read error count=" + avail;
				mLog.w("readRemoteGateway: Need handshake again for %s", forError);

				setErrorDetail(251789313, forError);
				return -1;
			}

		} catch (Exception ex) {
			mLog.v("read remote exception:" + ex);
			int mask = ~STATE_SSL;
			mState &= mask;

			String forError = "Failed to read remote exception: " + ex;
			mLog.w("readRemoteGateway: " + forError, ex);

			mLog.w("readRemoteGateway: Need handshake again for error msg is %s", forError);
			setErrorDetail(251789313, forError);
			return -1;
		}
	}

	/**
	 * Reuses one Toast. The first is short, and later messages update it and switch it to long
	 * duration.
	 */
	public void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_LONG);
		}
		mToast.show();
	}

	/**
	 * Uses a caller-supplied notification when one was set. Otherwise it builds one that opens the
	 * system VPN settings, and on API 26+ the channel must exist before startForeground.
	 */
	private void startForegroundService(){
		if(!enableForegroundService) {
			return;
		}
		if (notificationId != 0 && notification != null) {
			mLog.d("startForegroundService by input params");
			startForeground(notificationId, notification);
			return;
		}
		mLog.d("startForegroundService...");
		Notification.Builder builder = new Notification.Builder(this.getApplicationContext());

		Intent nfIntent = new Intent(Settings.ACTION_VPN_SETTINGS);
		nfIntent.setPackage(this.getApplicationContext().getPackageName());

		builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0))     // 设置PendingIntent
				.setContentTitle("虚拟网卡服务")  // 设置标题
				.setContentText("已开启")
				.setSmallIcon(android.R.drawable.ic_notification_overlay);  // 设置下拉列表中的图标

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android使用notification的时候，需要加NotificationChannel方便管理
			NotificationChannel channel = new NotificationChannel("001", "vpn_channel", NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId("001");
		}

		Notification notification = builder.build(); // 获取一个Notification
		startForeground(1, notification);
	}

	/**
	 * Must be called before the service is created, because onCreate reads these values.
	 */
	public static void setForegroundService(int skipNotificationId, Notification skipNotification) {
		notificationId = skipNotificationId;
		notification = skipNotification;
	}

	private void stopForegroundService(){
		if(!enableForegroundService) {
			return;
		}
		mLog.w("SPNCService.stopForegroundService: %s", getAdditionalLogInfo());
		stopForeground(true);
	}

	/**
	 * Fewer than 400 services, or none, gives 60*1024*16 = 983040 bytes. Otherwise it gives 300
	 * bytes per service, capped at 10 MiB. For example, 5000 services give 1500000.
	 */
	private int sinopecAllocateSize() {
		if (mSvcList != null && mSvcList.size() > 0) {
			if (mSvcList.size() < 400) {
				return 60 * 1024 * 16;
			}
			return Math.min(mSvcList.size() * 300, 1024 * 1024 * 10);
		} else {
			return 60 * 1024 * 16;
		}
	}

	public static void setDebugMode(boolean debugMode) {
		SPNCService.sDebugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return sDebugMode;
	}

	public static void setNCDataLogEnabled(boolean ncDataLogEnabled){
		SPNCService.sNCDataLogEnabled = ncDataLogEnabled;
	}

	public static boolean isNCDataLogEnabled(){
		return sNCDataLogEnabled;
	}

	public static String getCurDeviceDate() {
		return SPVPNClient.getCurDeviceDate();
	}

	public static String getProcessThreadInfo(){
		return SPProcessUtils.getProcessThreadInfo();
	}

	public static String getAdditionalLogInfo(){
		String currentTime = getCurDeviceDate();
		String processThreadInfo = SPProcessUtils.getProcessThreadInfo() ;
		return processThreadInfo + ", currentTime=" + currentTime;
	}

	private boolean isCurrentStartId(int startId){
		return mCurrentStartId == startId;
	}

	/**
	 * 获取到所有正在运行的服务的startid集合
	 * @return
	 */
	public Integer[] getRunningServiceStartIdArray(){
		if (mRunningServiceStartIds == null) {
			mLog.w("getRunningServiceStartIdArray: runningStartIds is null");
			return null;
		}
		int size = mRunningServiceStartIds.size();
		if(size == 0){
			mLog.i("getRunningServiceStartIdArray: runningStartIds is empty");
			return null;
		}
		Integer[] intArray = mRunningServiceStartIds.toArray(new Integer[size]);

		return intArray;
	}

	private void clearRunningServiceStartIds(){
		if(mRunningServiceStartIds != null){
			mRunningServiceStartIds.clear();
		}
	}

	/**
	 * 停止最后正在运行的服务
	 * @return
	 */
	private int doStopLastRunningService(){
		if (mRunningServiceStartIds == null) {
			mLog.w("doStopLastRunningService: runningStartIds is null");
			return 0;
		}
		int size = mRunningServiceStartIds.size();
		if(size == 0){
			mLog.i("doStopLastRunningService: runningStartIds is empty");
			return 0;
		}

		Integer[] startIdArray = getRunningServiceStartIdArray();

		clearRunningServiceStartIds();

		int stopLastCount = 0;

		for(int startId: startIdArray){
			if(!isCurrentStartId(startId)){
				mLog.w("doStopLastRunningService: stop last startId=%d", startId);
				try{
					stopSelf(startId);
					stopLastCount++;
				} catch (Throwable ex){
					mLog.w("doStopLastRunningService: Failed stop last startId=%d", startId, ex);
				}
			} else {
				mLog.d("doStopLastRunningService: Not need stop current startId=%d", startId);
			}
		}

		mLog.d("doStopLastRunningService: stoppedCount=%d", stopLastCount);

		return stopLastCount;
	}

	private void stopLastRunningService(){
		try{
			doStopLastRunningService();
		}catch (Throwable ex){
			mLog.w("stopLastRunningService failed: " + ex, ex);
		}
	}

	/**
	 * The flag prevents a second registration of the same receiver.
	 */
	private void registerMyReceivers(){
		if(hasReceiverRegistered){
			Log.i(TAG, "registerMyReceivers: Receivers are registered");
			return;
		}
		if(mConnectivityReceiver == null) {
			mConnectivityReceiver = new SPNCNetReceiver();
		}
		Log.i(TAG, "registerMyReceivers: mConnectivityReceiver=" + mConnectivityReceiver);
		IntentFilter connFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectivityReceiver, connFilter);

		hasReceiverRegistered = true;
	}

	/**
	 * Unregistration errors are logged, and the flag is cleared either way.
	 */
	private void unregisterMyReceivers(){
		if(!hasReceiverRegistered){
			return;
		}

		try{
			if(mConnectivityReceiver != null) {
				unregisterReceiver(mConnectivityReceiver);
			}

		}catch (Throwable ex){
			Log.e(TAG, "unregisterMyReceivers failed: " + ex, ex);
		}

		hasReceiverRegistered = false;
	}

	/**
	 * Forwards connectivity broadcasts to the outer service, where the enable flag decides whether
	 * anything happens.
	 */
	private class SPNCNetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null) {
				return;
			}
			String action = intent.getAction();
			Log.i(TAG, "onReceive: intent=" + intent.toUri(0));
			if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				SPNCService.this.tryHandleNCForNetChanged(context);
			}
		}
	}

	/**
	 * On connect, restarts with the saved data when not running, without stopping another session
	 * first. When the network is neither connected nor connecting, it lowers the running flag so
	 * the worker ends the session.
	 */
	private void handleNCForNetChanged(Context context){
		if(SPNetUtil.isNetConnected(context)){
			boolean running = isRunning();
			Log.i(TAG, "handleNCForNetChanged: Net is connected, current running=" + running);
			if(mNCData != null && !running){
				Log.i(TAG, "handleNCForNetChanged: start NC for not running");
				startNC(mNCData, false);
			} else {
				Log.i(TAG, "handleNCForNetChanged: do nothing for mNCData is null");
			}
		} else if(!SPNetUtil.isNetAvailable(context)){
			Log.i(TAG, "handleNCForNetChanged: Net is not connected or connecting");
			if(isRunning()){
				Log.w(TAG, "handleNCForNetChanged: stop NC for Net is not available");
				stopRunning();
			} else {
				Log.i(TAG, "handleNCForNetChanged: NC is not running");
			}
		}
	}

	private void tryHandleNCForNetChanged(Context context){
		if(mNetChangedHandleNCEnabled){
			handleNCForNetChanged(context);
		} else {
			Log.i(TAG, "tryHandleNCForNetChanged: not enabled");
		}
	}

	private void startKeepAlive() {
	}

	private void stopKeepAlive() {
	}
}
