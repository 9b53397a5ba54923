package com.welvobex.sslvpn.development.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.welvobex.sslvpn.R;

/**
 * 使用帮助
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.help_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
