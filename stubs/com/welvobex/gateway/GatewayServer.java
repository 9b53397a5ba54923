// Stand-in for the SSL VPN gateway the app connects to (a real one cannot be had here).
// One port, TLS (certificate made at start with the JDK's keytool) or plain TCP, told apart by the
// first byte; then the framing by the first bytes: "PMSG" gateway messages, "PTUN" packet tunnel,
// HTTP paths, MQTT (0x10) push channel, anything else a TLV relay frame.
// Start: java -cp <test classes> com.welvobex.gateway.GatewayServer <port> <data file>
package com.welvobex.gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class GatewayServer {
    private static final char[] STORE_PASS = "gateway".toCharArray();
    private static File sKeystore;

    final GatewayLogic logic;
    final GatewayTunnel tunnel;
    final GatewayMqtt mqtt;
    final GatewayHttp http;
    private final SSLContext ssl;
    private final ServerSocket listener;
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> lastCodes = new ConcurrentHashMap<String, String>();
    private final File uploadDir;
    private volatile boolean running = true;

    private GatewayServer(int port, Map<String, Object> data) throws Exception {
        logic = new GatewayLogic(data, this);
        tunnel = new GatewayTunnel(this);
        mqtt = new GatewayMqtt(this);
        http = new GatewayHttp(this);
        ssl = sslContext();
        uploadDir = File.createTempFile("gateway-uploads", "");
        uploadDir.delete();
        uploadDir.mkdirs();
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(port));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "gateway-accept-" + port());
        t.setDaemon(true);
        t.start();
        log("gateway listening on port " + port());
    }

    /** Starts a gateway on the port (0 = a free one) with the given data file. */
    public static GatewayServer start(int port, File data) throws Exception {
        InputStream in = new FileInputStream(data);
        try {
            return start(port, in);
        } finally {
            in.close();
        }
    }

    public static GatewayServer start(int port, InputStream data) throws Exception {
        return new GatewayServer(port, Json.obj(new String(readAll(data), StandardCharsets.UTF_8)));
    }

    /** Starts a gateway with the data file that ships beside this class. */
    public static GatewayServer start(int port) throws Exception {
        InputStream in = GatewayServer.class.getResourceAsStream("gateway-data.json");
        if (in == null) {
            File f = new File("stubs/com/welvobex/gateway/gateway-data.json");
            return start(port, f);
        }
        try {
            return start(port, in);
        } finally {
            in.close();
        }
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            listener.close();
        } catch (IOException e) {
        }
        for (Socket s : open.toArray(new Socket[0])) {
            closeQuietly(s);
        }
        log("gateway stopped");
    }

    /** Everything the gateway logged so far (codes it "sent", logins, uploads...). */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /** The last verification code sent to a user (by user name, phone or e-mail), or null. */
    public String lastCode(String userOrTarget) {
        return lastCodes.get(userOrTarget);
    }

    /** What a user's phone app does after scanning a QR code: confirms the login for the user. */
    public boolean confirmQrCode(String token, String username) {
        GatewayLogic.QrCode q = logic.qrcodes.get(token);
        if (q == null || !logic.users.containsKey(username)) return false;
        q.confirmedUser = username;
        log("qrcode confirmed token=" + token + " user=" + username);
        return true;
    }

    /** The current time-based code of a user's OTP secret, as the user's token would show it. */
    public String otpCode(String username) {
        GatewayLogic.User u = logic.users.get(username);
        return u == null ? null : GatewayLogic.totp(Json.str(u.row, "otp_secret"), now());
    }

    /** The administrator approves the user's logins that wait for approval (SMSAuzFlag). */
    public int approve(String username) {
        int n = 0;
        for (GatewayLogic.Session s : logic.sessions.values()) {
            if (s.user.name.equals(username) && s.approval == 1) {
                s.approval = 2;
                n++;
            }
        }
        log("approve user=" + username + " sessions=" + n);
        return n;
    }

    /** Ends every session of a user (admin kick); the tunnels of those sessions close. */
    public int kick(String username) {
        int n = 0;
        for (GatewayLogic.Session s : new ArrayList<GatewayLogic.Session>(logic.sessions.values())) {
            if (s.user.name.equals(username)) {
                logic.sessions.remove(s.ticket);
                sessionEnded(s.ticket);
                n++;
            }
        }
        log("kick user=" + username + " sessions=" + n);
        return n;
    }

    /** Pushes a message to the MQTT subscribers of a topic. */
    public int publish(String topic, String payload) {
        return mqtt.publish(topic, payload.getBytes(StandardCharsets.UTF_8));
    }

    public File uploadDir() {
        return uploadDir;
    }

    void log(String line) {
        log.add(line);
        System.out.println("[gateway] " + line);
    }

    void codeSent(String user, String to, String code, String via) {
        lastCodes.put(user, code);
        lastCodes.put(to, code);
        log(via + " to " + to + " (user " + user + "): verification code " + code);
    }

    void sessionEnded(String ticket) {
        tunnel.close(ticket);
    }

    /** Wall-clock time without System.currentTimeMillis (Robolectric replaces that in tests). */
    static long now() {
        return java.time.Instant.now().toEpochMilli();
    }

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                break;
            }
            open.add(s);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        serve(s);
                    } catch (Exception e) {
                        if (running && !(e instanceof java.net.SocketException) && !(e instanceof EOFException)) {
                            log("connection ended: " + e);
                        }
                    } finally {
                        closeQuietly(s);
                        open.remove(s);
                    }
                }
            }, "gateway-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket raw) throws Exception {
        PushbackInputStream pin = new PushbackInputStream(raw.getInputStream(), 1);
        int first = pin.read();
        if (first < 0) return;
        InputStream in;
        OutputStream out;
        X509Certificate[] peer = null;
        Socket conn = raw;
        if (first == 0x16) {
            // Layered over a socket that gives the byte already read back first (Conscrypt, the TLS of
            // the Robolectric host, has no createSocket(Socket, InputStream, boolean)).
            SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(new Prefixed(raw, pin),
                    "localhost", raw.getPort(), true);
            s.setUseClientMode(false);
            s.setWantClientAuth(true);
            s.startHandshake();
            open.add(s);
            conn = s;
            try {
                Certificate[] certs = s.getSession().getPeerCertificates();
                peer = new X509Certificate[certs.length];
                for (int i = 0; i < certs.length; i++) peer[i] = (X509Certificate) certs[i];
            } catch (Exception e) {
                peer = null;
            }
            in = s.getInputStream();
            out = s.getOutputStream();
        } else {
            pin.unread(first);
            in = pin;
            out = raw.getOutputStream();
        }
        PushbackInputStream head = new PushbackInputStream(in, 4);
        byte[] magic = new byte[4];
        int n = 0;
        while (n < 4) {
            int r = head.read(magic, n, 4 - n);
            if (r < 0) break;
            n += r;
        }
        if (n == 0) return;
        head.unread(magic, 0, n);
        String m = new String(magic, 0, n, StandardCharsets.ISO_8859_1);
        String clientIp = raw.getInetAddress().getHostAddress();
        try {
            if (m.equals("PMSG")) {
                servePmsg(new DataInputStream(head), out, clientIp, peer);
            } else if (m.equals("PTUN")) {
                tunnel.serve(new DataInputStream(head), out, conn);
            } else if ((magic[0] & 0xff) == 0x10) {
                mqtt.serve(new DataInputStream(head), out, conn);
            } else if (magic[0] >= 'A' && magic[0] <= 'Z') {
                http.serve(head, out, clientIp);
            } else {
                serveTlv(new DataInputStream(head), out, clientIp, peer);
            }
        } finally {
            open.remove(conn);
            closeQuietly(conn);
        }
    }

    /** A connected socket whose input starts with bytes already read from it. */
    private static final class Prefixed extends Socket {
        private final Socket raw;
        private final InputStream in;

        Prefixed(Socket raw, PushbackInputStream in) throws IOException {
            this.raw = raw;
            in.unread(0x16);
            this.in = in;
        }

        @Override public InputStream getInputStream() { return in; }
        @Override public OutputStream getOutputStream() throws IOException { return raw.getOutputStream(); }
        @Override public boolean isConnected() { return raw.isConnected(); }
        @Override public boolean isClosed() { return raw.isClosed(); }
        @Override public boolean isInputShutdown() { return raw.isInputShutdown(); }
        @Override public boolean isOutputShutdown() { return raw.isOutputShutdown(); }
        @Override public InetAddress getInetAddress() { return raw.getInetAddress(); }
        @Override public InetAddress getLocalAddress() { return raw.getLocalAddress(); }
        @Override public int getPort() { return raw.getPort(); }
        @Override public int getLocalPort() { return raw.getLocalPort(); }
        @Override public java.net.SocketAddress getRemoteSocketAddress() { return raw.getRemoteSocketAddress(); }
        @Override public java.net.SocketAddress getLocalSocketAddress() { return raw.getLocalSocketAddress(); }
        @Override public int getSoTimeout() throws java.net.SocketException { return raw.getSoTimeout(); }
        @Override public void setSoTimeout(int t) throws java.net.SocketException { raw.setSoTimeout(t); }
        @Override public void setTcpNoDelay(boolean on) throws java.net.SocketException { raw.setTcpNoDelay(on); }
        @Override public void shutdownInput() throws IOException { raw.shutdownInput(); }
        @Override public void shutdownOutput() throws IOException { raw.shutdownOutput(); }
        @Override public void close() throws IOException { raw.close(); }
    }

    private void servePmsg(DataInputStream in, OutputStream out, String clientIp, X509Certificate[] peer) throws IOException {
        while (true) {
            byte[] magic = new byte[4];
            try {
                in.readFully(magic);
            } catch (EOFException e) {
                return;
            }
            int len = in.readInt();
            byte[] body = new byte[len];
            in.readFully(body);
            String s = new String(body, StandardCharsets.UTF_8);
            int comma = s.indexOf(',');
            String msgid = comma < 0 ? s : s.substring(0, comma);
            Map<String, Object> req;
            try {
                req = Json.obj(comma < 0 ? "{}" : s.substring(comma + 1));
            } catch (Exception e) {
                req = Json.of();
            }
            Map<String, Object> rsp = logic.message(msgid, req, clientIp, peer);
            log("PMSG " + msgid + " -> errcode=" + rsp.get("errcode"));
            byte[] b = Json.write(rsp).getBytes(StandardCharsets.UTF_8);
            ByteBuffer f = ByteBuffer.allocate(4 + b.length);
            f.putInt(b.length).put(b);
            out.write(f.array());
            out.flush();
        }
    }

    private void serveTlv(DataInputStream in, OutputStream out, String clientIp, X509Certificate[] peer) throws IOException {
        int tag = in.readInt();
        int len = in.readInt();
        byte[] body = new byte[Math.max(0, len)];
        in.readFully(body);
        String text = "";
        if (body.length >= 4) {
            int strLen = ByteBuffer.wrap(body).getInt();
            text = new String(body, 4, Math.max(0, Math.min(strLen, body.length - 4)), StandardCharsets.UTF_8);
        }
        Object[] r = logic.relay(tag, text, clientIp, peer);
        log(String.format("TLV 0x%08X -> result=0x%X", tag, (Integer) r[0]));
        byte[] s = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
        int padded = (s.length + 3) / 4 * 4;
        ByteBuffer f = ByteBuffer.allocate(16 + padded);
        f.putInt(tag).putInt(8 + padded).putInt((Integer) r[0]).putInt(s.length).put(s);
        out.write(f.array());   // the client reads the answer with one read()
        out.flush();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore());
        try {
            ks.load(in, STORE_PASS);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS);
        // Client certificates are asked for, not required; the login checks them (auth type 5).
        TrustManager acceptAny = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{acceptAny}, null);
        return ctx;
    }

    /** A self-signed key pair made once per JVM with the JDK's keytool. */
    private static synchronized File keystore() throws Exception {
        if (sKeystore != null && sKeystore.exists()) return sKeystore;
        File f = File.createTempFile("gateway-", ".p12");
        f.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        if (!new File(keytool).exists()) keytool = "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=Welvobex Gateway Stand-in",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", f.getPath(),
                "-storepass", new String(STORE_PASS), "-keypass", new String(STORE_PASS), "-noprompt")
                .redirectErrorStream(true).start();
        String output = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !f.exists()) {
            throw new IOException("keytool failed: " + output);
        }
        f.deleteOnExit();
        sKeystore = f;
        return f;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static void closeQuietly(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        GatewayServer g = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("gateway stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + g.port()
                + " (TLS or plain), uploads in " + g.uploadDir());
        Thread.currentThread().join();
    }
}
