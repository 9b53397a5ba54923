package com.welvobex.sslvpn.development.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.VpnAddrActivity;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * J: the saved gateway history of the first screen. VpnAddrActivity.saveVpnInfo (run when the
 * gateway's portal arrives) stores the gateway with the "save gateway"/"auto connect" boxes in
 * LoginInfoDB; the next start lists the saved gateways newest first and fills in the newest.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayHistoryTest {
    private Context context;

    @Before
    public void clearHistory() {
        context = RuntimeEnvironment.getApplication();
        LoginInfoDB.getInstance(context).deleteAll();
    }

    @After
    public void closeDb() {
        GlobalApp.alias_ip = "";
        DBHelper.closeDB();
    }

    /** What a successful connect to host:port does with the two boxes as the user left them. */
    private static void connected(VpnAddrActivity activity, String host, String port, boolean save, boolean auto)
            throws Exception {
        CheckBox saveBox = (CheckBox) activity.findViewById(R.id.save_gatway);
        CheckBox autoBox = (CheckBox) activity.findViewById(R.id.auto_connect_vpn);
        saveBox.setChecked(save);
        autoBox.setChecked(auto);
        GlobalApp.alias_ip = host;
        Field portVpn = VpnAddrActivity.class.getDeclaredField("portVpn");
        portVpn.setAccessible(true);
        portVpn.set(activity, port);
        Method save_ = VpnAddrActivity.class.getDeclaredMethod("saveVpnInfo", String.class, String.class);
        save_.setAccessible(true);
        save_.invoke(activity, host, port);
        Thread.sleep(5); // the records are ordered by their millisecond time
    }

    private static List<String> historyShown(VpnAddrActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_history_vpnaddr)).getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Map) {
                shown.add(((Map<?, ?>) item).get("ip") + "" + ((Map<?, ?>) item).get("port"));
            }
        }
        return shown;
    }

    @Test
    public void connectedGatewaysAreListedNewestFirstWithTheirFlags() throws Exception {
        ActivityController<VpnAddrActivity> first = Robolectric.buildActivity(VpnAddrActivity.class).setup();
        VpnAddrActivity activity = first.get();
        connected(activity, "gw-a.example", "443", true, true);
        connected(activity, "gw-b.example", "8443", true, false);
        connected(activity, "gw-c.example", "443", false, false);

        LoginInfoDB db = LoginInfoDB.getInstance(context);
        LoginInfo a = db.findByHostAndPort("gw-a.example", 443, 1);
        assertEquals(1, a.get_save_gatway());
        assertEquals(1, a.get_auto_connect());
        assertEquals(Arrays.asList("gw-b.example", "gw-a.example"), db.findHost(1));

        // reconnecting to a gateway updates its record: it moves to the top, the boxes replace the flags
        connected(activity, "gw-a.example", "443", true, false);
        assertEquals(Arrays.asList("gw-a.example", "gw-b.example"), db.findHost(1));
        assertEquals(0, db.findByHostAndPort("gw-a.example", 443, 1).get_auto_connect());
        // a gateway connected with "save gateway" off leaves the history, and has no auto connect
        connected(activity, "gw-b.example", "8443", false, false);
        assertEquals(Arrays.asList("gw-a.example"), db.findHost(1));
        assertEquals(0, db.findByHostAndPort("gw-b.example", 8443, 1).get_auto_connect());
        // alias addresses the gateway sent (ip@name) are dropped when it sends a new list
        connected(activity, "10.0.0.9@office", "443", false, false);
        assertEquals(Arrays.asList("10.0.0.9@office", "gw-a.example"), db.findHost(1));
        db.deleteAll("gw-a.example");
        assertNull(db.findByHost("10.0.0.9@office"));
        first.pause().stop(); // not destroy: the task root exits the process there

        // the next start shows the history and fills in the newest gateway
        VpnAddrActivity next = Robolectric.buildActivity(VpnAddrActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("gw-a.example:443"), historyShown(next));
        assertEquals("gw-a.example", ((EditText) next.findViewById(R.id.portal_ip)).getText().toString());
        assertEquals("443", ((EditText) next.findViewById(R.id.portal_port)).getText().toString());
        assertFalse(((CheckBox) next.findViewById(R.id.auto_connect_vpn)).isChecked());

        // the list's header and footer rows are no gateways: tapping them picks none
        ((EditText) next.findViewById(R.id.portal_ip)).setText("");
        ListView list = (ListView) next.findViewById(R.id.list_history_vpnaddr);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, list.getCount() - 1, 0);
        assertEquals("", ((EditText) next.findViewById(R.id.portal_ip)).getText().toString());
    }
}
