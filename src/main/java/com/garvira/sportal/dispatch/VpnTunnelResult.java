/*
 * Mutable value for one tunnel state report: a state number, error code, message, reason code and
 * detail. A default instance reads as state 0 (stopped) with ERR_TUNNEL_UNKNOWN. isOk looks only
 * at errcode while the isVpn tests look only at state, so a result can be connected yet not ok.
 */
package com.garvira.sportal.dispatch;

import android.text.TextUtils;

public class VpnTunnelResult {

    public int state = 0;
    public int errcode = VpnCompatConstants.ERR_TUNNEL_UNKNOWN;
    public String errmsg = "";
    public String reasonCodeHex = "";
    public String detail = "";

    public VpnTunnelResult() {
        // empty constructor
    }

    public VpnTunnelResult(int state) {
        this.state = state;
    }

    /**
     * Leaves reasonCodeHex empty, so isLoginFailed is false for results built this way.
     */
    public VpnTunnelResult(int state, int code, String msg, String detail) {
        set(state, code, msg, "", detail);
    }

    public VpnTunnelResult(int state, int code, String msg, String reasonCodeHex, String detail) {
        set(state, code, msg, reasonCodeHex, detail);
    }

    public void setError(int code, String msg, String detail) {
        this.errcode = code;
        this.errmsg = msg;
        this.detail = detail;
    }

    public void setReasonCode(String reason) {
        this.reasonCodeHex = reason;
    }

    public void set(int state, int code, String msg, String reasonCode, String detail) {
        this.state = state;
        this.errcode = code;
        this.errmsg = msg;
        this.reasonCodeHex = reasonCode;
        this.detail = detail;
    }

    public boolean isOk() {
        return this.errcode == VpnCompatConstants.ERR_TUNNEL_OK;
    }

    public boolean isVpnConnected() {
        return state == 2;
    }

    public boolean isVpnConnecting() {
        return state == 1;
    }

    public boolean isVpnStopped() {
        return state == 0;
    }

    public boolean isVpnError() {
        return state == 3;
    }

    /**
     * decodeTunnelStatusText has no label for state 4 and prints it as "UNKNOWN[4]".
     */
    public boolean isVpnServiceFailed() {
        return state == 4;
    }

    /**
     * Depends only on reasonCodeHex: any non-empty value, such as one set through setReasonCode,
     * marks a login failure, and null or empty does not.
     */
    public boolean isLoginFailed() {
        return !TextUtils.isEmpty(reasonCodeHex);
    }

    public String getReasonCode() {
        return reasonCodeHex;
    }

    @Override
    public String toString() {
        return "VpnTunnelResult{" + "state=" + state + ", errcode=" + errcode
                + ", errmsg='" + errmsg + '\'' + ", reasonCodeHex='" + reasonCodeHex + '\''
                + ", detail='" + detail + '\'' + '}';
    }
}
