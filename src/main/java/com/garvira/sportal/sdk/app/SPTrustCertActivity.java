/*
 * Extends the SSL SDK's trust-certificate activity so the text the parent builds for a certificate
 * is logged, and adds a static launcher for the trust prompt. The launcher hands only the first
 * certificate of the chain and the URL to SslUiDispatcher.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mobile.emm.ssl.sdk.ui.SslUiDispatcher;
import com.mobile.emm.ssl.sdk.ui.TrustCertActivity;
import com.garvira.sportal.log.Log;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SPTrustCertActivity extends TrustCertActivity {
	private final static String TAG = "SPTrustCertActivity";
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public String format(X509Certificate cert) {
		String certInfo = super.format(cert);
		Log.d(TAG, "format: certInfo=" + certInfo);
		return certInfo;
	}

	// 用证书链中的首个证书和URL拉起信任证书弹窗
	public static void startPromptTrustCertActivity(Context context, X509Certificate[] certChain, String url) {
		// This guard protects the certChain[0] access below. A null or empty chain only logs a
		// warning, and no prompt appears.
		if(certChain == null || certChain.length == 0) {
			Log.w(TAG, "startPromptTrustCertActivity: Invalid certs="+Arrays.toString(certChain));
			return;
		}

		SslUiDispatcher.startTrustCertActivity(context, certChain[0], url);
	}
}
