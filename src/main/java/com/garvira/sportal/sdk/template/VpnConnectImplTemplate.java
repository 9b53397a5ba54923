/*
 * Skeleton tunnel and login callback: a tunnel result is null-checked and then passed to an empty
 * switch. A login result returns true exactly when mainErr is nonzero.
 */
package com.garvira.sportal.sdk.template;

import com.garvira.sportal.dispatch.VpnConnectCallback;
import com.garvira.sportal.dispatch.VpnTunnelResult;

public class VpnConnectImplTemplate implements VpnConnectCallback {

    @Override
    public void onVpnTunnelResult(VpnTunnelResult state) {
            if (state == null) {
                return;
            }
            switch (state.state) {
            }
    }

    @Override
    public boolean onVpnLoginResult(int mainErr, String subErr, String errmsg) {
        if (mainErr != 0) {
            return true;
        }
        return false;
    }

}
