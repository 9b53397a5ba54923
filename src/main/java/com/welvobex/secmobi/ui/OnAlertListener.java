/*
 * Callback pair that UiController's dialogs invoke when their negative or positive button is
 * clicked.
 */
package com.welvobex.secmobi.ui;

import android.content.DialogInterface;

public interface OnAlertListener {
	public void onNegativeButtonClick(DialogInterface dialog, int which);

	public void onPositiveButtonClick(DialogInterface dialog, int which);
}
