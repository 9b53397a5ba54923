package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.welvobex.sslvpn.R;

/**
 * 远程桌面本地设置：会话分辨率(适应横屏/竖屏)，保存在 bookmark.resolution。
 */
public class RDPLocalSetting extends Activity {
    private static final String PREFS_NAME = "com.welvobex.sslvpn_preferences";
    private static final String KEY_RESOLUTION = "bookmark.resolution";
    private static final String FITSCREEN_LAND = "fitscreen_land";
    private static final String FITSCREEN_PORT = "fitscreen_port";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rdp_local_setting);
        findViewById(R.id.rdp_setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        RadioGroup group = (RadioGroup) findViewById(R.id.rdp_resolution_group);
        group.check(FITSCREEN_LAND.equals(prefs.getString(KEY_RESOLUTION, FITSCREEN_PORT))
                ? R.id.rdp_resolution_land : R.id.rdp_resolution_port);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String value = checkedId == R.id.rdp_resolution_land ? FITSCREEN_LAND : FITSCREEN_PORT;
                prefs.edit().putString(KEY_RESOLUTION, value).apply();
            }
        });
    }
}
