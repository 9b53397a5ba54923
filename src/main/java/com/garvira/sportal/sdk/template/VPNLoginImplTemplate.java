/*
 * Empty login message callback; every message type and text is ignored.
 */
package com.garvira.sportal.sdk.template;

import com.garvira.sportal.sdk.SPVPNClient;

public class VPNLoginImplTemplate implements SPVPNClient.OnVPNLoginCallback {

    @Override
    public void onVPNLoginMessage(int type, String message) {
    }

}
