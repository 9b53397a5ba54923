/*
 * Dialog button handler: it dismisses the dialog, then has the owning MainPageActivity send the
 * gateway logout and finish back to the first screen.
 */
package com.welvobex.secmobi.activity;

import android.content.DialogInterface;

class LogoutOnClickListener implements DialogInterface.OnClickListener {
    final MainPageActivity activity;

    LogoutOnClickListener(MainPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        activity.sendLogoutMessage();
        activity.quitToFirstWindow();
    }
}
