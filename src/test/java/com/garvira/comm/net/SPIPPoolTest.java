package com.garvira.comm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.garvira.comm.utils.SPIPUtil;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.vpn.SPNCDataInfo;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The split-tunnel list of the user data becomes the tunnel's blocking ranges (SPUserPolicy →
 * SPIPUtil.ipRulesToPool → SPIPPool.combine), which travel to the NC service inside SPNCDataInfo
 * and become routes; bypass addresses merge their port ranges (SPVPNClient.addBypassAddress).
 */
@RunWith(RobolectricTestRunner.class)
public class SPIPPoolTest {

    @After
    public void tearDown() {
        PortalSession.bypassAddresses.clear();
    }

    @Test
    public void splitTunnelListBecomesMergedSortedRangesAndRoutes() throws Exception {
        JSONObject userdata = new JSONObject()
                .put("split_tunnel_open", 1)
                // host bits set, dotted and prefix masks, adjacent, overlapping, reversed range,
                // a single ip, and rules that must be dropped
                .put("split_tunnel_list", "192.168.1.9| 10.0.1.77/24 |10.0.0.0/255.255.255.0|"
                        + "10.0.3.1-10.0.2.6|10.0.2.5|10.0.2.200-10.0.2.210|bad|1.2.3.4/33|0.0.0.0");
        SPUserPolicy policy = new SPUserPolicy();
        policy.parseFromJSON(userdata);

        assertEquals("[10.0.0.0-10.0.1.255, 10.0.2.5-10.0.3.1, 192.168.1.9-192.168.1.9]",
                policy.inetBlockingBlackList.toString());

        // the top of the address space merges without overflow
        SPIPPool top = SPIPUtil.ipRulesToPool("255.255.255.0/24,255.255.254.0-255.255.254.255", ",").combine();
        assertEquals("[255.255.254.0-255.255.255.255]", top.getIPRanges().toString());

        // routes of a merged range cover it exactly
        List<SPIPCIDR> cidrs = new ArrayList<SPIPCIDR>();
        SPIPRange second = policy.inetBlockingBlackList.get(1);
        SPIPUtil.ipRangeToCIDR(cidrs, second.start, second.end);
        List<String> routes = new ArrayList<String>();
        for (SPIPCIDR c : cidrs) {
            SPIPRouteItem r = SPIPUtil.cidrToRoute(c);
            routes.add(r.network + "/" + r.mask);
        }
        assertEquals("[10.0.2.5/255.255.255.255, 10.0.2.6/255.255.255.254, 10.0.2.8/255.255.255.248, "
                + "10.0.2.16/255.255.255.240, 10.0.2.32/255.255.255.224, 10.0.2.64/255.255.255.192, "
                + "10.0.2.128/255.255.255.128, 10.0.3.0/255.255.255.254]", routes.toString());

        // the NC data goes to the tunnel service as a Serializable intent extra
        SPNCDataInfo ncdata = new SPNCDataInfo();
        ncdata.vpn_host = "10.9.9.9";
        ncdata.inetBlockingBlackList.addAll(policy.inetBlockingBlackList);
        Intent intent = new Intent().putExtra("ncdata", ncdata);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SPNCDataInfo received = (SPNCDataInfo) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("ncdata");
        parcel.recycle();
        assertEquals(policy.inetBlockingBlackList.toString(), received.inetBlockingBlackList.toString());
    }

    @Test
    public void bypassAddressPortRangesMergePerIp() {
        SPVPNClient.addBypassAddress("10.1.1.1", 90, 80);
        SPVPNClient.addBypassAddress("10.1.1.1", 91, 100);   // adjacent: merged
        SPVPNClient.addBypassAddress("10.1.1.1", 85, 95);    // inside: merged
        SPVPNClient.addBypassAddress("10.1.1.1", 102, 110);  // gap of one port: new entry
        SPVPNClient.addBypassAddress("10.1.1.2", 70, 79);    // other ip: new entry
        SPVPNClient.addBypassAddress("10.1.1.1", 60, 79);    // adjacent below: merged
        SPVPNClient.addBypassAddress("10.1.1.1", 1, 50);     // port 1 dropped
        assertEquals("[10.1.1.1:60-100, 10.1.1.1:102-110, 10.1.1.2:70-79]", describe());

        SPVPNClient.addBypassAddress("", 0, 0);
        assertTrue(PortalSession.bypassAddresses.isEmpty());
    }

    private static String describe() {
        List<String> out = new ArrayList<String>();
        for (SPInetAddress a : PortalSession.bypassAddresses) {
            out.add(a.ip + ":" + a.port1 + "-" + a.port2);
        }
        return out.toString();
    }
}
