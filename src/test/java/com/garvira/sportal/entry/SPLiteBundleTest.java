package com.garvira.sportal.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvira.sportal.gateway.msg.GatewayReq;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login extras (strings from the caller's properties, as SPAuthSDKTask builds them) merge into a
 * request's data (GatewayReq.putExtra) and become its JSON with their types; SPAuthModel reads
 * flags back from them as numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class SPLiteBundleTest {

    @Test
    public void extrasMergeIntoRequestJsonKeepingTypes() throws Exception {
        SPLiteBundle extras = new SPLiteBundle();
        extras.put("extra_sac_auth_sub_flag", "1");
        extras.put("port", "443");

        GatewayReq req = new GatewayReq("sac_auth");
        req.ticket_str = "T";
        req.data.put("port", 8443);
        req.data.put("AccessMethod", 20);
        req.data.put("device_info", new JSONObject().put("os", "android"));
        req.putExtra(extras);

        JSONObject json = new JSONObject(req.makeJSONString());
        assertEquals("443", json.get("port"));             // the merged bundle wins
        assertEquals(20, json.get("AccessMethod"));         // numbers stay numbers
        assertEquals("android", json.getJSONObject("device_info").getString("os"));
        assertEquals("1", json.get("extra_sac_auth_sub_flag"));

        assertEquals(1, extras.getInt("extra_sac_auth_sub_flag", 0));
        assertEquals(7, req.data.getInt("missing", 7));
        assertEquals("20", req.data.getStr("AccessMethod"));
        assertTrue(req.data.getStr("extra_cert_path").isEmpty());
    }
}
