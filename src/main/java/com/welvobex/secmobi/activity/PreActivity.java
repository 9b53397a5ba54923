/*
 * Entry screen offering three ways forward: launching one of two other apps by package name with a
 * deep-link URI, or opening VpnAddrActivity for account sign-in. The data URI of the starting
 * intent is kept in zsszUri and forwarded unchanged to VpnAddrActivity. Each launch of another app
 * first checks and logs whether the package is installed, then tries the start and logs any
 * exception instead of crashing. Back does not close the screen directly but asks for confirmation
 * in a message box.
 */
package com.welvobex.secmobi.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.R;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;

public class PreActivity extends BaseActivity {

    /**
     * Data URI of the launching intent, possibly null, passed on to VpnAddrActivity.
     */
    private Uri zsszUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button btn_next = (Button) findViewById(R.id.btn_pull_weWork);
        Button btn_store = (Button) findViewById(R.id.btn_pull_weWorkLocal);
        Button account_btn = (Button) findViewById(R.id.btn_pull_accountAuth);

        zsszUri = getIntent().getData();

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs when the package is absent; the launch below is tried regardless, and a
                // failure to start is caught and logged.
                isApkInstalled(getApplicationContext(), "com.tencent.wework");
                try {
                    Intent it = new Intent();
                    it.setPackage("com.tencent.wework");
                    Uri uri = Uri.parse("wxwork://jsapi/vpn_result?errcode=");
                    it.setData(uri);
                    it.putExtra("", "");
                    // FLAG_ACTIVITY_NEW_TASK starts the target app in its own task rather than on
                    // top of this one.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) {
                    log.e("pullWeWork error:" + e.toString());
                }
            }
        });

        btn_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isApkInstalled(getApplicationContext(), "com.zwfw.YueZhengYi");
                try {
                    Intent it = new Intent();
                    it.setPackage("com.zwfw.YueZhengYi");
                    Uri uri = Uri.parse("wxworklocal://");
                    it.setData(uri);
                    it.putExtra("", "");
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) {
                    log.e("pullWeWorkLocal error:" + e.toString());
                }
            }
        });

        account_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PreActivity.this, VpnAddrActivity.class);
                intent.setPackage(getPackageName());
                // Forwards the launching URI so VpnAddrActivity receives the same data this screen
                // was started with.
                intent.setData(zsszUri);
                startActivity(intent);
            }
        });

    }

    /**
     * Returns true when the package manager knows the package, and false for an empty name or when
     * the lookup throws NameNotFoundException; GET_UNINSTALLED_PACKAGES also matches packages
     * uninstalled with their data kept.
     */
    public boolean isApkInstalled(Context context, String packagename) {
        if (TextUtils.isEmpty(packagename)) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            log.e("package " + packagename + " not installed. error: " + e.toString());
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        // Back does not finish directly; the screen closes only through the listener's
        // onDismissNegative, which first cancels every notification this app has posted.
        SPPopupMsgBox.msgbox(
                this,
                getResources().getString(R.string.point_title),
                getResources().getString(R.string.logout_comfirm),
                new SPPopupClosedListener() {
                    public void onDismissNegative(DialogInterface dialog) {
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancelAll();

                        PreActivity.this.finish();
                    }

                },
                getResources().getString(R.string.cancel),
                getResources().getString(
                        R.string.rdp_yes), null);
    }

    @Override
    protected int getLayout() {
        // Layout id supplied to BaseActivity through this override.
        return R.layout.activity_pre;
    }
}
