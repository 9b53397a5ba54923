/*
 * Builds and shows AlertDialogs for an activity, with optional positive and negative buttons wired
 * to an OnAlertListener. Instance methods keep one dialog at a time in mAlertDialog, dismissing
 * the previous one before showing the next, and destroy() dismisses it during teardown. The static
 * showAlertDialog does the work: it creates the dialog, adds buttons only for non-empty labels,
 * shows it, then restyles buttons, message and title and sets the window height to 70% of the
 * display. A static flag shared by all instances decides whether button text is painted black.
 */
package com.welvobex.secmobi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.R;

import java.lang.reflect.Field;

/**
 * UI controller.
 */
public class UiController {

	/**
	 * Application context set in the constructor; getResources reads this field directly, without
	 * the null fallback that getContext applies.
	 */
	Context mContext;

	Activity mActivity;

	AlertDialog mAlertDialog;

	/**
	 * Process-wide setting read by every showAlertDialog call after the dialog is shown; it
	 * defaults to black button text.
	 */
	static boolean sAlertDialogButtonColorBlack = true;

	// =================================================================================================================
	// Constructor

	public UiController(Activity activity) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
	}

	// =================================================================================================================
	// init

	public Context getContext() {
		// Falls back to the activity's application context if the field is null; the constructor
		// normally fills it already.
		if (mContext == null)
			mContext = getActivity().getApplicationContext();
		return mContext;
	}

	public Activity getActivity() {
		return mActivity;
	}

	Resources getResources() {
		return mContext.getResources();
	}

	// =================================================================================================================
	// Basic

	public static void setAlertDialogButtonColorBlack(boolean isBlack) {
		sAlertDialogButtonColorBlack = isBlack;
	}

	public void dismissAlertDialog() {
		if (mAlertDialog != null) {
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			// The field is cleared even when the dialog was no longer showing, so a repeated call
			// does nothing.
			mAlertDialog = null;
		}
	}

	public void destroy() {
		dismissAlertDialog();
	}

	// =================================================================================================================
	// AlertMsg

	public void showNegativeAlertMsg(String title, CharSequence message, String negativeButtonText) {
		showNegativeAlertMsg(title, message, negativeButtonText, null);
	}

	public void showNegativeAlertMsg(String title, CharSequence message, String negativeButtonText,
			OnAlertListener listener) {
		showAlertMsgCommon(title, message, null, negativeButtonText, listener);
	}

	public void showPositiveAlertMsg(String title, CharSequence message, String positiveButtonText) {
		showPositiveAlertMsg(title, message, positiveButtonText, null);
	}

	public void showPositiveAlertMsg(String title, CharSequence message, String positiveButtonText,
			OnAlertListener listener) {
		showAlertMsgCommon(title, message, positiveButtonText, null, listener);
	}

	/**
	 * A null label leaves that button out, which is how the negative-only and positive-only
	 * variants are built on this one method.
	 */
	public void showAlertMsgCommon(String title, CharSequence message, String positiveButtonText,
			String negativeButtonText, OnAlertListener listener) {
		dismissAlertDialog();
		mAlertDialog = showAlertDialog(getActivity(), title, message, positiveButtonText, negativeButtonText, listener);
	}

	public static AlertDialog showAlertDialog(Activity activity, String title, CharSequence message,
			String positiveButtonText, String negativeButtonText, OnAlertListener listener) {
		// Uses defaults of a dialog cancelable by the back key and buttons that cancel the dialog
		// before calling the listener.
		return showAlertDialog(activity, title, message, positiveButtonText, negativeButtonText, true, true, listener);
	}

	public static AlertDialog showAlertDialog(Activity activity, String title, CharSequence message,
			String positiveButtonText, String negativeButtonText, boolean cancelable, final boolean clickCancelAuto,
			final OnAlertListener listener) {

		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		// Touches outside the dialog never close it; the cancelable flag only governs the back
		// key.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(cancelable);

		if (!TextUtils.isEmpty(title)) {
			alertDialog.setTitle(title);
		}

		if (!TextUtils.isEmpty(message)) {
			alertDialog.setMessage(message);
		}

		if (!TextUtils.isEmpty(positiveButtonText)) {
			alertDialog.setButton(alertDialog.BUTTON1, positiveButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With clickCancelAuto the dialog is cancelled before the listener runs, so
					// the listener receives an already closed dialog.
					if (clickCancelAuto)
						alertDialog.cancel();
					if (listener != null)
						listener.onPositiveButtonClick(dialog, which);
				}
			});
		}
		if (!TextUtils.isEmpty(negativeButtonText)) {
			alertDialog.setButton(alertDialog.BUTTON2, negativeButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickCancelAuto)
						alertDialog.cancel();
					if (listener != null)
						listener.onNegativeButtonClick(dialog, which);
				}
			});
		}
		// show() has to come before getButton, because an AlertDialog creates its buttons only
		// when it is shown.
		alertDialog.show();

		Button bt1 = alertDialog.getButton(DialogInterface.BUTTON1);
		Button bt2 = alertDialog.getButton(DialogInterface.BUTTON2);
		if (sAlertDialogButtonColorBlack) {
			bt1.setTextColor(Color.BLACK);
			bt2.setTextColor(Color.BLACK);
		}

		//background
		bt1.setBackgroundResource(R.drawable.common_dislog_bg);
		bt2.setBackgroundResource(R.drawable.common_dislog_bg);

		// change alertdialog style
		try {
			// Reaches into the dialog's internal controller by reflection to shrink the message
			// text and to centre and blacken the title; any failure, such as a field name the
			// platform lacks, is only logged and the dialog is still sized and returned.
			Field field = AlertDialog.class.getDeclaredField("mAlert");
			field.setAccessible(true);
			Object obj = field.get(alertDialog);

			field = obj.getClass().getDeclaredField("mMessageView");
			field.setAccessible(true);
			TextView mMessageView = (TextView) field.get(obj);
			// Text size 10 is in sp, the default unit of setTextSize(float).
			mMessageView.setTextSize(10);

			field = obj.getClass().getDeclaredField("mTitleView");
			field.setAccessible(true);
			TextView txt_title = (TextView) field.get(obj);
			txt_title.setTextColor(activity.getResources().getColor(R.color.black));
			txt_title.setGravity(Gravity.CENTER);

		} catch (Throwable e) {
			log.e("showAlertDialog failed: " + e, e);
		}

		Window dialogWindow = alertDialog.getWindow();
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Example: on a display 1920 pixels high the window height becomes 1344; the int cast
		// drops any fraction.
		lp.height = (int) (display.getHeight() * 0.7);
		dialogWindow.setAttributes(lp);

		return alertDialog;
	}
}
