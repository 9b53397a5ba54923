package com.garvira.sportal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.SPSacTag;
import com.garvira.sportal.gateway.msg.GatewayReq;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The session's gateway address (remembered for the next start, HA switch) and the login ticket
 * that every later request carries (GatewayReq JSON and TLV), as SPAuthModel and SPVPNClient use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalSessionTest {
    private Context mContext;
    private String mHost;
    private int mPort;
    private String mSni;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // as SPVPNClient.init / the SPAuthModel of a login do before the session is used
        SPApplication.spInitApp(RuntimeEnvironment.getApplication());
        mHost = PortalSession.vpnHost();
        mPort = PortalSession.vpnPort();
        mSni = PortalSession.vpnSNI();
    }

    @After
    public void tearDown() {
        PortalSession.instance(mContext).setLogin(null, null);
        PortalSession.setVpnAddress(mHost, mPort, mSni);
    }

    @Test
    public void gatewayAddressSurvivesRestartAndHaSwitchKeepsSni() throws Exception {
        PortalSession.setVpnAddress("vpn.example", 8443, "vpn.example");
        restartProcess();
        PortalSession.instance(mContext);
        assertEquals("vpn.example:8443 sni=vpn.example", address());

        PortalSession.setHaVpnAddress("10.2.2.2", 9443);
        assertEquals("10.2.2.2:9443 sni=vpn.example", address());
        PortalSession.setHaVpnAddress("", 1);
        assertEquals("10.2.2.2:9443 sni=vpn.example", address());
    }

    @Test
    public void loginTicketGoesIntoRequestsUntilLogout() throws Exception {
        PortalSession session = PortalSession.instance(mContext);
        SPUserInfo user = new SPUserInfo();
        user.username = "alice";
        user.ticketstr = "T-alice";
        Arrays.fill(user.ticket, (byte) 0x5a);
        session.setLogin(user, null);

        assertEquals("T-alice", new JSONObject(new GatewayReq("sac_heartbeat").makeJSONString()).getString("ticket"));
        GatewayReq own = new GatewayReq("sac_logout");
        own.ticket_str = "T-other";
        assertEquals("T-other", new JSONObject(own.makeJSONString()).getString("ticket"));
        ByteBuffer tlv = new GatewayReq(SPSacTag.NC_ACESS, false).build(ByteBuffer.allocate(64));
        byte[] sent = new byte[SPSacTag.TICKETLEN];
        tlv.position(8);
        tlv.get(sent);
        assertArrayEquals(user.ticket, sent);
        assertEquals("alice", session.onlineInfo().username);

        session.setLogin(null, null);
        assertFalse(session.isLogin());
        assertNull(session.onlineInfo());
        assertFalse(new JSONObject(new GatewayReq("sac_heartbeat").makeJSONString()).has("ticket"));
        // without a session ticket the one stored at login is used
        SPUserInfo.updateTicketInfo("T-stored");
        assertEquals("T-stored", new JSONObject(new GatewayReq("sac_heartbeat").makeJSONString()).getString("ticket"));
    }

    private static String address() {
        return PortalSession.vpnHost() + ":" + PortalSession.vpnPort() + " sni=" + PortalSession.vpnSNI();
    }

    /** What a new process starts with: no instance and no address in memory. */
    private static void restartProcess() throws Exception {
        set("sInstance", null);
        set("sVpnHost", "");
        set("sVpnPort", 443);
        set("sVpnSNI", "");
    }

    private static void set(String name, Object value) throws Exception {
        Field f = PortalSession.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
