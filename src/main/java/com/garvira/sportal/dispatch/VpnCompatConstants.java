/*
 * Tunnel error codes shared by the dispatch code: 0 success, -1 unknown, 101 no tunnel needed.
 */
package com.garvira.sportal.dispatch;

public interface VpnCompatConstants {

    int ERR_TUNNEL_OK = 0;
    int ERR_TUNNEL_UNKNOWN = -1;
    int ERR_TUNNEL_NOT_NEEDS_VPN_TUNNEL = 101;
}
