// Stand-in for the VPN gateway (test source): the PTUN handshake (address from the pool, dns/wins,
// routes) and then the packets, [int len+4][int 0][packet]; ICMP echo and UDP are answered back.
package com.welvobex.gateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class GatewayTunnel {
    private final GatewayServer server;
    private final Map<String, String> leases = new ConcurrentHashMap<String, String>();   // ticket -> ipv4
    private final Map<String, List<Socket>> open = new ConcurrentHashMap<String, List<Socket>>();

    GatewayTunnel(GatewayServer server) {
        this.server = server;
    }

    void serve(DataInputStream in, OutputStream out, Socket conn) throws IOException {
        in.readInt();   // "PTUN"
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        Map<String, Object> req = Json.obj(new String(body, StandardCharsets.UTF_8));
        String ticket = Json.str(req, "ticket");
        GatewayLogic.Session s;
        synchronized (server.logic) {
            s = server.logic.session(ticket);
        }
        Map<String, Object> rsp;
        String ip = null;
        if (s == null) {
            rsp = Json.of("errcode", GatewayLogic.ERR_SESSION, "errmsg", "无效用户，请重新登录");
        } else if ((ip = lease(ticket, Json.str(req, "utun_ip"))) == null) {
            rsp = Json.of("errcode", 0x02000438, "errmsg", "IP分配失敗");
        } else {
            Map<String, Object> t = Json.map(server.logic.data(), "tunnel");
            Map<String, Object> data = Json.of("vpn_host", Json.str(req, "vpn_host"),
                    "vpn_port", Json.num(req, "vpn_port", 443), "inet_blocking", 0,
                    "wins", Json.list(t, "wins"), "dns", Json.list(t, "dns"), "dns_suffix", Json.str(t, "dns_suffix"),
                    "route_opt", 0, "route_auto", 1, "ipv4", ip, "route_includes4", Json.list(t, "routes"),
                    "ipv6", "", "route_includes6", new ArrayList<Object>());
            rsp = Json.of("errcode", 0, "errmsg", "", "data", data);
        }
        byte[] b = Json.write(rsp).getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array());
        out.flush();
        if (ip == null) return;
        server.log("PTUN user=" + s.user.name + " ipv4=" + ip);
        List<Socket> mine = open.get(ticket);
        if (mine == null) {
            mine = new ArrayList<Socket>();
            open.put(ticket, mine);
        }
        synchronized (mine) {
            mine.add(conn);
        }
        // packets until the client or the session ends
        while (true) {
            int len = in.readInt() - 4;
            in.readInt();
            if (len < 0 || len > 65535) return;
            byte[] pkt = new byte[len];
            in.readFully(pkt);
            byte[] reply = answer(pkt);
            if (reply != null) {
                out.write(ByteBuffer.allocate(8 + reply.length).putInt(reply.length + 4).putInt(0).put(reply).array());
                out.flush();
            }
        }
    }

    /** Same ticket keeps its address; a free address of the pool otherwise (the asked one if free). */
    private synchronized String lease(String ticket, String wanted) {
        String have = leases.get(ticket);
        if (have != null) return have;
        Map<String, Object> t = Json.map(server.logic.data(), "tunnel");
        long start = ip(Json.str(t, "pool_start", "10.200.0.10"));
        long end = ip(Json.str(t, "pool_end", "10.200.0.250"));
        if (wanted != null && !wanted.isEmpty() && wanted.indexOf('.') > 0) {
            long w = ip(wanted);
            if (w >= start && w <= end && !leases.containsValue(wanted)) {
                leases.put(ticket, wanted);
                return wanted;
            }
        }
        for (long a = start; a <= end; a++) {
            String s = ip(a);
            if (!leases.containsValue(s)) {
                leases.put(ticket, s);
                return s;
            }
        }
        return null;
    }

    void close(String ticket) {
        leases.remove(ticket);
        List<Socket> l = open.remove(ticket);
        if (l != null) {
            synchronized (l) {
                for (Socket s : l) GatewayServer.closeQuietly(s);
            }
        }
    }

    /** ICMP echo request -> echo reply; UDP -> the same datagram back from where it was sent. */
    static byte[] answer(byte[] p) {
        if (p.length < 20 || (p[0] >> 4) != 4) return null;
        int ihl = (p[0] & 0x0f) * 4;
        int proto = p[9] & 0xff;
        byte[] r = p.clone();
        // swap source and destination address
        System.arraycopy(p, 12, r, 16, 4);
        System.arraycopy(p, 16, r, 12, 4);
        if (proto == 1 && p.length >= ihl + 8 && (p[ihl] & 0xff) == 8) {
            r[ihl] = 0;
            r[ihl + 2] = 0;
            r[ihl + 3] = 0;
            int c = checksum(r, ihl, r.length - ihl);
            r[ihl + 2] = (byte) (c >> 8);
            r[ihl + 3] = (byte) c;
        } else if (proto == 17 && p.length >= ihl + 8) {
            System.arraycopy(p, ihl, r, ihl + 2, 2);
            System.arraycopy(p, ihl + 2, r, ihl, 2);
            r[ihl + 6] = 0;   // UDP checksum is optional over IPv4
            r[ihl + 7] = 0;
        } else {
            return null;
        }
        r[10] = 0;
        r[11] = 0;
        int c = checksum(r, 0, ihl);
        r[10] = (byte) (c >> 8);
        r[11] = (byte) c;
        return r;
    }

    static int checksum(byte[] b, int off, int len) {
        long sum = 0;
        for (int i = 0; i < len; i += 2) {
            int hi = b[off + i] & 0xff;
            int lo = i + 1 < len ? b[off + i + 1] & 0xff : 0;
            sum += (hi << 8) | lo;
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }

    private static long ip(String s) {
        String[] p = s.trim().split("\\.");
        return (Long.parseLong(p[0]) << 24) | (Long.parseLong(p[1]) << 16) | (Long.parseLong(p[2]) << 8) | Long.parseLong(p[3]);
    }

    private static String ip(long a) {
        return ((a >> 24) & 0xff) + "." + ((a >> 16) & 0xff) + "." + ((a >> 8) & 0xff) + "." + (a & 0xff);
    }
}
