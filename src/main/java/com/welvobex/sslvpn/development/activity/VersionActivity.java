package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvira.PLog;
import com.welvobex.sslvpn.R;

/**
 * 关于：应用名称与版本
 */
public class VersionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        findViewById(R.id.version_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String version = getString(R.string.client_version_name);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = getString(R.string.version_format, getString(R.string.client_version_name), info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            PLog.w("VersionActivity: " + e);
        }
        ((TextView) findViewById(R.id.version_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.version_text)).setText(version);
    }
}
