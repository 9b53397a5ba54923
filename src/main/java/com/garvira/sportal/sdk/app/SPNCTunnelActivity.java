/*
 * Starts the NC tunnel, first asking the user to grant VPN permission when the system requires it.
 * startEstablishVpnNCTunnel starts NC directly when VpnService.prepare returns null, and otherwise
 * opens this activity. The activity launches the system consent screen with request code 36010 and
 * starts NC only on RESULT_OK. The activity finishes after every result, so it lives only for the
 * consent round trip.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import com.garvira.sportal.log.Log;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

/**
 * 显式隧道
 * 增加此Activity用于VpnService授权返回结果的接收。
 *
 * @see android.net.VpnService#prepare(android.content.Context)
 * 		仅当VpnService尚未授权时，VpnService#prepare才返回一个非空的intent。
 */

public class SPNCTunnelActivity extends Activity {
	private static final String TAG = "SPNCTunnelActivity";

	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate: savedInstanceState=" + savedInstanceState);
		mContext = getApplicationContext();
		establishVPNTunnel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w(TAG, "onActivityResult:" + "requestCode=" + requestCode + ", resultCode=" + resultCode);
		// finish runs for any request code or result, so a denied or unrelated result still closes
		// the activity.
		if (requestCode == 36010) {
			if (resultCode == Activity.RESULT_OK) {
				Log.w(TAG, "onActivityResult: start NC tunnel");
				startNC(mContext);
			} else {
				Log.w(TAG, "onActivityResult: Not confirm resultCode=" + resultCode);
			}
		}
		finish();
	}

	private static void startNC(Context context) {
		Log.w(TAG, "startNC: start NC tunnel by SPNCServiceManagement");
		SPNCServiceManagement.startOrStopNC(context, true, false, true);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Log.i(TAG, "onNewIntent: intent=" + newIntent.toUri(0));
		setIntent(newIntent);
		// Re-runs the permission check when the activity is relaunched while still alive.
		establishVPNTunnel();
	}

	/**
	 * 返回系统VPN授权Intent，已授权时返回null
	 */
	private static Intent prepareVpnService(Context context) {
		Intent intent = null;
		// Below API 14 the intent stays null, which callers treat as already authorized.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent = VpnService.prepare(context);
		}
		if (intent != null) {
			Log.i(TAG, "prepareVpnService: Not prepared intent=" + intent.toUri(0));
		}
		return intent;
	}

	private void establishVPNTunnel() {
		Intent intent = prepareVpnService(mContext);
		if (intent != null) {
			Log.w(TAG, "establishVPNTunnel: start system VpnService by intent: " + intent.toUri(0));
			startActivityForResult(intent, 36010);
		} else {
			Log.w(TAG, "establishVPNTunnel: call onActivityResult for START NC !");
			// With permission already granted, the result callback is called directly with
			// RESULT_OK, which starts NC and finishes the activity.
			onActivityResult(36010, Activity.RESULT_OK, intent);
		}
	}

	public static void startEstablishVpnNCTunnel(Context context, String remark) {
		//如果不需要VPNService授权，则直接启动NC；否则启动SPNCTunnelActivity.
		if (null != prepareVpnService(context)) {
			Log.w(TAG, "startEstablishVPNTunnel: start VPNTunnelActivity");
			Intent intent = new Intent(context, SPNCTunnelActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("remark", remark);
			context.startActivity(intent);
		} else {
			Log.w(TAG, "startEstablishVPNTunnel: start Action Start NC");
			startNC(context);
		}
	}
}
