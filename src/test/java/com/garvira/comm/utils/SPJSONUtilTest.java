package com.garvira.comm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvira.sportal.dispatch.VpnSessionManager;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Answers from the gateway, the native proxy and the push channel are parsed with
 * SPJSONUtil.parseObject, whose callers read the result without a null check: bad text must give
 * an empty object (a failure answer), never an exception, and a zero-filled answer buffer must parse.
 */
@RunWith(RobolectricTestRunner.class)
public class SPJSONUtilTest {

    @Test
    public void badAnswersParseAsEmptyAndCountAsFailure() {
        String topic = VpnSessionManager.TOPIC_SESSION_STATUS;
        for (String bad : new String[]{null, "", "   ", "{\"session_state\":", "[\"online\"]", "online"}) {
            assertFalse(bad, VpnSessionManager.parseSessionOnline(topic, bad));
        }
        assertTrue(VpnSessionManager.parseSessionOnline(topic, "\n {\"session_state\":\"online\"} \n"));

        byte[] html = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
        GatewayRsp failed = GatewayBrokerSAC.parseNCBrokerRsp(html, 0, html.length);
        assertNotEquals(0, failed.errcode);
        assertNull(failed.getData());

        // a JSON answer at the start of a larger zero-filled buffer, as native answers arrive
        byte[] buffer = new byte[512];
        byte[] answer = ("{\"errcode\":0,\"data\":{\"ipv4\":\"10.8.0.2\",\"wins\":[],"
                + "\"dns\":[\"10.0.0.53\",\"fd00::53\"],\"route_includes4\":[\"10.0.0.0/8\"]}}")
                .getBytes(StandardCharsets.UTF_8);
        System.arraycopy(answer, 0, buffer, 0, answer.length);
        GatewayRsp ok = GatewayBrokerSAC.parseNCBrokerRsp(buffer, 0, buffer.length);
        assertEquals(0, ok.errcode);
        SPNCIFConfigInfo config = ok.getData();
        assertEquals("10.8.0.2", config.ipv4);
        assertEquals("[10.0.0.53]", config.dns4.toString());
        assertEquals("[10.0.0.0/8]", config.routeInclude4.toString());
    }
}
