/*
 * Serializable carrier of what the tunnel service needs to start: login identity, server address,
 * cipher name, service list, internet blocking policy, and per-app and per-IP routing lists.
 * SPNCServiceManagement fills one and passes it as the "ncdata" intent extra.
 */
package com.garvira.sportal.sdk.vpn;

import android.text.TextUtils;

import com.garvira.comm.net.SPIPRange;
import com.garvira.sportal.entry.SPServiceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SPNCDataInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable; changing it makes instances serialized
     * under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -5443388683841050280L;

    public String username;
    public byte[] ticket;

    public String vpn_host;
    /**
     * Defaults to 443, the standard HTTPS port.
     */
    public int vpn_port = 443;
    public int errorTimes = 0;

    public String smxEncryptAlgorithm;

    /**
     * Lists start empty rather than null, though callers can still set these public fields to
     * null.
     */
    public List<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>();

    public boolean inetBlockingEnable = false;
    public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>();


    public List<String> allowedPkgNames = new ArrayList<String>();
    public List<String> bypassPkgNames = new ArrayList<String>();
    public List<String> bypassIPs = new ArrayList<String>();

    public boolean autoLogin = false;
    public boolean toastMsg = true;

    public boolean dnsGateway = false;
    public boolean stopNcHandshakeForNetworkErrorEnabled = false;

    public SPNCDataInfo() {
    }


    public boolean isValid() {
        // Only the host is checked; an empty service list still counts as valid.
        return !TextUtils.isEmpty(vpn_host);
    }

    public boolean hasServiceList() {
        return svcList != null && !svcList.isEmpty();
    }

    @Override
    public String toString() {
        // The ticket bytes, bypass IPs and both DNS and handshake flags are left out of this text.
        String sBasicInfo = "SPNCDataInfo["
                + "vpn=" + vpn_host + ":" + vpn_port
                + ",username=" + username
                + ",smxEncryptAlgorithm=" + smxEncryptAlgorithm
                + ",svcList=" + svcList
                + ",inetBlockingEnable=" + inetBlockingEnable
                + ",inetBlockingBlackList=" + inetBlockingBlackList
                + ",allowedPkgNames=" + allowedPkgNames
                + ",bypassPkgNames=" + bypassPkgNames
                + ",errorTimes=" + errorTimes
                + ",autoLogin=" + autoLogin
                + ",toastMsg=" + toastMsg
                + "]";
        return sBasicInfo;
    }

}
