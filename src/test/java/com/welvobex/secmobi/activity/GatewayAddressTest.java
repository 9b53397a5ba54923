package com.welvobex.secmobi.activity;

import static com.welvobex.secmobi.activity.AppPath.dialogText;
import static com.welvobex.secmobi.activity.AppPath.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.activity.HistoryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The gateway address and port typed, kept in the history and picked again. */
@RunWith(RobolectricTestRunner.class)
public class GatewayAddressTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void addressSavedToHistoryAndPickedAgain() throws Exception {
        gw = AppPath.gateway();
        VpnAddrActivity a = AppPath.consented();
        AppPath.check(a, R.id.save_gatway, true);
        AppPath.check(a, R.id.auto_connect_vpn, true);
        AppPath.connect(a, AppPath.HOST, String.valueOf(gw.port()));
        AppPath.follow(a, LoginActivity.class);

        // the fields are emptied, then the gateway is picked from the history list
        AppPath.type(a, R.id.portal_ip, "");
        AppPath.type(a, R.id.portal_port, "");
        ((CheckBox) a.findViewById(R.id.save_gatway)).setChecked(false);
        ((CheckBox) a.findViewById(R.id.auto_connect_vpn)).setChecked(false);
        a.findViewById(R.id.btn_select).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, pick).setup().get();
        ListView list = (ListView) h.findViewById(R.id.history_list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(h.isFinishing());
        shadowOf(a).receiveResult(pick, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
        idle();

        assertEquals(AppPath.HOST, ((EditText) a.findViewById(R.id.portal_ip)).getText().toString());
        assertEquals(String.valueOf(gw.port()), ((EditText) a.findViewById(R.id.portal_port)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.save_gatway)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.auto_connect_vpn)).isChecked());
        assertEquals(Activity.RESULT_OK, shadowOf(h).getResultCode());
    }

    @Test
    public void badPortRefusedWithTheScreensMessage() throws Exception {
        gw = AppPath.gateway();
        VpnAddrActivity a = AppPath.consented();
        String[][] cases = {
                {"", a.getString(R.string.addrs_null)},
                {"65536", a.getString(R.string.portal_ip_msg)},
                {"65535", a.getString(R.string.portal_ip_msg)},
        };
        for (String[] c : cases) {
            ShadowDialog.reset();
            AppPath.connect(a, AppPath.HOST, c[0]);
            idle();
            assertTrue(c[0] + " -> " + dialogText(), dialogText().contains(c[1]));
        }
        // more than 5 digits cannot be typed: the field keeps 5
        AppPath.type(a, R.id.portal_port, "443000");
        assertEquals("44300", ((EditText) a.findViewById(R.id.portal_port)).getText().toString());
        Thread.sleep(300);
        assertEquals(1, gw.log().size());   // the gateway was never asked
        assertFalse(a.isFinishing());
    }
}
