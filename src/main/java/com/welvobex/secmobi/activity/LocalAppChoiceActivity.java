package com.welvobex.secmobi.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.welvobex.secmobi.frag.HomeTabFrag;
import com.welvobex.secmobi.model.LocalAppGridView;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;

import java.util.Map;

/**
 * Picks the local apps shown for quick launch on the home tab: all installed apps, checked ones
 * are kept in the quick-launch preferences (one boolean per package).
 */
public class LocalAppChoiceActivity extends FragmentActivity {
    private SharedPreferences sp;
    private LocalAppGridView gridView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Language.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_local_app_choice);
        sp = getSharedPreferences(HomeTabFrag.QUICK_LAUNCH_PREFS, Context.MODE_PRIVATE);
        gridView = new LocalAppGridView((LinearLayout) findViewById(R.id.local_app_choice_tip),
                (GridView) findViewById(R.id.local_app_choice_grid), this, sp, false);
        findViewById(R.id.local_app_choice_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.local_app_choice_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                finish();
            }
        });
    }

    private void save() {
        SharedPreferences.Editor editor = sp.edit().clear();
        for (Map.Entry<String, Boolean> e : gridView.getAppListMap().entrySet()) {
            editor.putBoolean(e.getKey(), e.getValue());
        }
        editor.apply(); // the home tab rereads it in onResume
    }
}
