package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvira.libsportal.R;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

/**
 * Opened from the "secure connection" notification: shows the tunnel state and lets the user
 * disconnect it or change the gesture password.
 */
public class SPNotificationActivity extends Activity {

    private TextView mTunnelText;
    private ImageView mTunnelImage;
    private View mGestureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sportal_activity_notification);
        mTunnelText = (TextView) findViewById(R.id.sportal_notify_tunnel);
        mTunnelImage = (ImageView) findViewById(R.id.sportal_notify_tunnel_img);
        mGestureView = findViewById(R.id.sportal_notify_gesture);

        mGestureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPGestureControl.configGesture(SPNotificationActivity.this);
            }
        });
        findViewById(R.id.sportal_notify_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPNCServiceManagement.stopNC(SPNotificationActivity.this);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        int state = SPNCServiceManagement.getNCState();
        String text;
        switch (state) {
            case SPNCServiceManagement.STATE_CONNECTED:
                text = "安全连接已建立";
                break;
            case SPNCServiceManagement.STATE_CONNECTING:
                text = "安全连接建立中";
                break;
            case SPNCServiceManagement.STATE_STOPED:
                text = "安全连接已断开";
                break;
            default:
                text = "安全连接异常";
                break;
        }
        mTunnelText.setText(text);
        // The icon shows only while the tunnel is up.
        mTunnelImage.setVisibility(state == SPNCServiceManagement.STATE_CONNECTED ? View.VISIBLE : View.INVISIBLE);
        mGestureView.setVisibility(SPGestureControl.isEnabled() ? View.VISIBLE : View.GONE);
    }
}
