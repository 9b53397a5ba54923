package com.garvira.sportal.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvobex.secmobi.activity.AppPath;
import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.welvobex.gateway.GatewayServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/**
 * A real PMSG exchange, app → local proxy of the native library → gateway, through the
 * app's own GatewayBroker.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayBrokerExchangeTest {
    private GatewayServer gw;

    @After
    public void stop() {
        if (gw != null) gw.stop();
    }

    @Test
    public void portalFetchedThroughTheProxy() throws Exception {
        gw = GatewayServer.start(0);
        SPApplication.init(RuntimeEnvironment.getApplication());
        GatewayRsp rsp = AppPath.offMain(() -> GatewayBroker.request(new GatewayReq("sac_get_portal"), "127.0.0.1", gw.port()));

        assertEquals(rsp.errmsg, 0, rsp.errcode);
        JSONArray sdk = rsp.json.getJSONArray("auth_list");          // what the SDK reads
        JSONArray app = rsp.orgRspJson.getJSONArray("AuthList");     // what the app's actions read
        assertTrue(sdk.length() >= 7);   // every server of the data file, in both layers
        assertEquals(sdk.length(), app.length());
        assertEquals("本地认证", sdk.getJSONObject(0).getString("name"));
        assertEquals("本地认证", app.getJSONObject(0).getString("AuthName"));
        assertTrue(gw.log().contains("PMSG sac_get_portal -> errcode=0"));
    }

    @Test
    public void gatewayErrorsAndAnUnreachableGateway() throws Exception {
        gw = GatewayServer.start(0);
        SPApplication.init(RuntimeEnvironment.getApplication());
        GatewayRsp unknown = AppPath.offMain(() -> GatewayBroker.request(new GatewayReq("sac_no_such"), "127.0.0.1", gw.port()));
        assertEquals(0x02000407, unknown.errcode);
        assertTrue(unknown.errmsg, !unknown.errmsg.isEmpty());   // the client's own text for the code

        // a gateway that drops the connection
        try (ServerSocket dead = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try {
                    while (true) dead.accept().close();
                } catch (Exception e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
            GatewayRsp down = AppPath.offMain(() -> GatewayBroker.request(new GatewayReq("sac_get_portal"), "127.0.0.1",
                    dead.getLocalPort()));
            assertEquals(0x0FFFFFFF, down.errcode);
        }
    }
}
