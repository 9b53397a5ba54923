package com.welvobex.secmobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.service.PortalSession;
import com.welvobex.gateway.GatewayServer;
import com.welvobex.sslvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logout from the More tab returns to the address screen and ends the session at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    private int heartbeat(String ticket) throws Exception {
        GatewayReq req = new GatewayReq("sac_heartbeat");
        req.ticket_str = ticket;
        return AppPath.offMain(() -> GatewayBroker.request(req, AppPath.HOST, gw.port()).errcode);
    }

    @Test
    public void logoutFromTheMoreTabEndsTheSession() throws Exception {
        gw = AppPath.gateway();
        LoginActivity l = AppPath.toLogin(gw);
        AppPath.login(l, "alice", "Alice@2024");
        MainPageActivity m = AppPath.follow(l, MainPageActivity.class);
        AppPath.waitFor("the user data", () -> gw.log().contains("PMSG sac_get_userdata -> errcode=0"));
        String ticket = PortalSession.instance(null).me().ticketstr;
        assertEquals(0, heartbeat(ticket));

        m.findViewById(R.id.main_btn_tab_other).performClick();
        AppPath.idle();
        m.findViewById(R.id.exit_linear).performClick();
        AppPath.waitForDialog(m.getString(R.string.is_logout_app));
        AppPath.click(AppPath.dialog(), AlertDialog.BUTTON_POSITIVE);

        assertTrue(m.isFinishing());   // back to the address screen beneath
        AppPath.waitFor("the logout", () -> gw.log().contains("logout user=alice"));
        assertEquals(0x02000404, heartbeat(ticket));
    }
}
