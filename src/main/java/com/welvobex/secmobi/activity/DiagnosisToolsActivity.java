/*
 * Screen of diagnostic tools: its rows merge and upload logs, package app files for sharing, open
 * the network check or the service list, and for the isOemMaipu build open the server connection
 * config. onCreate looks up the views and reads the islogin extra, which decides between fetching
 * the login ticket and hiding the service row. It then wires the click handlers, applies per-build
 * visibility and calls initDebugModeView last. The developer debug panel starts from the stored
 * debug-mode flag and is toggled by five taps on the about title, counted in
 * mAboutTitleClickCount. Any result from the config screen is passed straight back to this
 * activity's caller.
 */
package com.welvobex.secmobi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.utils.FileUtil;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.utils.ClientDebugUtil;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.ServerConnectConfigActivity;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.garvira.comm.utils.SPLogUtil;

public class DiagnosisToolsActivity extends Activity {

    private static final String TAG = "DiagnosisToolsActivity";
    private Context mContext;
    private LinearLayout linear_upload = null;
    private LinearLayout linear_share = null;
    private LinearLayout linear_network_check = null;
    private LinearLayout linear_services = null;
    private ImageView img_back = null;

    private LinearLayout mDeveloperDebugLayout;
    private CheckBox mDeveloperDebugModeCb;

    private TextView mAboutTitleTv = null;
    /**
     * Taps on the about title since the last toggle; reset to zero when it reaches five.
     */
    private int mAboutTitleClickCount = 0;
    private static final int MSG_END = 2423;
    private boolean islogin = false;
    /**
     * Login ticket sent with log uploads; it stays empty when not logged in or when the login
     * response chain is null.
     */
    private String ticket = "";
    /**
     * Last result code received from a started activity, reused as this activity's own result.
     */
    private int resultCode;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies Language.setLocale to the base context before the activity uses it, so resource
        // lookups go through the returned context.
        super.attachBaseContext(Language.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context, not the activity, is kept for toasts and the debug-mode
        // preference calls.
        mContext = getApplicationContext();
        setContentView(R.layout.activity_diagnosis_tools);
        // A missing extra counts as logged in, so a caller must pass false explicitly to hide the
        // service row.
        islogin = getIntent().getBooleanExtra("islogin", true);
        linear_upload = (LinearLayout) findViewById(R.id.linear_log_upload);
        linear_share = (LinearLayout) findViewById(R.id.linear_log_share);
        linear_network_check = (LinearLayout) findViewById(R.id.linear_chekc_network);
        linear_services = (LinearLayout) findViewById(R.id.linear_services_details);
        img_back = (ImageView) findViewById(R.id.img_back);

        mAboutTitleTv = (TextView) findViewById(R.id.about_text_title);
        mDeveloperDebugLayout = (LinearLayout) findViewById(R.id.developer_debug_layout);
        mDeveloperDebugModeCb = (CheckBox) findViewById(R.id.developer_debug_mode_cb);

        // OEM build: server address config entry, hidden when a flag extra is passed
        if (GlobalApp.isOemMaipu()) {
            LinearLayout maipu_change = (LinearLayout) findViewById(R.id.layout_server_connect_config);
            maipu_change.setVisibility(View.VISIBLE);
            // Any non-empty maipu_flag extra hides the entry; only a missing or empty one makes it
            // clickable.
            String maipu_flag = getIntent().getStringExtra("maipu_flag");
            if (TextUtils.isEmpty(maipu_flag)) {
                maipu_change.setVisibility(View.VISIBLE);
                maipu_change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DiagnosisToolsActivity.this, ServerConnectConfigActivity.class);
                        // Request code 200 is not checked in onActivityResult; whatever result
                        // code comes back is forwarded.
                        startActivityForResult(intent, 200);
                    }
                });
            } else maipu_change.setVisibility(View.GONE);
        }


        if (islogin) {
            try {
                // A null anywhere along this chain, such as no user data or no login response,
                // lands in the catch and leaves the ticket empty.
                ticket = PublicData.userData.getLoginResponse().getStringTicket();

            } catch (NullPointerException ex) {
                ticket = "";
            }
        } else {
            linear_services.setVisibility(View.GONE);
        }

        linear_upload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The logs are merged into one file first; its path is uploaded with the server
                // address, port and user name from GlobalApp.login_data, plus the ticket read in
                // onCreate.
                String filePath = FileUtil.mergeLog();
                SPLogUtil.uploadLog(DiagnosisToolsActivity.this, filePath, GlobalApp.login_data.server_addrs, GlobalApp.login_data.server_port, GlobalApp.login_data.username, ticket);

            }
        });

        linear_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zip path from mergeAPPFile is handed to FileUtil.shareFile together with the
                // provider name string and the share dialog title.
                String zip = FileUtil.mergeAPPFile(getApplicationContext());
                FileUtil.shareFile(DiagnosisToolsActivity.this, "com.welvobex.sslvpn.fileProvider", zip,
                        getString(R.string.title_share_log));
            }

        });

        linear_network_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DiagnosisToolsActivity.this, NetworkDetectionActivity.class);
                startActivity(intent);
            }
        });

        linear_services.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiagnosisToolsActivity.this, DiagnosisServiceListActivity.class);
                startActivity(intent);
            }
        });

        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // OEM builds: hide log upload or the service list
        if (GlobalApp.isOemJtyh()) {
            // The Jtyh build drops log upload; otherwise the CHD build drops the service list,
            // which may already be hidden when not logged in.
            linear_upload.setVisibility(View.GONE);
        } else if (GlobalApp.isOemCHD()) {
            {
                linear_services.setVisibility(View.GONE);
            }
        }

        // Must follow the findViewById calls above, since it uses the about title, the debug
        // layout and the checkbox.
        initDebugModeView();

    }

    private void toastMsg(int id) {
        toastMsg(mContext.getString(id));
    }

    private void toastMsg(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The panel's visibility is the only record of whether the debug view is shown; no separate
     * flag is kept.
     */
    private boolean isDeveloperDebugLayoutShown() {
        return mDeveloperDebugLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the debug layout when enabled and sets it to GONE otherwise, then optionally toasts
     * the new state; initDebugModeView passes false so the initial setup is silent.
     */
    private void setDeveloperDebugViewEnable(boolean enabled, boolean showToast) {
        int visibility = View.GONE;
        if (enabled) {
            visibility = View.VISIBLE;
        }
        mDeveloperDebugLayout.setVisibility(visibility);
        if (showToast) {
            toastMsg(enabled ? R.string.developer_debug_enabled_msg : R.string.developer_debug_disabled_msg);
        }
    }

    private void initDebugModeView() {
        boolean debugModeEnabled = ClientDebugUtil.isDeveloperDebugMode(mContext);
        Log.w(TAG, "initDebugModeView: debugModeEnabled=" + debugModeEnabled);
        // The checkbox is set before its listener is attached, so this initial setChecked does not
        // write the preference back.
        mDeveloperDebugModeCb.setChecked(debugModeEnabled);
        setDeveloperDebugViewEnable(debugModeEnabled, false);

        mDeveloperDebugModeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is persisted at once through ClientDebugUtil, independent of
                // whether the panel is visible.
                ClientDebugUtil.setLocalDeveloperDebugMode(mContext, isChecked);
            }
        });

        mAboutTitleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAboutTitleClickEvent();
            }
        });
    }

    private void initAboutTitleClickEvent() {
        // Example: taps one to four only count up; the fifth resets the count to zero and flips
        // the panel, and a tenth tap flips it back.
        mAboutTitleClickCount++;

        if (mAboutTitleClickCount >= 5) {
            mAboutTitleClickCount = 0;
            boolean isShowDeveloperDebug = isDeveloperDebugLayoutShown();
            setDeveloperDebugViewEnable(!isShowDeveloperDebug, true);

            // Debug view now shown: restore the log level from the server
            if (!isShowDeveloperDebug) {
                ClientDebugUtil.restoreSPLogLevelFromServer();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stored and set as this activity's result, so the caller of this screen receives what the
        // config screen returned.
        this.resultCode = resultCode;
        this.setResult(this.resultCode);
    }
}
