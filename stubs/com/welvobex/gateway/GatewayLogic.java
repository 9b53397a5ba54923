// Stand-in for the VPN gateway (test source): users, auth servers, tickets, verification codes and
// the answers to PMSG messages and TLV relay frames, all from the data file and the live state.
package com.welvobex.gateway;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

final class GatewayLogic {
    // gateway result codes (the client's GatewayErrorText names them)
    static final int OK = 0;
    static final int ERR_AUTH_SERVER = 0x02000402;
    static final int ERR_SESSION = 0x02000404;
    static final int ERR_PASSWORD = 0x02000405;
    static final int ERR_COMMAND = 0x02000407;
    static final int ERR_LOCKED = 0x02000411;
    static final int ERR_SAME_PASS = 0x02000418;
    static final int ERR_WEAK_PASS = 0x02000419;
    static final int LOGIN_INIT_PASS = 0x0200041a;
    static final int ERR_OLD_PASS = 0x0200041b;
    static final int ERR_PASS_EXPIRED = 0x0200041e;
    static final int ERR_LOCKED_SELF_UNLOCK = 0x0200041f;   // locked; the user may unlock by SMS code
    static final int LOGIN_PASS_EXPIRING = 0x02000429;
    static final int ERR_PHONE = 0x02000420;
    static final int ERR_SMS_CODE = 0x02000422;
    static final int ERR_CERT = 0x02000433;   // "无效的证书" (LoginResponse.isCertInvalid)
    static final int ERR_NOT_ALLOWED = 0x02000428;
    static final int ERR_OTP = 0x0200043a;
    static final int ERR_NO_CODE = 0x020004dc;
    static final int WAIT_APPROVAL = 0x0200043e;
    static final int ERR_CUSTOM_MSG = 0x020004ab;

    static final class User {
        int id;
        String name;
        volatile String password;
        volatile boolean locked;
        volatile boolean initialPassword;
        volatile String accessToken;   // long-lived token for fingerprint logins, made at the first login
        int failures;
        final Map<String, Object> row;
        final Set<String> bound = new HashSet<String>();

        User(Map<String, Object> row) {
            this.row = row;
            id = Json.num(row, "id", 0);
            name = Json.str(row, "username");
            password = Json.str(row, "password");
            locked = Json.bool(row, "locked");
            initialPassword = Json.bool(row, "initial_password");
        }

        boolean allows(int authServerId) {
            for (Object o : Json.list(row, "auth")) {
                if (o instanceof Number && ((Number) o).intValue() == authServerId) return true;
            }
            return false;
        }
    }

    static final class Session {
        String ticket;
        final User user;
        final Map<String, Object> authServer;
        Map<String, Object> nextServer;   // pending second step, null once complete
        volatile int approval;             // administrator approval: 0 not asked, 1 waiting, 2 given
        final String clientIp;
        final String created;

        Session(User user, Map<String, Object> authServer, String clientIp) {
            this.user = user;
            this.authServer = authServer;
            this.clientIp = clientIp;
            this.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(GatewayServer.now()));
        }

        boolean complete() {
            return nextServer == null;
        }
    }

    static final class QrCode {
        final String token;
        final int subId;
        volatile String confirmedUser;

        QrCode(String token, int subId) {
            this.token = token;
            this.subId = subId;
        }
    }

    private final Map<String, Object> data;
    private final GatewayServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    final Map<String, String> codes = new ConcurrentHashMap<String, String>();   // username -> code
    final Map<String, QrCode> qrcodes = new ConcurrentHashMap<String, QrCode>();

    GatewayLogic(Map<String, Object> data, GatewayServer server) {
        this.data = data;
        this.server = server;
        for (Map<String, Object> row : Json.maps(data, "users")) {
            User u = new User(row);
            users.put(u.name, u);
            String elsewhere = Json.str(row, "logged_in_elsewhere");
            if (!elsewhere.isEmpty()) {
                Session s = new Session(u, authServer(0, ((Number) Json.list(row, "auth").get(0)).intValue()), elsewhere);
                s.ticket = hex(32);
                sessions.put(s.ticket, s);
            }
        }
    }

    Map<String, Object> data() {
        return data;
    }

    Map<String, Object> settings() {
        return Json.map(data, "gateway");
    }

    // ---- PMSG ------------------------------------------------------------------------------

    /** One PMSG message: "msgid" plus its JSON; returns the answer body. */
    synchronized Map<String, Object> message(String msgid, Map<String, Object> req, String clientIp, X509Certificate[] peer) {
        Reply r = new Reply();
        String ticket = Json.str(req, "ticket");
        if ("sac_get_portal".equals(msgid)) {
            r.org = portal();
            r.data = portalData();
        } else if ("sac_auth".equals(msgid)) {
            auth(req, clientIp, peer, r);
        } else if ("sac_auth_sub".equals(msgid)) {
            authSub(ticket, req, r);
        } else if ("sac_code_send".equals(msgid)) {
            r.code = sendCode(ticket, Json.str(req, "code_type", "sms"), Json.str(req, "code_target"), Json.str(req, "username"));
        } else if ("sac_get_userdata".equals(msgid)) {
            userData(ticket, Json.str(req, "hostbinds"), r);
        } else if ("sac_bind_host".equals(msgid)) {
            Session s = session(ticket);
            if (s == null) {
                r.code = ERR_SESSION;
            } else {
                s.user.bound.add(Json.str(req, "hostbinds"));
                server.log("bind host user=" + s.user.name + " device=" + Json.str(req, "hostbinds"));
            }
        } else if ("sac_app_list".equals(msgid)) {
            if (session(ticket) == null) {
                r.code = ERR_SESSION;
            } else {
                List<Object> apps = new ArrayList<Object>(Json.list(data, "apps"));
                r.data = Json.of("applist", apps);
                r.org = Json.of("applist", apps);
            }
        } else if ("sac_heartbeat".equals(msgid)) {
            r.code = session(ticket) != null ? OK : ERR_SESSION;
        } else if ("sac_logout".equals(msgid)) {
            Session s = sessions.remove(ticket);
            if (s != null) {
                server.log("logout user=" + s.user.name);
                server.sessionEnded(ticket);
            } else {
                r.code = ERR_SESSION;
            }
        } else if ("sac_password_set".equals(msgid)) {
            r.code = setPassword(ticket, Json.str(req, "username"), Json.str(req, "password_old"), Json.str(req, "password_new"));
        } else if ("sac_qrcode_get".equals(msgid)) {
            String token = hex(16);
            QrCode q = new QrCode(token, Json.num(req, "auth_sub_id", 0));
            qrcodes.put(token, q);
            String qrData = "welvobex-qr://login?token=" + token;
            server.log("qrcode issued token=" + token);
            r.data = Json.of("token", token, "sid", hex(8), "qrcode_data", qrData,
                    "qrcode_url", "/qrcode/confirm?token=" + token, "status", 200, "message", "ok", "uid", 0);
        } else if ("sac_qrcode_check".equals(msgid)) {
            QrCode q = qrcodes.get(Json.str(req, "token"));
            if (q == null) {
                r.data = Json.of("token", Json.str(req, "token"), "status", 410, "message", "expired", "uid", 0);
            } else if (q.confirmedUser == null) {
                r.data = Json.of("token", q.token, "status", 405, "message", "waiting", "uid", 0);
            } else {
                User u = users.get(q.confirmedUser);
                r.data = Json.of("token", q.token, "status", 200, "message", "confirmed", "uid", u.id);
            }
        } else if ("sac_websso_url".equals(msgid)) {
            Session s = session(ticket);
            Map<String, Object> svc = service(Json.num(req, "service_id", 0));
            if (s == null) {
                r.code = ERR_SESSION;
            } else if (svc == null || !userHasService(s.user, Json.num(svc, "id", 0))) {
                r.code = 0x02000406;
            } else {
                r.data = Json.of("web_sso_url", serviceUrl(svc) + "?sso_ticket=" + s.ticket.substring(0, 16));
            }
        } else if ("sp_vpn_session_renew".equals(msgid)) {
            Session s = sessions.remove(ticket);
            if (s == null || !s.complete()) {
                r.code = ERR_SESSION;
            } else {
                s.ticket = hex(32);
                sessions.put(s.ticket, s);
                server.log("renew user=" + s.user.name);
                r.data = Json.of("ticket", s.ticket);
            }
        } else {
            r.code = ERR_COMMAND;
        }
        return r.toMap();
    }

    private static final class Reply {
        int code = OK;
        String msg = "";
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        Map<String, Object> org = null;

        Map<String, Object> toMap() {
            Map<String, Object> m = Json.of("errcode", code, "errmsg", msg, "data", data);
            m.put("org_rsp_json", org != null ? org : new LinkedHashMap<String, Object>(data));
            return m;
        }
    }

    private Map<String, Object> portal() {
        Map<String, Object> g = settings();
        List<Object> authList = new ArrayList<Object>();
        for (Map<String, Object> a : Json.maps(data, "auth_servers")) {
            authList.add(Json.of("AuthID", Json.num(a, "id", 0), "AuthName", Json.str(a, "name"),
                    "SubAuthID", Json.num(a, "sub_id", 0), "SubAuthName", Json.str(a, "sub_name"),
                    "SubAuthType", Json.num(a, "sub_type", 0), "QrFlag", Json.num(a, "qr_flag", 0),
                    "IamFlag", Json.num(a, "iam_flag", 0),
                    "auth_key_container", "", "auth_key_app", "", "auth_cert_type", "", "one_step_type", 0));
        }
        Map<String, Object> m = Json.of("AuthList", authList, "gateway_version", Json.str(g, "version"),
                "antivirus", 0, "sm_enc_algo_id", 0, "sm_enc_algo", "", "sm2_container", "", "sm2_application", "",
                "sm_cert", 0, "find_pwd", Json.num(g, "find_pwd", 0), "welcome_msg", Json.str(g, "welcome_msg"),
                "user_reg", Json.num(g, "user_reg", 0), "show_authen", Json.num(g, "show_authen", 1),
                "terminal_line_type", Json.num(g, "terminal_line_type", 0), "cert_flag", Json.num(g, "cert_flag", 0));
        m.put("PasswdPolicy", Json.write(Json.map(data, "password_policy")));
        m.put("vpninfo_list", Json.list(g, "vpninfo_list"));
        m.put("dns_resolve_once", Json.num(g, "dns_resolve_once", 0));
        m.put("standard_port", Json.num(g, "standard_port", 443));
        m.put("fingerprint_support", Json.bool(g, "fingerprint_support"));
        return m;
    }

    /** The portal as the native library hands it to the SDK (PMSG "data"; SPPortalInfo reads it). */
    private Map<String, Object> portalData() {
        Map<String, Object> g = settings();
        List<Object> authList = new ArrayList<Object>();
        for (Map<String, Object> a : Json.maps(data, "auth_servers")) {
            authList.add(Json.of("id", Json.num(a, "id", 0), "name", Json.str(a, "name"),
                    "sub_id", Json.num(a, "sub_id", 0), "sub_name", Json.str(a, "sub_name"),
                    "sub_type", Json.num(a, "sub_type", 0), "sub_qrcode", Json.num(a, "qr_flag", 0), "sub_token", Json.num(a, "iam_flag", 0),
                    "sub_key_container", "", "sub_key_app", "", "sub_cert_type", ""));
        }
        return Json.of("auth_list", authList, "carrier_types", Json.num(g, "terminal_line_type", 0),
                "show_authen", Json.num(g, "show_authen", 1), "cert_policy", Json.num(g, "cert_flag", 0),
                "antivirus", 0, "sslsmx_alg_id", 0, "sslsmx_alg_cipher", "", "sslsmx_container", "",
                "sslsmx_app", "", "sslsmx_cert", 0, "vpn_port_ex", 0, "vpn_ip_fixed", 0,
                "vpn_ip_addr", "", "passw_policy", Json.map(data, "password_policy"));
    }

    private Map<String, Object> authServer(int subId, int id) {
        for (Map<String, Object> a : Json.maps(data, "auth_servers")) {
            if (subId > 0 ? Json.num(a, "sub_id", 0) == subId : Json.num(a, "id", 0) == id) return a;
        }
        return null;
    }

    private void auth(Map<String, Object> req, String clientIp, X509Certificate[] peer, Reply r) {
        Map<String, Object> srv = authServer(Json.num(req, "auth_sub_id", 0), Json.num(req, "auth_id", 0));
        if (srv == null) {
            r.code = ERR_AUTH_SERVER;
            return;
        }
        int srvId = Json.num(srv, "id", 0);
        String username = Json.str(req, "username");
        User u;
        String token = Json.str(req, "extra_access_token");
        if (!token.isEmpty()) {
            u = null;
            for (User t : users.values()) {
                if (token.equals(t.accessToken)) u = t;
            }
            if (u == null) {
                r.code = ERR_PASSWORD;
                return;
            }
        } else if ("1".equals(Json.str(req, "qrcode_flag")) && !Json.str(req, "qrcode_token").isEmpty()) {
            QrCode q = qrcodes.get(Json.str(req, "qrcode_token"));
            if (q == null || q.confirmedUser == null) {
                r.code = ERR_SESSION;
                return;
            }
            qrcodes.remove(q.token);
            u = users.get(q.confirmedUser);
        } else {
            u = checkCredential(srv, username, req, peer, r);
            if (u == null) return;
        }
        if (!u.allows(srvId)) {
            r.code = ERR_PASSWORD;
            return;
        }
        if (u.locked) {
            r.code = lockedCode(u);
            return;
        }
        int age = passwordAge(u);
        if (!u.initialPassword && age == 2) {
            r.code = ERR_PASS_EXPIRED;
            return;
        }
        Session s = new Session(u, srv, clientIp);
        s.ticket = hex(32);
        int second = Json.num(u.row, "second_factor", 0);
        if (second > 0) s.nextServer = authServer(0, second);
        sessions.put(s.ticket, s);
        server.log("login user=" + u.name + " server=" + srvId + (token.isEmpty() ? "" : " (access token)")
                + (s.complete() ? "" : " (second step pending)"));
        loginReply(s, r);
        if (u.initialPassword) r.code = LOGIN_INIT_PASS;
        else if (age == 1) r.code = LOGIN_PASS_EXPIRING;
    }

    /** A locked user with a phone may unlock the account by SMS code (the client opens its unlock screen). */
    private static int lockedCode(User u) {
        return Json.str(u.row, "phone").isEmpty() ? ERR_LOCKED : ERR_LOCKED_SELF_UNLOCK;
    }

    /** 0 fresh, 1 expiring (within the policy's warning days), 2 expired: from the row's password_age_days. */
    private int passwordAge(User u) {
        Map<String, Object> p = Json.map(data, "password_policy");
        int change = Json.num(p, "pass_change", 0);
        int age = Json.num(u.row, "password_age_days", 0);
        if (change <= 0) return 0;
        return age >= change ? 2 : age >= change - Json.num(p, "pass_warning", 0) ? 1 : 0;
    }

    /** Checks one credential against a server's kind; returns the user or fills r with the error. */
    private User checkCredential(Map<String, Object> srv, String username, Map<String, Object> req,
                                 X509Certificate[] peer, Reply r) {
        int type = Json.num(srv, "sub_type", 0);
        String password = Json.str(req, "password");
        String code = Json.str(req, "verify_code");
        if (type == 5 || type == 19) {
            // a certificate of a user of this server: the TLS handshake's or the named one (5), or
            // one that the user's hardware key signed (19)
            X509Certificate cert = type == 19 ? signedCert(Json.str(req, "auth_cert_base64"), Json.str(req, "auth_cert_sign"))
                    : peer != null && peer.length > 0 ? peer[0] : parseCert(username);
            String cn = commonName(cert);
            try {
                cert.checkValidity();
            } catch (Exception e) {
                cn = null;
            }
            for (User u : users.values()) {
                if (cn != null && cn.equals(Json.str(u.row, "cert_cn")) && u.allows(Json.num(srv, "id", 0))) return u;
            }
            r.code = ERR_CERT;
            return null;
        }
        if (type == 9 || type == 14) {
            User u = findUser(username);
            if (u == null) {
                r.code = ERR_PHONE;
                return null;
            }
            String sent = codes.get(u.name);
            if (sent == null) {
                r.code = ERR_NO_CODE;
            } else if (!sent.equals(code.isEmpty() ? password : code)) {
                r.code = ERR_SMS_CODE;
            } else {
                codes.remove(u.name);
                return u;
            }
            return null;
        }
        if (type == 12 || type == 20) {
            String otp = code.isEmpty() ? password : code;
            for (User u : users.values()) {
                String secret = Json.str(u.row, "otp_secret");
                // type 12, and a type-20 login that sends no name, are known by the code alone
                if ((type == 12 || username.isEmpty() || u.name.equals(username)) && !secret.isEmpty()
                        && totpMatches(secret, otp)) return u;
            }
            r.code = ERR_OTP;
            return null;
        }
        if (type == 16) {
            // SecID token: the code alone (iam_flag 0) or the password followed by the code
            User u = users.get(username);
            String secret = u == null ? "" : Json.str(u.row, "otp_secret");
            int cut = password.length() - 6;
            if (u != null && !secret.isEmpty() && cut >= 0 && totpMatches(secret, password.substring(cut))
                    && (Json.num(srv, "iam_flag", 0) == 0 ? cut == 0 : u.password.equals(password.substring(0, cut)))) {
                return u;
            }
            r.code = ERR_OTP;
            return null;
        }
        User u = users.get(username);
        if (u == null) {
            r.code = ERR_PASSWORD;
            return null;
        }
        if (u.locked) {
            r.code = lockedCode(u);
            return null;
        }
        if (!u.password.equals(password)) {
            u.failures++;
            int max = Json.num(settings(), "max_login_failures", 5);
            if (max > 0 && u.failures >= max) {
                u.locked = true;
                server.log("locked user=" + u.name + " after " + u.failures + " failures");
                r.code = lockedCode(u);
            } else {
                // the gateway's own text: the client shows org "errorMsg" for this code
                r.code = ERR_CUSTOM_MSG;
                r.msg = "用户名或密码错误，还可尝试 " + (max - u.failures) + " 次";
                r.org = Json.of("errorMsg", r.msg);
            }
            return null;
        }
        u.failures = 0;
        return u;
    }

    private void authSub(String ticket, Map<String, Object> req, Reply r) {
        Session s = sessions.get(ticket);
        if (s == null || s.complete()) {
            r.code = ERR_SESSION;
            return;
        }
        User u = checkCredential(s.nextServer, s.user.name, req, null, r);
        if (u == null) return;
        if (u != s.user) {
            r.code = ERR_PASSWORD;
            return;
        }
        s.nextServer = null;
        server.log("second step done user=" + u.name);
        loginReply(s, r);
    }

    /** Other live sessions of the user, reported (RepeatFlag) for users whose row asks for it. */
    private boolean repeated(Session s) {
        if (!Json.bool(s.user.row, "repeat_check")) return false;
        for (Session o : sessions.values()) {
            if (o != s && o.user == s.user && o.complete()) return true;
        }
        return false;
    }

    private void loginReply(Session s, Reply r) {
        User u = s.user;
        if (s.complete() && s.approval == 0 && Json.bool(u.row, "approval")) s.approval = 1;
        if (u.accessToken == null) u.accessToken = hex(32);
        Map<String, Object> next = new LinkedHashMap<String, Object>();
        if (s.nextServer != null) {
            next = Json.of("id", Json.num(s.nextServer, "id", 0), "name", Json.str(s.nextServer, "name"),
                    "sub_id", Json.num(s.nextServer, "sub_id", 0), "sub_name", Json.str(s.nextServer, "sub_name"),
                    "sub_type", Json.num(s.nextServer, "sub_type", 0), "sub_uname", u.name);
            // where the code of an SMS/e-mail step goes, masked; the SDK sends the code at once when it is set
            int type = Json.num(s.nextServer, "sub_type", 0);
            if (type == 9 || type == 14) next.put("vcode_target", mask(Json.str(u.row, type == 9 ? "phone" : "email")));
        }
        r.data = Json.of("uid", u.id, "eid", 0, "username", u.name, "ticket", s.ticket,
                "extra", Json.of("access_token", u.accessToken), "next_auth", next, "login_json", "",
                "pass_resetable", Json.num(u.row, "change_password", 0), "email", Json.str(u.row, "email"),
                "phone", Json.str(u.row, "phone"), "remark", Json.str(u.row, "remark"));
        Map<String, Object> org = Json.of("Ticket", s.ticket, "AuthTime", s.created, "ClientIP", s.clientIp,
                "EnableChangePwd", Json.num(u.row, "change_password", 0), "RepeatFlag", repeated(s) ? 1 : 0,
                "ThisUserName", u.name, "ThisUserID", u.id, "UserName", u.name, "UserID", u.id, "UserLang", 0,
                "UserTimeout", Json.num(settings(), "user_timeout", 1800), "AuthNextFlag", s.complete() ? 0 : 1,
                "SMSAuzFlag", s.approval == 1 ? 1 : 0, "antivirus", 0, "eid", 0, "SMSPhoneInput", 0);
        if (!s.complete()) {
            String phone = Json.str(u.row, "phone");
            org.put("AuthTransFlag", 0);
            org.put("TransUserName", "");
            org.put("TransPassword", "");
            org.put("AuthID", Json.num(s.nextServer, "id", 0));
            org.put("SubAuthID", Json.num(s.nextServer, "sub_id", 0));
            org.put("SubAuthName", Json.str(s.nextServer, "sub_name"));
            org.put("SubAuthType", Json.num(s.nextServer, "sub_type", 0));
            org.put("SubUserName", u.name);
            org.put("SMSPhone", phone.length() > 7 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone);
            org.put("SMSSend", 0);
            org.put("SMSAuthFlag", Json.num(s.nextServer, "sub_type", 0) == 9 ? 1 : 0);
            org.put("QrFlag", Json.num(s.nextServer, "qr_flag", 0));
            org.put("IamFlag", 0);
        }
        r.org = org;
    }

    /** A phone number as 138****0002, an e-mail address as a***@corp.example. */
    private static String mask(String target) {
        int at = target.indexOf('@');
        if (at > 0) return target.charAt(0) + "***" + target.substring(at);
        return target.length() > 7 ? target.substring(0, 3) + "****" + target.substring(7) : target;
    }

    private User findUser(String key) {
        for (User u : users.values()) {
            if (u.name.equals(key) || Json.str(u.row, "phone").equals(key) || Json.str(u.row, "email").equals(key)) return u;
        }
        return null;
    }

    /** Makes a code and "sends" it: the code goes to the gateway log, addressed to the target. */
    int sendCode(String ticket, String type, String target, String username) {
        Session s = ticket.isEmpty() ? null : sessions.get(ticket);
        User u = s != null ? s.user : findUser(!target.isEmpty() ? target : username);
        if (u == null) return ERR_PHONE;
        String to = "email".equals(type) ? Json.str(u.row, "email") : Json.str(u.row, "phone");
        if (to.isEmpty()) return ERR_PHONE;
        int digits = Json.num(settings(), "code_digits", 6);
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < digits; i++) c.append(random.nextInt(10));
        codes.put(u.name, c.toString());
        server.codeSent(u.name, to, c.toString(), "email".equals(type) ? "email" : "sms");
        return OK;
    }

    private int setPassword(String ticket, String username, String oldPass, String newPass) {
        Session s = sessions.get(ticket);
        User u = s != null ? s.user : users.get(username);
        // the empty ticket (all zeros) changes an initial or expiring password before login: the old password decides
        if (u == null || (s == null && !ticket.matches("0{64}"))) return ERR_SESSION;
        if (!username.isEmpty() && !u.name.equals(username)) return ERR_SESSION;
        if (!Json.bool(u.row, "change_password") && !u.initialPassword) return ERR_NOT_ALLOWED;
        if (!u.password.equals(oldPass)) return ERR_OLD_PASS;
        Map<String, Object> p = Json.map(data, "password_policy");
        if (!Json.bool(p, "same_pass") && oldPass.equals(newPass)) return ERR_SAME_PASS;
        if (!strongEnough(newPass, p)) return ERR_WEAK_PASS;
        u.password = newPass;
        u.initialPassword = false;
        u.row.put("password_age_days", 0);
        server.log("password changed user=" + u.name);
        return OK;
    }

    private static boolean strongEnough(String pw, Map<String, Object> p) {
        int digits = 0, upper = 0, lower = 0, special = 0;
        for (char c : pw.toCharArray()) {
            if (Character.isDigit(c)) digits++;
            else if (Character.isUpperCase(c)) upper++;
            else if (Character.isLowerCase(c)) lower++;
            else special++;
        }
        return pw.length() >= Json.num(p, "pass_min", 0) && pw.length() <= Json.num(p, "pass_max", 128)
                && (!Json.bool(p, "number") || digits >= Json.num(p, "number_size", 1))
                && (!Json.bool(p, "up_letter") || upper >= Json.num(p, "up_size", 1))
                && (!Json.bool(p, "low_letter") || lower >= Json.num(p, "low_size", 1))
                && (!Json.bool(p, "spe_letter") || special >= Json.num(p, "spe_size", 1));
    }

    Session session(String ticket) {
        Session s = ticket == null ? null : sessions.get(ticket);
        return s != null && s.complete() && s.approval != 1 ? s : null;
    }

    Map<String, Object> service(int id) {
        for (Map<String, Object> svc : Json.maps(data, "services")) {
            if (Json.num(svc, "id", 0) == id) return svc;
        }
        return null;
    }

    boolean userHasService(User u, int id) {
        for (Object o : Json.list(u.row, "services")) {
            if (o instanceof Number && ((Number) o).intValue() == id) return true;
        }
        return false;
    }

    private static String serviceUrl(Map<String, Object> svc) {
        String host = Json.str(svc, "servername");
        if (host.isEmpty()) host = Json.str(svc, "serverip");
        String port = Json.str(svc, "ports").replaceAll(".*:", "").replaceAll("-.*", "");
        String scheme = "443".equals(port) ? "https" : "http";
        return scheme + "://" + host + (port.isEmpty() || "80".equals(port) || "443".equals(port) ? "" : ":" + port)
                + Json.str(svc, "index_page", "/");
    }

    private void userData(String ticket, String device, Reply r) {
        Session s = session(ticket);
        if (s == null) {
            r.code = ERR_SESSION;
            return;
        }
        User u = s.user;
        if (Json.bool(u.row, "need_bind") && !u.bound.contains(device)) {
            r.data = Json.of("hostbind_needs", 1, "uid", u.id, "username", u.name);
            r.org = Json.of("need_bind", 1);
            return;
        }
        Map<String, Object> g = settings();
        List<Object> brokerSvcs = new ArrayList<Object>();
        List<Object> orgSvcs = new ArrayList<Object>();
        int sort = 0;
        for (Map<String, Object> svc : Json.maps(data, "services")) {
            int id = Json.num(svc, "id", 0);
            if (!userHasService(u, id)) continue;
            String ports = Json.str(svc, "ports");
            String ip = Json.str(svc, "serverip");
            String portStart = ports.replaceAll(".*:", "").replaceAll("-.*", "");
            brokerSvcs.add(Json.of("id", id, "groupid", Json.num(svc, "groupid", 0), "groupids", Json.str(svc, "groupid"),
                    "name", Json.str(svc, "name"), "access", Json.num(svc, "access", 0), "type", Json.num(svc, "type", 0),
                    "hostname", Json.str(svc, "servername"), "path", Json.str(svc, "path"), "access_agent", 0,
                    "hidden", 0, "orig_servername", Json.str(svc, "servername"), "orig_serverip", ip,
                    "orig_typeport", ports, "ipv4_start", ip.replaceAll("-.*", ""), "port_start", portStart));
            Map<String, Object> o = Json.of("id", id, "accesstype", Json.num(svc, "access", 0),
                    "name", Json.str(svc, "name"), "path", Json.str(svc, "path"),
                    "servername", Json.str(svc, "servername"), "serverip", ip,
                    "servicetype", Json.num(svc, "type", 0), "service_from", 0, "typeport", ports,
                    "throughput", 0, "throughput_yn", 0, "client_hide", 0, "sort", sort++,
                    "remark", Json.str(svc, "remark", Json.str(svc, "name")), "index_page", Json.str(svc, "index_page", "/"),
                    "agent_type", 0, "groupid", Json.num(svc, "groupid", 0), "sso_yn", Json.num(svc, "sso", 0), "vid", 0);
            orgSvcs.add(o);
        }
        List<Object> iphostsBroker = new ArrayList<Object>();
        for (Map<String, Object> h : Json.maps(data, "iphosts")) {
            iphostsBroker.add(Json.str(h, "realip") + " " + Json.str(h, "hostname"));
        }
        r.data = Json.of("hostbind_needs", 0, "eid", 0, "uid", u.id, "domain", Json.str(g, "domain"),
                "username", u.name, "gateway_version", Json.str(g, "version"), "proto_version", Json.str(g, "proto_version"),
                "compress", 0, "rdp_optimize", 0, "tunnel_block_tlv", 0, "sslsmx_alg_cipher", "",
                "inet_blocking", 0, "inet_blocking_exceptions", "",
                "policy", Json.of("gesture_login", 0, "vspace_enable", 0, "mdm_enable", 0,
                        "dns_split", Json.of("enable", "0")),
                "load_banances", new ArrayList<Object>(), "iphosts", iphostsBroker, "services", brokerSvcs);
        r.org = Json.of("need_bind", 0, "machineid", "", "authserid", Json.num(s.authServer, "id", 0),
                "compress", 0, "devtime", (int) (GatewayServer.now() / 1000), "domain", Json.str(g, "domain"),
                "expires", Json.num(g, "user_timeout", 1800), "userid", u.id, "username", u.name,
                "userpass", "", "wol_list", "", "iphost_list", Json.list(data, "iphosts"),
                "servicelist", orgSvcs, "servicegrouplist", Json.list(data, "service_groups"),
                "rdpgroup_list", Json.list(data, "rdp_groups"), "ha_line", new ArrayList<Object>(),
                "expired_in", Json.num(u.row, "expired_in", 0));
        // the user's mobile policy (device management, gesture lock) as the data file gives it
        if (u.row.containsKey("mpolicy")) r.org.put("mpolicy", u.row.get("mpolicy"));
        r.org.put("extra_access_token", u.accessToken);
    }

    // ---- TLV relay frames ------------------------------------------------------------------

    /** One relay frame; returns {code, text}. */
    synchronized Object[] relay(int tag, String body, String clientIp, X509Certificate[] peer) {
        Map<String, Object> req;
        try {
            req = body.trim().startsWith("{") ? Json.obj(body) : new LinkedHashMap<String, Object>();
        } catch (Exception e) {
            req = new LinkedHashMap<String, Object>();
        }
        String ticket = Json.str(req, "ticket", Json.str(req, "Ticket"));
        switch (tag) {
            case 0x02000204: { // login choice: 1 keeps this new session and ends the others, else the reverse
                Session s = session(ticket);
                if (s == null) return new Object[]{ERR_SESSION, ""};
                int choice = Json.num(req, "choice", 0);
                int ended = 0;
                for (Session o : new ArrayList<Session>(sessions.values())) {
                    if (o.user == s.user && (choice == 1 ? o != s : o == s)) {
                        sessions.remove(o.ticket);
                        server.sessionEnded(o.ticket);
                        ended++;
                    }
                }
                server.log("login choice=" + choice + " user=" + s.user.name + " ended=" + ended);
                return new Object[]{OK, ""};
            }
            case 0x02000206: { // put host bind
                Session s = session(ticket);
                if (s == null) return new Object[]{ERR_SESSION, ""};
                for (Object o : Json.list(req, "hb_list")) s.user.bound.add(String.valueOf(o));
                return new Object[]{OK, ""};
            }
            case 0x02000209: { // delete service (from this user's view)
                Session s = session(ticket);
                if (s == null) return new Object[]{ERR_SESSION, ""};
                s.user.row.put("services", without(Json.list(s.user.row, "services"), Json.num(req, "id", 0)));
                return new Object[]{OK, ""};
            }
            case 0x0200020C: { // SMS send: to the session's user, or without one (a main code server) to the phone's/e-mail's
                Session s = sessions.get(ticket);
                if (Json.num(req, "type", 1) == 2) {
                    if (s == null) return new Object[]{ERR_SESSION, ""};
                    server.log("approval request for user=" + s.user.name);
                    return new Object[]{OK, ""};
                }
                return new Object[]{sendCode(ticket, Json.str(req, "code_type", "sms"), Json.str(req, "phone"), ""), ""};
            }
            case 0x0200020D: { // SMS validation
                Session s = sessions.get(ticket);
                if (s == null) return new Object[]{ERR_SESSION, ""};
                String code = Json.str(req, "rand_pass");
                if (code.isEmpty()) return new Object[]{s.approval == 2 ? OK : WAIT_APPROVAL, ""};
                String sent = codes.get(s.user.name);
                if (sent == null) return new Object[]{ERR_NO_CODE, ""};
                if (!sent.equals(code)) return new Object[]{ERR_SMS_CODE, ""};
                codes.remove(s.user.name);
                s.nextServer = null;
                return new Object[]{OK, ""};
            }
            case 0x0200020E: { // second step
                Map<String, Object> sub = Json.of("password", Json.str(req, "Password"), "verify_code", "");
                Reply r = new Reply();
                authSub(ticket, sub, r);
                return new Object[]{r.code, r.org != null ? Json.write(r.org) : ""};
            }
            case 0x0200021A: { // account unlock: type 1 sends a code, type 2 checks it and unlocks
                User u = users.get(Json.str(req, "user"));
                if (u == null) return new Object[]{ERR_PASSWORD, ""};
                if (Json.num(req, "type", 1) == 1) return new Object[]{sendCode("", "sms", "", u.name), ""};
                String sent = codes.get(u.name);
                if (sent == null) return new Object[]{ERR_NO_CODE, ""};
                if (!sent.equals(Json.str(req, "code"))) return new Object[]{ERR_SMS_CODE, ""};
                codes.remove(u.name);
                u.locked = false;
                u.failures = 0;
                server.log("unlocked user=" + u.name);
                return new Object[]{OK, ""};
            }
            case 0x02000036: { // single login by ticket (raw string)
                Session s = session(body.trim());
                return s == null ? new Object[]{ERR_SESSION, ""} : new Object[]{OK, s.user.name};
            }
            case 0x02000202: // portal
                return new Object[]{OK, Json.write(portal())};
            case 0x0200020B: { // password set
                return new Object[]{setPassword(ticket, Json.str(req, "username"), Json.str(req, "password_old"),
                        Json.str(req, "password_new")), ""};
            }
            default:
                return new Object[]{ERR_COMMAND, ""};
        }
    }

    private static List<Object> without(List<Object> ids, int id) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : ids) {
            if (!(o instanceof Number && ((Number) o).intValue() == id)) out.add(o);
        }
        return out;
    }

    // ---- helpers ---------------------------------------------------------------------------

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static X509Certificate parseCert(String b64) {
        try {
            byte[] raw = Base64.getMimeDecoder().decode(b64);
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(raw));
        } catch (Exception e) {
            return null;
        }
    }

    /** The certificate if the signature (base64) verifies with its key over its DER encoding, else null. */
    private static X509Certificate signedCert(String certB64, String signB64) {
        X509Certificate cert = parseCert(certB64);
        try {
            String alg = cert.getPublicKey().getAlgorithm();
            Signature s = Signature.getInstance("SHA256with" + ("EC".equals(alg) ? "ECDSA" : alg));
            s.initVerify(cert.getPublicKey());
            s.update(cert.getEncoded());
            return s.verify(Base64.getMimeDecoder().decode(signB64)) ? cert : null;
        } catch (Exception e) {
            return null;   // no certificate, or a signature that is not its key's
        }
    }

    private static String commonName(X509Certificate cert) {
        if (cert == null) return null;
        String dn = cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
        for (String part : dn.split(",")) {
            if (part.trim().startsWith("CN=")) return part.trim().substring(3);
        }
        return null;
    }

    /** RFC 6238 time-based code (SHA-1, 30 s, 6 digits) for a Base32 secret. */
    static String totp(String base32Secret, long timeMillis) {
        try {
            byte[] key = base32(base32Secret);
            long counter = timeMillis / 30000L;
            byte[] msg = new byte[8];
            for (int i = 7; i >= 0; i--) {
                msg[i] = (byte) (counter & 0xff);
                counter >>= 8;
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(msg);
            int o = h[h.length - 1] & 0x0f;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean totpMatches(String secret, String code) {
        long now = GatewayServer.now();
        for (int step = -1; step <= 1; step++) {
            if (totp(secret, now + step * 30000L).equals(code)) return true;
        }
        return false;
    }

    private static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        s = s.replace("=", "").replace(" ", "").toUpperCase(Locale.ENGLISH);
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (char c : s.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
