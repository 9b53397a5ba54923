// Stand-in for the VPN gateway (test source): the MQTT push channel (CONNECT/CONNACK,
// SUBSCRIBE/SUBACK, UNSUBSCRIBE, PUBLISH to subscribers, PINGREQ/PINGRESP, DISCONNECT).
package com.welvobex.gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class GatewayMqtt {
    private final GatewayServer server;
    /** topic filter -> outputs of the clients subscribed to it */
    private final Map<String, List<OutputStream>> subs = new ConcurrentHashMap<String, List<OutputStream>>();

    GatewayMqtt(GatewayServer server) {
        this.server = server;
    }

    void serve(DataInputStream in, OutputStream out, Socket conn) throws IOException {
        String clientId = "";
        try {
            while (true) {
                int h = in.read();
                if (h < 0) return;
                int len = 0, mul = 1, b;
                do {
                    b = in.readUnsignedByte();
                    len += (b & 0x7f) * mul;
                    mul *= 128;
                } while ((b & 0x80) != 0);
                byte[] p = new byte[len];
                in.readFully(p);
                switch (h >> 4) {
                    case 1: { // CONNECT: protocol name, level, flags, keep-alive, client id
                        int pos = 2 + ((p[0] & 0xff) << 8 | (p[1] & 0xff)) + 4;
                        clientId = str(p, pos);
                        server.log("MQTT connect client=" + clientId);
                        write(out, new byte[]{0x20, 2, 0, 0});
                        break;
                    }
                    case 3: { // PUBLISH from a client: hand on to the subscribers
                        int qos = (h >> 1) & 3;
                        String topic = str(p, 0);
                        int pos = 2 + utf8Len(p, 0);
                        int id = qos > 0 ? ((p[pos] & 0xff) << 8 | (p[pos + 1] & 0xff)) : 0;
                        if (qos > 0) pos += 2;
                        byte[] payload = new byte[p.length - pos];
                        System.arraycopy(p, pos, payload, 0, payload.length);
                        if (qos == 1) write(out, new byte[]{0x40, 2, (byte) (id >> 8), (byte) id});
                        publish(topic, payload);
                        break;
                    }
                    case 8: { // SUBSCRIBE
                        ByteArrayOutputStream ack = new ByteArrayOutputStream();
                        ack.write(p[0]);
                        ack.write(p[1]);
                        int pos = 2;
                        while (pos < p.length) {
                            String filter = str(p, pos);
                            pos += 2 + utf8Len(p, pos);
                            int qos = p[pos++] & 3;
                            List<OutputStream> l = subs.get(filter);
                            if (l == null) {
                                l = new CopyOnWriteArrayList<OutputStream>();
                                subs.put(filter, l);
                            }
                            l.add(out);
                            ack.write(Math.min(qos, 1));
                            server.log("MQTT subscribe client=" + clientId + " topic=" + filter);
                        }
                        frame(out, 0x90, ack.toByteArray());
                        break;
                    }
                    case 10: { // UNSUBSCRIBE
                        int pos = 2;
                        while (pos < p.length) {
                            String filter = str(p, pos);
                            pos += 2 + utf8Len(p, pos);
                            List<OutputStream> l = subs.get(filter);
                            if (l != null) l.remove(out);
                        }
                        write(out, new byte[]{(byte) 0xb0, 2, p[0], p[1]});
                        break;
                    }
                    case 12: // PINGREQ
                        write(out, new byte[]{(byte) 0xd0, 0});
                        break;
                    case 14: // DISCONNECT
                        server.log("MQTT disconnect client=" + clientId);
                        return;
                    default: // PUBACK and the like need no answer
                        break;
                }
            }
        } finally {
            for (List<OutputStream> l : subs.values()) l.remove(out);
        }
    }

    /** Sends a QoS 0 PUBLISH to every client whose filter matches; returns how many got it. */
    int publish(String topic, byte[] payload) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        b.write(t.length >> 8);
        b.write(t.length);
        b.write(t, 0, t.length);
        b.write(payload, 0, payload.length);
        int n = 0;
        for (Map.Entry<String, List<OutputStream>> e : subs.entrySet()) {
            if (!matches(e.getKey(), topic)) continue;
            for (OutputStream out : e.getValue()) {
                try {
                    frame(out, 0x30, b.toByteArray());
                    n++;
                } catch (IOException ex) {
                    e.getValue().remove(out);
                }
            }
        }
        server.log("MQTT publish topic=" + topic + " to " + n);
        return n;
    }

    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) return true;
            if (i >= t.length) return false;
            if (!f[i].equals("+") && !f[i].equals(t[i])) return false;
        }
        return f.length == t.length;
    }

    private static void frame(OutputStream out, int header, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(header);
        int len = body.length;
        do {
            int d = len % 128;
            len /= 128;
            b.write(len > 0 ? d | 0x80 : d);
        } while (len > 0);
        b.write(body, 0, body.length);
        write(out, b.toByteArray());
    }

    private static void write(OutputStream out, byte[] b) throws IOException {
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    private static int utf8Len(byte[] p, int pos) {
        return (p[pos] & 0xff) << 8 | (p[pos + 1] & 0xff);
    }

    private static String str(byte[] p, int pos) {
        return new String(p, pos + 2, utf8Len(p, pos), StandardCharsets.UTF_8);
    }
}
