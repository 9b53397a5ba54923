package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.tool.PublicData;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** After login the user data loads — the home tab's services, device binding, the expiry notice. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Before
    public void freshProcess() {
        PublicData.userDataRsp = null;   // a static the previous test's login filled
    }

    static List<String> services(MainPageActivity m) {
        ListAdapter adapter = ((ListView) m.findViewById(R.id.home_service_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((ServiceExt) adapter.getItem(i)).getService_name());
        return names;
    }

    static void waitForServices(MainPageActivity m, String... names) throws Exception {
        AppPath.waitFor("services " + Arrays.toString(names) + ", shown " + services(m),
                () -> services(m).equals(Arrays.asList(names)));
    }

    static MainPageActivity loggedIn(GatewayServer gw, String user, String password) throws Exception {
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, user, password);
        return AppPath.follow(l, MainPageActivity.class);
    }

    @Test
    public void homeTabListsTheUsersServicesAfterTheExpiryNotice() throws Exception {
        gw = AppPath.gateway(d -> d.getJSONArray("users").getJSONObject(0).put("expired_in", 5));
        MainPageActivity m = loggedIn(gw, "alice", "Alice@2024");
        AppPath.waitForDialog("您的账号将在 5 天后过期");
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_NEGATIVE);
        waitForServices(m, "办公门户", "邮件系统", "内网全通", "远程桌面", "文件共享");
    }

    @Test
    public void deviceBoundWhenTheGatewayAsks() throws Exception {
        gw = AppPath.gateway(d -> d.getJSONArray("users").getJSONObject(4).put("auth", new JSONArray("[1, 2]")));
        MainPageActivity m = loggedIn(gw, "erin", "Erin@2024");
        AppPath.waitForDialog(m.getString(R.string.host_bind_msg));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_NEGATIVE);   // confirm
        waitForServices(m, "邮件系统", "远程桌面");
        assertTrue(gw.log().toString(), gw.log().toString().contains("TLV 0x02000206 -> result=0x0"));
    }
}
