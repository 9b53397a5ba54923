/*
 * Presents a portal's welcome message in an AlertDialogFragment and acts on a URL found in it.
 * alertWelcomeMsg extracts the URL and chooses the confirm label (open, copy or plain confirm); on
 * confirm, handleAlertConfirm opens the URL in a resolved activity, copies it to the clipboard,
 * or, when there is no URL, calls the finish callback. The callback passed to alertWelcomeMsg, not
 * the mCallback field, is the one notified. Parsing, activity resolution and clipboard work go
 * through VpnClientParser, and outcomes are reported with toasts on the application context.
 */
package com.welvobex.secmobi.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.frag.AlertDialogFragment;
import com.welvobex.secmobi.utils.VpnClientParser;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.GetPortal;

public class WelcomeHelper {

	private Context mContext;

	private FragmentActivity mActivity;

	private ICallback mCallback;

	public static interface ICallback {
		public void onWelcomeFinishes();
	}

	// ===============================================================================================================
	// Constructor

	public WelcomeHelper(FragmentActivity activity, ICallback callback) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mCallback = callback;
	}

	public WelcomeHelper(FragmentActivity activity) {
		this(activity, null);
	}

	public void setCallback(ICallback callback) {
		mCallback = callback;
	}

	public String getString(int resId) {
		// A missing activity yields empty labels instead of a null dereference.
		return mActivity != null ? mActivity.getString(resId) : "";
	}

	// ===============================================================================================================
	// Impl

	public void showAlertFragment(String title, String msg, String msg2, String positiveButton, String negativeButton,
			AlertDialogFragment.ICallback alertShowCallback) {

		AlertDialogFragment.showFragment(mActivity, title, msg, msg2, positiveButton, negativeButton,
				alertShowCallback);
	}

	public void toastMsg(String msg) {
		com.garvira.comm.utils.ToastUtils.show(mContext, msg);
	}

	public void alertWelcomeMsg(GetPortal gp, ICallback cb) {
		// A null portal skips the dialog and reports finish at once, so the caller's flow still
		// continues.
		if (gp == null) {
			log.w("alertWelcomeMsg failed: portal is null");
			if (cb != null)
				cb.onWelcomeFinishes();
			return;
		}

		String welcomeMsg = gp.getWelcome_msg();
		String url = parseWelcomeUrl(welcomeMsg);
		String title = getString(R.string.point_title);
		String urlParsed = "parsed url=" + url;
		String btn_confirm = getString(R.string.button_confirm);
		String btn_cancel = getString(R.string.cancel);

		final String finalUrl = url;
		// These locals are final so the anonymous fragment callback can capture them for
		// handleAlertConfirm.
		final boolean hasUrl = !TextUtils.isEmpty(url);
		// Decides between opening and copying: it checks whether some activity can view the URL.
		final boolean openUrl = checkViewUrlActivity(url);
		log.i("alertWelcomeMsg: welcome_msg=%s, url=%s, hasUrl=%b, openUrl=%b",welcomeMsg, url, hasUrl, openUrl);
		// Label choice: a URL with a viewer gives vpn_open_url, a URL without one gives
		// vpn_copy_url, and no URL gives button_confirm.
		showAlertFragment(title, welcomeMsg, urlParsed,
				hasUrl ? (openUrl ? getString(R.string.vpn_open_url) : getString(R.string.vpn_copy_url))
						: btn_confirm,
				btn_cancel, new AlertDialogFragment.ICallback() {

					@Override
					public void onAlertConfirm() {
						handleAlertConfirm(finalUrl, hasUrl, openUrl, cb);
					}

					@Override
					public void onAlertCancel() {
						if (cb != null)
							cb.onWelcomeFinishes();
					}

				});
	}

	private void handleAlertConfirm(String url, boolean hasUrl, boolean openUrl, ICallback cb) {
		// Only the no-URL branch calls onWelcomeFinishes; opening or copying a URL does not notify
		// cb.
		if (hasUrl) {
			if (openUrl) {
				log.i("handleAlertConfirm: Open system browser to open url");
				openWelcomeUrl(url);
			} else {
				log.i("handleAlertConfirm: copy url text To clipboard");
				copyTextToClipboard(url);
			}
		} else {
			log.i("handleAlertConfirm: has no url, callback onWelcomeFinishes()");
			if (cb != null)
				cb.onWelcomeFinishes();
		}
	}

	public String parseWelcomeUrl(String ss) {
		String url = "";
		try {
			url = VpnClientParser.parseUrlFromText(ss);
			// A null or empty result shows a toast and returns empty; if the parser throws, url
			// keeps its initial empty value, so callers get an empty string, not null, on every
			// failure.
			if (TextUtils.isEmpty(url)) {
				log.w("parseWelcomeUrl failed for welcome_msg= " + ss);
                toastMsg(getString(R.string.vpn_parse_welcome_url_failed_msg));
                return "";
			}
		} catch (Exception e) {
			log.e("parseWelcomeUrl failed: " + e, e);
			toastMsg(getString(R.string.vpn_parse_welcome_url_failed_msg) + ": " + e);
		}
		return url;
	}

	private boolean openWelcomeUrl(String url) {
		log.d("openWelcomeUrl: url=" + url);
		if (TextUtils.isEmpty(url)) {
			log.w("openWelcomeUrl: welcome_msg url is em,pty.");
			return false;
		}
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// The explicit component sends the intent to the resolved activity, and NEW_TASK is
			// needed because the start uses the application context rather than an activity.
			ComponentName componentName = resolveActivityComponent(intent);
			if (componentName != null) {
				log.d("openWelcomeUrl: resolved activity component=" + componentName);
				intent.setComponent(componentName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				log.d("openWelcomeUrl: intent=" + intent.toUri(0));
				mContext.startActivity(intent);
				return true;
			} else {
				// With no handling activity the URL goes to the clipboard, the same as the copy
				// path.
				log.w("openWelcomeUrl: resolved component is null, copy url text To clipboard");
				copyTextToClipboard(url);
				return false;
			}
		} catch (Exception e) {
			// Malformed URIs or start failures end here and are reported as a toast instead of
			// being thrown to the dialog callback.
			log.e("openWelcomeUrl failed: " + e, e);
			toastMsg(getString(R.string.vpn_failed_to_open_browser) + ": " + e);
			return false;
		}
	}

	public boolean checkViewUrlActivity(String url) {
		return VpnClientParser.checkViewUrlActivity(mContext, url);
	}

	public ComponentName resolveActivityComponent(Intent intent) {
		return VpnClientParser.resolveActivityComponent(mContext, intent);
	}

	public void copyTextToClipboard(String text) {
		// On success the toast shows the copied URL through the vpn_url_copied_msg format;
		// otherwise it tells the user to open a browser manually.
		if (VpnClientParser.copyTextToClipboard(mContext, "welcome message url", text)) {
			log.i("openWelcomeUrl: url is copied");
			toastMsg(String.format(getString(R.string.vpn_url_copied_msg), text));
		} else {
			log.i("openWelcomeUrl: url is not copied, open browser to input url");
			toastMsg(getString(R.string.vpn_open_browser_from_launcher_manually_msg));
		}
	}
}
