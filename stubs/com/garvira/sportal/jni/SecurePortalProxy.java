// Stand-in for the native library "secure_portal": its local proxy on 127.0.0.1. One port, the
// framing told apart by the first 4 bytes: "PMSG" (relayed over TLS to the gateway named by
// vpn_host/vpn_port), "JRPC" (control commands), "PTUN" (handshake relayed, then packets both
// ways), otherwise HTTP proxying (CONNECT, absolute URL: hosts that don't resolve here through the
// gateway, /_proxy/<hex>, /_inner/control/<cmd>).
package com.garvira.sportal.jni;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class SecurePortalProxy {
    static final int SP_ERR_NETWORK = 0x0FFFFFFF;
    static final int ERR_FINGERPRINT = 0x0F0000F0;
    private static SecurePortalProxy sInstance;

    private final ServerSocket listener;
    /** accepted app connections by their (client side) port, for sys_drop_tunnel */
    private final Map<Integer, Socket> byAppPort = new ConcurrentHashMap<Integer, Socket>();
    private final Map<String, ServerSocket> mappings = new ConcurrentHashMap<String, ServerSocket>();

    static synchronized SecurePortalProxy get() throws IOException {
        if (sInstance == null || sInstance.listener.isClosed()) {
            sInstance = new SecurePortalProxy();
        }
        return sInstance;
    }

    private SecurePortalProxy() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon("secure_portal-proxy", new Runnable() {
            public void run() {
                while (!listener.isClosed()) {
                    final Socket s;
                    try {
                        s = listener.accept();
                    } catch (IOException e) {
                        return;
                    }
                    byAppPort.put(s.getPort(), s);
                    daemon("secure_portal-conn", new Runnable() {
                        public void run() {
                            try {
                                serve(s);
                            } catch (Exception e) {
                                log("connection ended: " + e);
                            } finally {
                                byAppPort.remove(s.getPort());
                                close(s);
                            }
                        }
                    });
                }
            }
        });
        log("local proxy on 127.0.0.1:" + listener.getLocalPort());
    }

    int port() {
        return listener.getLocalPort();
    }

    int drop(int appPort) {
        Socket s = byAppPort.remove(appPort);
        close(s);
        return s != null ? 1 : 0;
    }

    /** A local port whose connections are forwarded to host:port. */
    synchronized int mapping(final String host, final int port) throws IOException {
        ServerSocket m = mappings.get(host + ":" + port);
        if (m != null && !m.isClosed()) return m.getLocalPort();
        final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        mappings.put(host + ":" + port, ss);
        daemon("secure_portal-map", new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket a = ss.accept();
                        final Socket b = new Socket();
                        b.connect(new InetSocketAddress(host, port), 10000);
                        pipeBoth(a, a.getInputStream(), a.getOutputStream(), b, b.getInputStream(), b.getOutputStream());
                    } catch (IOException e) {
                        log("mapping " + host + ":" + port + ": " + e);
                    }
                }
            }
        });
        return ss.getLocalPort();
    }

    private void serve(Socket s) throws Exception {
        PushbackInputStream in = new PushbackInputStream(s.getInputStream(), 4);
        OutputStream out = s.getOutputStream();
        byte[] magic = new byte[4];
        int n = 0;
        while (n < 4) {
            int r = in.read(magic, n, 4 - n);
            if (r < 0) break;
            n += r;
        }
        if (n == 0) return;
        String m = new String(magic, 0, n, StandardCharsets.ISO_8859_1);
        if (n == 4 && m.equals("PMSG")) {
            pmsg(new DataInputStream(in), out);
        } else if (n == 4 && m.equals("JRPC")) {
            jrpc(new DataInputStream(in), out);
        } else if (n == 4 && m.equals("PTUN")) {
            ptun(new DataInputStream(in), out, s);
        } else {
            in.unread(magic, 0, n);
            http(in, out, s);
        }
    }

    // ---- PMSG ------------------------------------------------------------------------------

    private void pmsg(DataInputStream in, OutputStream out) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        String text = new String(body, StandardCharsets.UTF_8);
        int comma = text.indexOf(',');
        String msgid = comma < 0 ? text : text.substring(0, comma);
        JSONObject req = new JSONObject(comma < 0 ? "{}" : text.substring(comma + 1));
        byte[] answer;
        try {
            Socket g = connectGateway(req.optString("vpn_host"), req.optInt("vpn_port"),
                    req.optString("vpn_sni"), "1".equals(req.optString("sp_ssl_twoway")),
                    req.optInt("vpn_timeout_conn", 0), req.optInt("vpn_timeout_data", 0));
            try {
                DataInputStream gin = new DataInputStream(g.getInputStream());
                OutputStream gout = g.getOutputStream();
                gout.write(ByteBuffer.allocate(8 + body.length).put("PMSG".getBytes(StandardCharsets.US_ASCII))
                        .putInt(body.length).put(body).array());
                gout.flush();
                answer = new byte[gin.readInt()];
                gin.readFully(answer);
            } finally {
                close(g);
            }
        } catch (GatewayError e) {
            answer = error(e.code, e.getMessage());
        } catch (IOException e) {
            answer = error(SP_ERR_NETWORK, "网络故障，请重新连接或联系管理员 (" + e.getMessage() + ")");
        }
        JSONObject rsp = new JSONObject(new String(answer, StandardCharsets.UTF_8));
        learnTicket(msgid, rsp);
        if ("sac_heartbeat".equals(msgid) && rsp.optInt("errcode") == 0x02000404
                && SecurePortalCommands.get().userData.optInt("uid") > 0) {
            // the gateway ended the session: tell the app, as the library does
            LibSecurePortal.jniNotifyCallback("session_status", "{\"session_state\":\"offline\"}");
        }
        out.write(ByteBuffer.allocate(4 + answer.length).putInt(answer.length).put(answer).array());
        out.flush();
    }

    /**
     * The library sees every answer it relays: it keeps the ticket of a completed login or a renewed
     * session for the tunnel, and forgets it at logout.
     */
    private static void learnTicket(String msgid, JSONObject rsp) throws Exception {
        SecurePortalCommands c = SecurePortalCommands.get();
        JSONObject data = rsp.optJSONObject("data");
        String ticket = data == null ? "" : data.optString("ticket");
        JSONObject next = data == null ? null : data.optJSONObject("next_auth");
        synchronized (c) {
            if ("sac_logout".equals(msgid)) {
                c.userData.remove("ticket");
            } else if (("sac_auth".equals(msgid) || "sac_auth_sub".equals(msgid) || "sp_vpn_session_renew".equals(msgid))
                    && rsp.optInt("errcode") == 0 && !ticket.isEmpty() && (next == null || next.length() == 0)) {
                c.userData.put("ticket", ticket);
            }
        }
    }

    private static byte[] error(int code, String msg) throws Exception {
        JSONObject o = new JSONObject();
        o.put("errcode", code);
        o.put("errmsg", msg);
        o.put("data", new JSONObject());
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static final class GatewayError extends IOException {
        final int code;

        GatewayError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * TLS to the gateway. The gateway's certificate is self-made, so any is accepted here unless a
     * fingerprint was put for host:port; two-way TLS presents the certificate of ssl_certificate_set.
     */
    private Socket connectGateway(String host, int port, String sni, boolean twoWay, int timeoutConn, int timeoutData)
            throws Exception {
        SecurePortalCommands c = SecurePortalCommands.get();
        KeyManager[] km = null;
        String pin;
        synchronized (c) {
            if (host == null || host.isEmpty() || port < 1) {
                host = c.vpnHost;
                port = c.vpnPort;
                sni = c.vpnSni;
            }
            if (timeoutConn <= 0) timeoutConn = c.timeoutConnect;
            if (timeoutData <= 0) timeoutData = c.timeoutIo;
            if (twoWay && c.clientCert != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(c.clientCert, c.clientCertPassword);
                km = kmf.getKeyManagers();
            }
            pin = c.fingerprints.get(host + ":" + port);
        }
        if (host == null || host.isEmpty() || port < 1) {
            throw new GatewayError(SP_ERR_NETWORK, "no gateway address");
        }
        Socket raw = new Socket();
        raw.connect(new InetSocketAddress(host, port), timeoutConn * 1000);
        raw.setSoTimeout(timeoutData * 1000);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km, new TrustManager[]{ACCEPT_ANY}, null);
        String name = sni == null || sni.isEmpty() ? host : sni;
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(raw, name, port, true);
        s.startHandshake();
        if (pin != null && !pin.isEmpty()
                && !SecurePortalCommands.fingerprintMatches(s.getSession().getPeerCertificates()[0], pin)) {
            close(s);
            throw new GatewayError(ERR_FINGERPRINT, "服务器SSL证书不匹配");
        }
        return s;
    }

    /** The gateway's leaf certificate, for ssl_fingerprint_check. */
    static Certificate serverCertificate(String host, int port, String sni) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{ACCEPT_ANY}, null);
        Socket raw = new Socket();
        raw.connect(new InetSocketAddress(host, port), 10000);
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(raw, sni, port, true);
        try {
            s.startHandshake();
            return s.getSession().getPeerCertificates()[0];
        } finally {
            close(s);
        }
    }

    private static final X509TrustManager ACCEPT_ANY = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    // ---- JRPC ------------------------------------------------------------------------------

    private void jrpc(DataInputStream in, OutputStream out) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject params = req.optJSONObject("params");
        JSONObject result = new JSONObject();
        SecurePortalCommands.get().exec(req.optString("method"), params != null ? params.toString() : "{}", result);
        JSONObject rsp = new JSONObject();
        rsp.put("jsonrpc", "2.0");
        rsp.put("id", req.opt("id"));
        rsp.put("result", result);
        byte[] b = rsp.toString().getBytes(StandardCharsets.UTF_8);
        // the client reads the length with a single read of 4 bytes
        out.write(ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array());
        out.flush();
    }

    // ---- PTUN ------------------------------------------------------------------------------

    private void ptun(DataInputStream in, OutputStream out, Socket app) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
        SecurePortalCommands c = SecurePortalCommands.get();
        synchronized (c) {
            // the session's ticket rides along, as the library knows it: from session_set_userdata
            // or from the answers it relayed
            req.put("ticket", c.userData.optString("ticket"));
        }
        Socket g;
        try {
            g = connectGateway(req.optString("vpn_host"), req.optInt("vpn_port"), "", false, 0, 0);
            g.setSoTimeout(0);
        } catch (Exception e) {
            int code = e instanceof GatewayError ? ((GatewayError) e).code : SP_ERR_NETWORK;
            byte[] a = error(code, "NC 连接 SSLVPN 服务器失败: " + e.getMessage());
            out.write(ByteBuffer.allocate(4 + a.length).putInt(a.length).put(a).array());
            out.flush();
            return;
        }
        byte[] b = req.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream gout = g.getOutputStream();
        gout.write(ByteBuffer.allocate(8 + b.length).put("PTUN".getBytes(StandardCharsets.US_ASCII)).putInt(b.length).put(b).array());
        gout.flush();
        // handshake answer and packets: bytes flow both ways until either side closes
        pipeBoth(app, in, out, g, g.getInputStream(), gout);
        app.setSoTimeout(0);
        waitClosed(app, g);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void http(InputStream in, OutputStream out, Socket app) throws Exception {
        String requestLine = line(in);
        if (requestLine == null) return;
        StringBuilder headers = new StringBuilder();
        int contentLength = 0;
        String h;
        while ((h = line(in)) != null && !h.isEmpty()) {
            String lower = h.toLowerCase(java.util.Locale.ENGLISH);
            if (lower.startsWith("content-length:")) contentLength = Integer.parseInt(h.substring(15).trim());
            if (lower.startsWith("proxy-") || lower.startsWith("connection:")) continue;
            headers.append(h).append("\r\n");
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return;
        String method = parts[0];
        String target = parts[1];
        if (method.equals("CONNECT")) {
            int colon = target.lastIndexOf(':');
            Socket dst = new Socket();
            try {
                dst.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))), 10000);
            } catch (IOException e) {
                respond(out, 502, "text/plain", ("cannot connect " + target + ": " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            pipeBoth(app, in, out, dst, dst.getInputStream(), dst.getOutputStream());
            waitClosed(app, dst);
        } else if (target.startsWith("/_inner/control/")) {
            byte[] body = readN(in, contentLength);
            JSONObject ans = new JSONObject();
            SecurePortalCommands.get().exec(target.substring("/_inner/control/".length()),
                    new String(body, StandardCharsets.UTF_8), ans);
            respond(out, 200, "application/json", ans.toString().getBytes(StandardCharsets.UTF_8));
        } else if (target.startsWith("/_proxy/")) {
            JSONObject req = new JSONObject(new String(hex(target.substring("/_proxy/".length())), StandardCharsets.UTF_8));
            fetch(req.optString("url"), out);
        } else if (target.startsWith("http://")) {
            URL u = new URL(target);
            InetSocketAddress addr = new InetSocketAddress(u.getHost(), u.getPort() > 0 ? u.getPort() : 80);
            Socket dst;
            String path = u.getFile().isEmpty() ? "/" : u.getFile();
            try {
                if (addr.isUnresolved()) {
                    // a host behind the gateway (a web service): the request goes over the session's
                    // gateway connection, which fetches it
                    dst = connectGateway("", 0, "", false, 0, 0);
                    path = target;
                } else {
                    dst = new Socket();
                    dst.connect(addr, 10000);
                }
            } catch (IOException e) {
                respond(out, 502, "text/plain", ("cannot connect " + u.getHost() + ": " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            OutputStream dout = dst.getOutputStream();
            dout.write((method + " " + path + " " + (parts.length > 2 ? parts[2] : "HTTP/1.1") + "\r\n" + headers
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            dout.write(readN(in, contentLength));
            dout.flush();
            copy(dst.getInputStream(), out);
            close(dst);
        } else {
            respond(out, 400, "text/plain", ("not a proxy request: " + requestLine).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /_proxy/: the library fetches the URL itself and hands back the body. */
    private static void fetch(String url, OutputStream out) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(java.net.Proxy.NO_PROXY);
        if (c instanceof HttpsURLConnection) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{ACCEPT_ANY}, null);
            ((HttpsURLConnection) c).setSSLSocketFactory(ctx.getSocketFactory());
            ((HttpsURLConnection) c).setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        int status = c.getResponseCode();
        InputStream body = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (body != null) copy(body, b);
        String type = c.getContentType();
        respond(out, status, type != null ? type : "application/octet-stream", b.toByteArray());
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---- plumbing --------------------------------------------------------------------------

    private static void pipeBoth(final Socket a, final InputStream ain, final OutputStream aout,
                                 final Socket b, final InputStream bin, final OutputStream bout) {
        daemon("secure_portal-pipe", new Runnable() {
            public void run() {
                try {
                    copy(ain, bout);
                } catch (IOException e) {
                    // one side closed
                } finally {
                    close(b);
                }
            }
        });
        daemon("secure_portal-pipe", new Runnable() {
            public void run() {
                try {
                    copy(bin, aout);
                } catch (IOException e) {
                    // one side closed
                } finally {
                    close(a);
                }
            }
        });
    }

    /** Keeps the serving thread (and with it the app connection) until both ends are closed. */
    private static void waitClosed(Socket a, Socket b) throws InterruptedException {
        while (!a.isClosed() || !b.isClosed()) {
            Thread.sleep(100);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) break;
            got += r;
        }
        return b;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        if (c < 0 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void log(String line) {
        SecurePortalCommands.get().log(line);
    }
}
