package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J8: hardware-key signature login with no key device present: the client's own errors, no login sent. */
@RunWith(RobolectricTestRunner.class)
public class HardwareKeyLoginTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void withoutTheKeyDeviceTheCertificateCannotBeReadAndThePinIsRefused() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AuthPath.chooseServer(l, "硬件证书");
        assertFalse(AuthPath.shown(l, R.id.linear_user));
        TextView info = (TextView) l.findViewById(R.id.login_key_cert_info_text);
        AppPath.waitFor("the key's certificate info", () -> info.getText().toString().contains("获取硬件证书信息失败"));
        assertTrue(info.getText().toString(), info.getText().toString().contains("未检测到硬件密钥设备"));

        l.findViewById(R.id.login_button).performClick();
        AppPath.waitForDialog("PIN码校验失败");
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        field(pin.getWindow().getDecorView()).setText("123456");
        AppPath.click(pin, AlertDialog.BUTTON_POSITIVE);
        AppPath.waitForDialog("PIN码校验失败");
        assertFalse(gw.log().toString(), gw.log().stream().anyMatch(s -> s.startsWith("PMSG sac_auth")));
    }
}
