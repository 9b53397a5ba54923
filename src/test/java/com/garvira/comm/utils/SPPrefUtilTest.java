package com.garvira.comm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthRecord;
import com.welvobex.secmobi.utils.VpnClientUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The VPN preferences keep the last login for the next SPAuthModel (login page, auto-login) and
 * the per-user login state of VpnClientUtil.
 */
@RunWith(RobolectricTestRunner.class)
public class SPPrefUtilTest {

    @Test
    public void lastLoginAndPerUserStateAreKept() {
        Context context = RuntimeEnvironment.getApplication();
        SPAuthRecord last = new SPAuthRecord();
        last.vpn_host = "vpn.example";
        last.vpn_port = 8443;
        last.auth_server = "ldap";
        last.username = "alice";
        last.password = "pw";
        last.auto_login = true;
        last.qrcode_flag = 1;
        last.store(context);

        SPAuthModel model = new SPAuthModel(context, null, false);
        SPAuthRecord read = model.record;
        assertEquals("vpn.example:8443 ldap alice pw true",
                read.vpn_host + ":" + read.vpn_port + " " + read.auth_server + " " + read.username + " "
                        + read.password + " " + read.auto_login);
        assertTrue(model.qrcode_state);

        VpnClientUtil.setVpnUserLoginState(context, "alice", true);
        assertTrue(VpnClientUtil.isUserLoginStateSuccess(context, "alice"));
        assertFalse(VpnClientUtil.isUserLoginStateSuccess(context, "bob"));
        VpnClientUtil.resetUserLoginState(context, "alice");
        assertFalse(VpnClientUtil.isUserLoginStateSuccess(context, "alice"));
    }
}
