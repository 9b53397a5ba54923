/*
 * Represents a user as returned by the broker: ids, name, the session ticket in text and byte
 * form, the next authentication server and contact details. fromBrokerJSON builds an instance and
 * also saves the ticket string in the VPN preferences, where getSpTicketStrInfo reads it back. The
 * extra JSON object is transient, so the custom writeObject and readObject pair carries it through
 * Java serialization as text. copyFrom overwrites this instance from another, and toPartString
 * emits a subset as JSON text.
 */
package com.garvira.sportal.entry;

import android.content.Context;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPPrefUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SPUserInfo implements Serializable {
    private static final long serialVersionUID = -7432749441911851916L;
    public static final int TICKET_LEN = 32;

    public SPAuthServerInfo authsvr = new SPAuthServerInfo();

    /**
     * Holds TICKET_LEN bytes by default, but fromBrokerJSON replaces it with whatever
     * SPStringUtil.ticketToBytes returns for ticketstr.
     */
    public byte[] ticket = new byte[TICKET_LEN];
    public String ticketstr = "";

    public int uid = 0;
    public String username = "";

    public String password = "";
    public int eid = 0;
    public int authType = 0;

    public boolean passwResetable = true;

    public transient JSONObject extra = null;
    public String authJStr = "";

    public String email = "";
    public String phone = "";
    public String remark = "";

    public String user_token = "";



    public static SPUserInfo fromBrokerJSON(JSONObject json) {
        SPUserInfo info = new SPUserInfo();

        info.uid = json.optInt("uid");
        info.eid = json.optInt("eid");
        info.username = json.optString("username");
        info.ticketstr = json.optString("ticket");
        info.ticket = SPStringUtil.ticketToBytes(info.ticketstr);
        // The ticket is saved on every parse, before the remaining fields are read. Without an
        // application context only a warning is logged and nothing is stored.
        updateTicketInfo(info.ticketstr);
        info.extra = json.optJSONObject("extra");
        info.authsvr = SPAuthServerInfo.fromBrokerJSON(json.optJSONObject("next_auth"));
        // authType mirrors sub_type of the parsed next_auth server, so authsvr must be assigned
        // before this line.
        info.authType = info.authsvr.sub_type;
        info.authJStr = json.optString("login_json");
        info.passwResetable = json.optInt("pass_resetable") > 0;
        info.email = json.optString("email");
        info.phone = json.optString("phone");
        info.remark = json.optString("remark");

        // user_token is read, and later copied and emitted, only when SPOEM.isOEM_lx_taizhou() is
        // true; otherwise it stays "".
        if (SPOEM.isOEM_lx_taizhou()) {
            info.user_token = json.optString("user_token");
        }

        return info;

    }

    public static void updateTicketInfo(String ticket) {
        Context context = SPApplication.appContext();
        if(context != null) {
            SPPrefUtil.setVpnPrefString(context, "sp_ticket_str", ticket);
        } else {
            PLog.w("updateTicketInfo: context is null.");
        }
    }

    public static String getSpTicketStrInfo(Context con) {
        return SPPrefUtil.getVpnPrefString(con, "sp_ticket_str", "");
    }

    public String toPartString() {
        // On a JSONException the method logs the error and returns "" instead of partial text.
        JSONObject jo = new JSONObject();
        try {
            jo.put("uid", this.uid);
            jo.put("username", this.username);
            jo.put("email", this.email);
            jo.put("phone", this.phone);
            jo.put("remark", this.remark);
            jo.put("extra", this.extra);
            if (SPOEM.isOEM_lx_taizhou()) {
                jo.put("user_token", this.user_token);
            } else {
                jo.remove("user_token");
            }
            return jo.toString();
        } catch (JSONException e) {
            PLog.e("SPUserInfo toString failed , " + e);
            return "";
        }
    }

    /**
     * Copies this.ticket.length bytes into the existing array, so rhs.ticket must be at least that
     * long or arraycopy throws. authsvr and extra are shared by reference, not duplicated.
     * user_token keeps this object's value unless the SPOEM check passes.
     */
    public void copyFrom(SPUserInfo rhs) {
        this.uid = rhs.uid;
        this.eid = rhs.eid;
        this.username = rhs.username;
        this.authsvr = rhs.authsvr;
        System.arraycopy(rhs.ticket, 0, this.ticket, 0, ticket.length);
        this.ticketstr = rhs.ticketstr;

        this.extra = rhs.extra;
        this.authsvr = rhs.authsvr;
        this.authType = rhs.authType;
        this.passwResetable = rhs.passwResetable;
        this.authJStr = rhs.authJStr;

        this.email = rhs.email;
        this.phone = rhs.phone;
        this.remark = rhs.remark;

        if (SPOEM.isOEM_lx_taizhou()) {
            this.user_token = rhs.user_token;
        }
    }

    /**
     * Returns "" both when extra is null and when it lacks the key.
     */
    public String getExtra(String key) {
        return (extra != null) ? extra.optString(key, "") : "";
    }

    /**
     * extra is written as its JSON text, or null, right after the default fields; readObject reads
     * it back from that same position.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(extra != null ? extra.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String extraStr = null;
        try {
            extraStr = (String) in.readObject();
        } catch (OptionalDataException e) {
            // older streams carry no extra string
        }
        try {
            // A stored string that is not valid JSON fails the whole read with
            // InvalidObjectException; extra is not left null.
            extra = (extraStr != null) ? new JSONObject(extraStr) : null;
        } catch (JSONException e) {
            throw new InvalidObjectException("extra: " + e.getMessage());
        }
    }
}
