/*
 * Builds gateway requests for portal, login, session and auth-random exchanges and sends each
 * through GatewayAgent. Successful JSON or TLV replies are turned into entry objects and attached
 * to the response with setData. getPortal yields the auth server list, and login takes one
 * SPAuthServerInfo from it. loginRenew instead reads the auth server and credentials from the
 * current PortalSession. The auth-random helpers chain getPortal, a lookup of the auth server by
 * name and the random request, and then either block the caller or report on the main thread
 * through a callback.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.ThreadPoolUtils;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.GetUserDataReq;
import com.garvira.sportal.gateway.msg.LoginRenewReq;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.gateway.msg.NCConnReq;
import com.garvira.sportal.gateway.msg.PutHostBind;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPRequestCallback;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayAgentAuth {

    /**
     * Last random produced by the blocking getAuthRandom; it is static, so every caller of that
     * method shares it, and it is reset to "" at the start of each call.
     */
    private static String sAuthRandom = "";

    /**
     * The hostname and port sent in the request body come from PortalSession, not from the
     * arguments; the arguments only address the request.
     */
    public static GatewayRsp getPortal(String hostname, int port, String prefRealm) {
        GatewayReq req = new GatewayReq(33554946);
        req.data.put("hostname", PortalSession.vpnHost());
        req.data.put("port", PortalSession.vpnPort());
        req.data.put("AccessMethod", 20);

        GatewayRsp rsp = GatewayAgent.request(req, hostname, port, prefRealm);
        // Any parse failure inside the try is swallowed, so the response still carries a partly
        // filled SPPortalInfo; for example, a missing AuthList makes getJSONArray throw after the
        // SMX fields are set, which leaves authList empty.
        if (rsp.errcode == 0 && rsp.json != null) {
            SPPortalInfo portal = new SPPortalInfo();
            try {
                portal.carrierTypes = rsp.json.optInt("terminal_line_type");
                portal.showAuthen = rsp.json.optInt("show_authen");
                portal.certPolicy = rsp.json.optInt("cert_flag");

                portal.antivirus = rsp.json.optInt("antivirus", 0) > 0;

                portal.smxAlgID = rsp.json.optInt("sm_enc_algo_id", 0);
                // A zero or absent sm_enc_algo_id resets all SMX fields to empty or false, so
                // later code can test smxAlgID alone; only a positive id pushes the cipher to the
                // native SSL layer.
                if (portal.smxAlgID > 0) {
                    portal.smxAlgCipher = rsp.json.optString("sm_enc_algo", "");
                    portal.smxContainer = rsp.json.optString("sm2_container", "");
                    portal.smxApp = rsp.json.optString("sm2_application", "");
                    portal.smxCertEnable = rsp.json.optInt("sm_cert", 0) > 0;

                    SPLibBridge.setSSLSMX(portal.smxAlgCipher, "", "", "");
                } else {
                    portal.smxAlgCipher = "";
                    portal.smxContainer = "";
                    portal.smxApp = "";
                    portal.smxCertEnable = false;
                }
                PLog.v("portal-sslsmx alg_id=%d, alg_cipher=%s, container=%s, app=%s, cert=%s",
                        portal.smxAlgID, portal.smxAlgCipher, portal.smxContainer, portal.smxApp, portal.smxCertEnable?"yes":"no");

                // Every array element is read with getJSONObject, so a single non-object entry
                // aborts the loop and keeps only the servers parsed before it.
                JSONArray authList = rsp.json.getJSONArray("AuthList");
                int n = authList.length();
                for (int i = 0; i < n; ++i) {
                    JSONObject obj = authList.getJSONObject(i);

                    SPAuthServerInfo authsrv = new SPAuthServerInfo();
                    authsrv.id = obj.optInt("AuthID");
                    authsrv.name = obj.optString("AuthName");
                    authsrv.sub_id = obj.optInt("SubAuthID", 0);
                    authsrv.sub_name = obj.optString("SubAuthName");
                    authsrv.sub_type = obj.optInt("SubAuthType");
                    authsrv.sub_qrcode = obj.optInt("QrFlag");
                    authsrv.sub_token = obj.optInt("IamFlag");
                    authsrv.sub_key_container = obj.optString("auth_key_container");
                    authsrv.sub_key_app = obj.optString("auth_key_app");
                    authsrv.sub_cert_type = obj.optString("auth_cert_type");

                    portal.authList.add(authsrv);
                }
            } catch (Exception e) {}
            rsp.setData(portal);
        }
        return rsp;
    }

    public static GatewayRsp login(String hostname, int port, String prefRealm,
            String ticket, SPPortalInfo portal, SPAuthServerInfo auth,
            String username, String password, int renew,
            SPLiteBundle extra) {

        LoginReq req = new LoginReq();
        req.putExtra(extra);
        req.emark = ticket;
        req.authsvr = auth;
        req.renew = renew;
        req.ssl_twoway = false;
        // The branch depends on the auth server's sub_type: 5 marks two-way TLS and keeps username
        // and password for the transport, adding SMX mode 2 when the portal enables SMX
        // certificates; 19 sends the arguments as certificate data and a signature in the request
        // body; 12 and 20 send only the password; any other type sends both as the request's
        // username and password.
        if (auth.sub_type == 5) {
            req.ssl_twoway = true;
            if (portal != null && portal.smxCertEnable)
                req.ssl_smx = 2;
        }
        else {
            if (auth.sub_type == 19) {
                req.data.put("auth_cert_base64", username);
                req.data.put("auth_cert_sign", password);
                req.username = "";
                req.password = "";
            }
            else if (auth.sub_type != 12 && auth.sub_type != 20) {
                req.username = username;
                req.password = password;
            }
            else {
                req.password = password;
            }
            // credentials are only passed to the link for two-way certificate auth
            username = null;
            password = null;
        }

        req.vpn_host = PortalSession.vpnHost();

        GatewayRsp rsp = GatewayAgent.request(req, hostname, port, prefRealm, username, password);
        // User info is built only for a first login (renew 0); a renewal returns the bare response
        // even on success.
        if (renew == 0 && rsp.errcode == 0 && rsp.json != null) {
            SPUserInfo user = new SPUserInfo();

            user.ticketstr = rsp.json.optString("Ticket");
            // The ticket is kept both as the returned string and as the bytes SPStringUtil derives
            // from it, because later calls such as ncAuthorize and logout take the binary form.
            user.ticket = SPStringUtil.ticketToBytes(user.ticketstr);
            user.username = rsp.json.optString("ThisUserName");
            user.uid = rsp.json.optInt("ThisUserID", 0);
            user.eid = rsp.json.optInt("eid", 0);
            user.authsvr = req.authsvr;
            user.extra = rsp.json.optJSONObject("extra");

            rsp.setData(user);
        }
        return rsp;
    }

    public static boolean loginRenew(String hostname, int port, String prefRealm, String ticket) {
        LoginRenewReq req = new LoginRenewReq(ticket);
        GatewayRsp rsp;

        // Relies on PortalSession already holding the auth server from an earlier login; the same
        // sub_type 5 rule as in login decides whether the stored credentials go to the transport.
        PortalSession session = PortalSession.instance(null);
        SPAuthServerInfo authsvr = session.authsvr;
        if (authsvr.sub_type == 5)
            rsp = GatewayAgent.request(req, hostname, port, prefRealm,
                    session.username, session.password);
        else
            rsp = GatewayAgent.request(req, hostname, port, prefRealm);

        return rsp.errcode != 0 ? false : true;
    }

    public static GatewayRsp getUserdata(String hostname, int port, String prefRealm, SPLiteBundle extra) {
        GetUserDataReq req = new GetUserDataReq();
        req.putExtra(extra);
        GatewayRsp rsp = GatewayAgent.request(req, hostname, port, prefRealm);
        if (rsp.errcode == 0 && rsp.json != null) {
            SPUserDataInfo userdata = new SPUserDataInfo();
            try {
                // A resolution failure is ignored and leaves vpn_ip at its default.
                userdata.vpn_ip = InetAddress.getByName(hostname).getHostAddress();
            } catch (Exception e) {}

            userdata.userpass = rsp.json.optString("userpass", "");
            userdata.needsBind = rsp.json.optInt("need_bind", 0);
            // When the gateway reports a nonzero need_bind, only userpass, needsBind and vpn_ip
            // are filled; every other field stays at its default.
            if (userdata.needsBind == 0) {
                userdata.machineid = rsp.json.optString("machineid");
                userdata.gateway_version = rsp.json.optString("gateway_version");
                userdata.compress = rsp.json.optInt("compress", 0);
                // Falls back to the local clock in seconds, so deviceTime is always an epoch value
                // in seconds even when devtime is absent.
                userdata.deviceTime = rsp.json.optLong("devtime", System.currentTimeMillis() / 1000);
                userdata.userDomain = rsp.json.optString("domain");
                userdata.username = rsp.json.optString("username");
                userdata.userExpires = rsp.json.optInt("expires");
                userdata.rdpOptimize = rsp.json.optInt("rdp_optimize");

                userdata.noBlockHeaderEnabled = rsp.json.optInt("no_block_header_enabled") != 0;
                userdata.smxAlgCipher = rsp.json.optString("sm_enc_algo");

                JSONArray iphosts = rsp.json.optJSONArray("iphost_list");
                if (iphosts != null) {
                    for (int i = 0; i < iphosts.length(); ++i) {
                        JSONObject obj = iphosts.optJSONObject(i);
                        if (obj != null) {
                            userdata.addIPHost(obj.optString("hostname"), obj.optString("realip"));
                        }
                    }
                }
                JSONArray services = rsp.json.optJSONArray("servicelist");
                if (services != null) {
                    for (int i = 0; i < services.length(); ++i) {
                        JSONObject obj = services.optJSONObject(i);
                        if (obj != null) {
                            SPServiceInfo service = GatewayMsgParser.parseService(obj, userdata.rdpOptimize != 0);
                            // Services are routed by access value: 1 goes to ncSvcList, 0 and 4 go
                            // to proxySvcList, and any other value is kept in neither list, though
                            // it can still add a host mapping below.
                            if (service.access == 1)
                                userdata.ncSvcList.add(service);
                            else if (service.access == 0 ||
                                    service.access == 4)
                                userdata.proxySvcList.add(service);
                            if (!TextUtils.isEmpty(service.hostname) && -1 == service.hostname.indexOf('/')
                                    && 0 == SPIPUtil.validateIP(service.hostname)
                                    && !TextUtils.isEmpty(service.ipaddr))
                                userdata.addIPHost(service.hostname, service.ipaddr);
                        }
                    }
                }
                PLog.v("GetUserData iphosts " + userdata.iphosts.toString());

                JSONArray ha_line = rsp.json.optJSONArray("ha_line");
                if (ha_line != null) {
                    for (int i = 0; i < ha_line.length(); ++i) {
                        JSONObject obj = ha_line.optJSONObject(i);
                        if (obj != null) {
                            SPLoadItem li = new SPLoadItem();
                            li.host = obj.optString("ip", "");
                            li.port = obj.optInt("port", 0);
                            li.load = obj.optInt("load", 0);
                            userdata.loads.add(li);
                        }
                    }
                }

                // The policy parses the whole reply object, not a sub-object.
                userdata.policy.parseFromJSON(rsp.json);
            }
            rsp.setData(userdata);
        }
        return rsp;
    }

    /**
     * Sends over an existing GatewayLink instead of opening a request by host and port.
     */
    public static GatewayRsp ncAuthorize(final GatewayLink gw, byte[] ticket, String resource,
            String password, String utun_ip) {
        NCConnReq req = new NCConnReq(ticket, resource);
        req.password = password;
        req.utun_ip = utun_ip;
        GatewayRsp rsp = GatewayAgent.request(gw, req);
        if (rsp.errcode == 0) {
            SPNCIFConfigInfo config = new SPNCIFConfigInfo();
            // TLV fields are positional, so the reads must stay in exactly this order: IPv4
            // address, DNS count and entries, WINS count and entries, route count and pairs, route
            // option, auto-route flag, DNS suffix.
            config.ipv4 = rsp.tlv.getStr();
            for (int i = 0, n = rsp.tlv.getInt(); i < n; ++i)
                config.dns4.add(rsp.tlv.getStr());
            config.wins = new String[rsp.tlv.getInt()];
            for (int i = 0; i < config.wins.length; ++i)
                config.wins[i] = rsp.tlv.getStr();
            // Each route arrives as two strings that are read only to advance past them; they are
            // not stored in the config.
            int n = rsp.tlv.getInt();
            for (int i = 0; i < n; ++i) {
                rsp.tlv.getStr();
                rsp.tlv.getStr();
            }
            config.routeOpt = rsp.tlv.getInt();
            config.routeAuto = rsp.tlv.getInt() != 0;
            config.dnsSuffix = rsp.tlv.getStr();
            rsp.setData(config);
        }
        return rsp;
    }

    /**
     * The reply is not examined, so the caller gets no indication of whether logout succeeded.
     */
    public static void logout(String hostname, int port, String prefRealm, byte[] ticket_bin, String ticket_str) {
        GatewayReq req = new GatewayReq(33554951);
        req.ticket_bin = ticket_bin;
        req.ticket_str = ticket_str;
        req.data.put("hostcheck_result", 0);
        GatewayAgent.request(req, hostname, port, prefRealm);
    }

    public static boolean heartbeat(String hostname, int port, String prefRealm) {
        GatewayReq req = new GatewayReq(33554954);
        GatewayRsp rsp = GatewayAgent.request(req, hostname, port, prefRealm);
        return rsp.errcode == 0;
    }

    public static boolean putHostbind(String hostname, int port, String prefRealm) {
        PutHostBind req = new PutHostBind();
        GatewayRsp rsp = GatewayAgent.request(req, hostname, port, prefRealm);
        return rsp.errcode == 0;
    }

    /**
     * Returns the raw response; parseRandom extracts the value.
     */
    public static GatewayRsp requestAuthRandom(String hostname, int port, int auth_id) {
        GatewayReq req = new GatewayReq(33554971);
        req.data.put("hostname", hostname);
        req.data.put("port", port);
        req.data.put("AuthID", auth_id);
        req.data.put("UserType", 2);
        req.data.put("ClientInf", "");
        req.data.put("ClientInf", "");

        PLog.i("getAuthRandom: request req=" + req + ", req.data=" + req.data);
        GatewayRsp rsp = GatewayAgent.request(req, hostname, port, hostname);
        PLog.i("requestAuthRandom: rsp=" + rsp);
        return rsp;
    }

    public static String getVpnAuthRandom(String hostname, int port, int auth_id) {
        GatewayRsp rsp = requestAuthRandom(hostname, port, auth_id);
        PLog.i("getVpnAuthRandom: rsp=" + rsp);
        return parseRandom(rsp);
    }

    /**
     * A null response, a nonzero errcode or a missing json all yield "", and so does a missing
     * random key, since optString defaults to empty.
     */
    public static String parseRandom(GatewayRsp rsp) {
        String random = "";
        if (rsp == null)
            return random;

        if (rsp.errcode == 0 && rsp.json != null) {
            try {
                random = rsp.json.optString("random");
            } catch (Exception e) {
                PLog.e("parseRandom error: " + e, e);
            }
        } else {
            PLog.w("parseRandom: Failed rsp=" + rsp);
        }
        return random;
    }

    /**
     * Looks up the auth id by realm name in the portal's AuthList, then requests the random for
     * that id; if the portal call fails, its own response is returned, so its errcode reaches the
     * callers.
     */
    private static GatewayRsp doGetAuthRandom(String hostname, int port, String prefRealm) {
        PLog.v("doGetAuthRandom host:" + hostname + " , port = " + port);
        GatewayRsp rsp2;
        GatewayRsp rsp1 = getPortal(hostname, port, "");
        if (rsp1.errcode == 0 && rsp1.json != null) {
            PLog.v("doGetAuthRandom: portal response=" + rsp1);
            JSONArray auth_list = rsp1.json.optJSONArray("AuthList");
            JSONObject dstAuthServer = findPrefAuthServerJson(auth_list, prefRealm);
            int auth_id = -1;
            if (dstAuthServer != null) {
                auth_id = dstAuthServer.optInt("AuthID", -1);
            } else {
                PLog.w("doGetAuthRandom: dstAuthServer is null for pref Auth Server=" + prefRealm);
            }
            // Covers both a realm with no match and a matched entry without AuthID; a local error
            // response is built with the auth-random tag, and the portal response is appended to
            // its message for diagnosis.
            if (auth_id < 0) {
                PLog.w("doGetAuthRandom: Invalid auth_id=" + auth_id + " from response " + rsp1);
                GatewayRsp rsp = new GatewayRsp("", 0L);
                rsp.tag = 33554971;
                rsp.errcode = 33555458;
                rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode) + "[" + rsp1.toString() + "]";
                return rsp;
            }
            PLog.i("doGetAuthRandom: get auth random for auth_id=" + auth_id);
            rsp2 = requestAuthRandom(hostname, port, auth_id);
            PLog.i("doGetAuthRandom: response rsp=" + rsp2);
        } else {
            PLog.w("doGetAuthRandom: Failed portal response=" + rsp1);
            rsp2 = rsp1;
        }
        return rsp2;
    }

    /**
     * Returns null for a null or empty list; for an empty realm it returns the first element,
     * which is also null if that element is not an object; otherwise it returns the first object
     * whose AuthName equals the realm exactly, or null when none does.
     */
    public static JSONObject findPrefAuthServerJson(JSONArray auth_list, String prefRealm) {
        if (auth_list == null) {
            PLog.w("findPrefAuthServerJson: auth_list length is null");
            return null;
        }

        if (auth_list.length() == 0) {
            PLog.w("findPrefAuthServerJson: auth_list length is empty");
            return null;
        }

        if (TextUtils.isEmpty(prefRealm)) {
            JSONObject dstAuthServer = auth_list.optJSONObject(0);
            return dstAuthServer;
        }

        JSONObject dstAuthServer = null;
        for (int i = 0; i < auth_list.length(); i++) {
            JSONObject as = auth_list.optJSONObject(i);
            if (as == null)
                continue;
            String as_name = as.optString("AuthName");
            if (prefRealm.equals(as_name)) {
                PLog.v("findPrefAuthServerJson: Found pref authServer=" + as);
                dstAuthServer = as;
                break;
            }
        }
        return dstAuthServer;
    }

    public static String getAuthRandom(String hostname, int port) {
        return getAuthRandom(hostname, port, "");
    }

    /**
     * The caller blocks until the worker thread finishes; the whole chain runs on that thread, and
     * the result is also stored in the shared sAuthRandom.
     */
    public static String getAuthRandom(final String hostname, final int port, final String prefRealm) {
        sAuthRandom = "";
        PLog.v(" getAuthRandom host:" + hostname + " , port = " + port);
        Callable<String> runnable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                GatewayRsp rsp2 = doGetAuthRandom(hostname, port, prefRealm);
                String random2 = parseRandom(rsp2);
                PLog.i("getAuthRandom.call: response random=" + random2);
                sAuthRandom = random2;
                SPVPNTool.setLogFlush();
                return random2;
            }
        };
        FutureTask<String> future = new FutureTask<>(runnable);
        try {
            new Thread(future).start();
            String random = future.get();
            PLog.i("getAuthRandom: Final random=" + random);
            return random;
        } catch (ExecutionException e) {
            PLog.e("getAuthRandom ExecutionException: %s", e.toString());
        } catch (InterruptedException e) {
            PLog.e("getAuthRandom InterruptedException: %s", e.toString());
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so code further up the stack can still see it.
            Thread.currentThread().interrupt();
        }
        SPVPNTool.setLogFlush();
        // Reached only on failure; the field holds "" unless the task stored a random before it
        // failed.
        return sAuthRandom;
    }

    /**
     * Does the same chain on the thread pool without blocking; the callback runs on the main
     * thread with the response's errcode and errmsg plus the parsed random, which is "" on any
     * failure, and a null callback is skipped.
     */
    public static void getAuthRandomAsync(final String hostname, final int port,
            final String prefRealm, final SPRequestCallback callback) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                final GatewayRsp rsp = doGetAuthRandom(hostname, port, prefRealm);
                final String random2 = parseRandom(rsp);
                PLog.i("getAuthRandom.call: response random=" + random2);
                SPIntentUtil.runOnMainThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onRequestResult(rsp.errcode, rsp.errmsg, random2);
                        }
                    }, 0L);
            }
        });
    }

    public static void getAuthRandomAsync(String hostname, int port, SPRequestCallback callback) {
        getAuthRandomAsync(hostname, port, "", callback);
    }

}
