package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garvira.libsportal.R;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;

/**
 * Sets or resets the gesture password (SPGestureControl.configGesture). A stored pattern must be
 * drawn first; the screen closes once the new one is saved.
 */
public class SPGestureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPGestureHolder holder = SPGestureHolder.buildSetup(this, new SPGestureHolder.OnSPGestureCallback() {
            @Override
            public void OnGestureClose(int code) {
                finish();
            }
        });
        setContentView(holder.getView());
        View back = findViewById(R.id.sportal_guesture_btn_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
