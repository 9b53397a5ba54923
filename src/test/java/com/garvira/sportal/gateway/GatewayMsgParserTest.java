package com.garvira.sportal.gateway;

import static org.junit.Assert.assertEquals;

import com.garvira.sportal.entry.SPServiceInfo;
import com.welvobex.sslvpn.development.action.JsonUserDataAction;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.model.UserDataResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The service list of the user data (JsonUserDataAction) gets its access name from servername or
 * the first server ip and its ports from typeport (GatewayMsgParser); an NC service then goes to
 * the tunnel with the first address and port (ServiceExt.toSPServiceInfo).
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayMsgParserTest {

    @Test
    public void servicesGetAccessNameAndPortsFromServerFields() throws Exception {
        JSONObject userdata = new JSONObject()
                .put("need_bind", 0).put("machineid", "m1").put("authserid", 1).put("compress", 0)
                .put("devtime", 0).put("domain", "").put("expires", 0).put("iphost_list", new JSONArray())
                .put("userid", 7).put("username", "alice").put("userpass", "").put("wol_list", "")
                .put("servicelist", new JSONArray()
                        .put(service(1, 0, "", "10.0.0.5|10.0.0.6", "tcp:8080|tcp: 9000 - 9010|udp:x"))
                        .put(service(2, 1, "", "10.1.0.0|10.1.0.9", "tcp:1-65535"))
                        .put(service(3, 4, " rdp.corp ", "10.2.0.9", "tcp:3389")));

        UserDataResponse rsp = JsonUserDataAction.parseUserData(userdata);
        assertEquals(0, rsp.getResult());
        List<ServiceExt> services = rsp.getService_ext_list();
        assertEquals(3, services.size());

        assertEquals("10.0.0.5 8080,9000-9010", describe(services.get(0)));
        assertEquals(" 1-65535", describe(services.get(1)));
        assertEquals("rdp.corp 3389", describe(services.get(2)));

        SPServiceInfo nc = services.get(1).toSPServiceInfo(false);
        assertEquals("10.1.0.0:1", nc.ipaddr + ":" + nc.port);

        // a reply that lacks a required key is no success
        userdata.remove("machineid");
        assertEquals(-1, JsonUserDataAction.parseUserData(userdata).getResult());
    }

    private static JSONObject service(int id, int access, String servername, String serverip, String typeport)
            throws Exception {
        return new JSONObject().put("id", id).put("accesstype", access).put("name", "s" + id).put("path", "/")
                .put("servername", servername).put("serverip", serverip).put("servicetype", 1)
                .put("service_from", 0).put("typeport", typeport).put("throughput", 0)
                .put("throughput_yn", 0).put("client_hide", 0).put("sort", id);
    }

    private static String describe(ServiceExt s) {
        return s.getServer_name() + " " + s.ports_str;
    }
}
