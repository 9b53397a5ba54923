package com.garvira.sportal.gateway;

import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * 跟网关的连接，短连接
 * */
public class GatewayBrokerConn {

    /**
     * If the constructor fails to connect, the catch returns the fallback reply whose errcode
     * equals GatewayBroker.SP_ERR_NETWORK; sendAndRecv never throws, so exchange errors arrive as
     * its own "-1" reply instead.
     */
    public static String pingPongMsg(String msgId, String msgBody) {
        try {
            GatewayBrokerConn c = new GatewayBrokerConn();
            String rsp = c.sendAndRecv(msgId, msgBody);
            c.close(false);
            return rsp;
        }
        catch (Exception e) {
            PLog.v("pingPongMsg Exception %s", e.toString());
        }
        return "{\"errcode\":\"268435455\",\"errmsg\":\"未知错误\",\"data\":{}}";
    }

    /**
     * Milliseconds, used only as the connect timeout; no read timeout is set on the socket.
     */
    public static final int TIMEOUT = 1000*60;

    private Socket socket = new Socket();
    private InputStream input;
    private OutputStream output;
    private int app_port = 0;

    private GatewayBrokerConn() throws IOException {
        socket.connect(new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort()), TIMEOUT);
        // The local port is kept because close(true) identifies the tunnel to drop by this port.
        app_port = socket.getLocalPort();
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public String sendAndRecv(String msgId, String msgBody) {
        byte[] bf = msgBody.getBytes();
        try {
            String body = msgId + "," + msgBody;
            byte[] b = body.getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(b.length + 8).order(ByteOrder.BIG_ENDIAN);
            // Frame layout is the 4 ASCII bytes PMSG, a 4-byte big-endian length, then
            // "msgId,body"; for msgId "sac_auth" and body "{}" the payload is 11 bytes, so 19
            // bytes are written.
            buffer.put("PMSG".getBytes()).putInt(b.length).put(b);
            write(buffer.array(), 0, buffer.array().length);

            b = new byte[4096];
            // Reads until exactly 4 length bytes have arrived, since one read may return fewer;
            // end of stream before that becomes an exception and the "-1" error reply.
            for (int got = 0, r; got < 4; got += r) {
                if ((r = read(b, got, 4 - got)) <= 0) {
                    throw new Exception("网络故障，请重新连接或联系管理员");
                }
            }
            buffer.clear();//清空数据
            // The request buffer is reused to decode the length; its capacity is at least 8, so
            // the 4 bytes always fit, and rewind sets the position back for getInt.
            buffer.put(b, 0, 4).rewind();
            int left = buffer.getInt();
            PLog.i("GatewayBrokerConn sendAndRecv left:" + left + " bytes:" + b.length + " buffer:" + buffer.capacity() + " msgid: " + msgId
                        + " time: " + SPVPNClient.getCurDeviceDate());
            // A negative length makes this constructor throw, which the catch turns into the "-1"
            // error reply.
            ByteArrayOutputStream output = new ByteArrayOutputStream(left);
            while (left > 0) {
                // Reads in chunks of at most 4096 bytes; for a 10000-byte reply that takes at
                // least three reads (4096, 4096, 1808).
                int n = read(b, 0, Math.min(left, b.length));
                if (n <= 0) {
                    break;
                }
                output.write(b, 0, n);
                left -= n;
            }
            // A stream that ends before the declared length counts as a failed exchange, not a
            // short reply.
            if (left > 0) {
                throw new Exception("网络故障，请重新连接或联系管理员");
            }
            String str = output.toString();
            return new String(str);
        }
        catch (Exception e) {
            PLog.d(e);
            return "{\"errcode\":\"-1\",\"errmsg\":\"" + e.getMessage() + "\",\"data\":{}}";
        }
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        output.write(bytes, offset, length);
        output.flush();
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] bytes, int offset, int length) throws IOException {
        int n = input.read(bytes, offset, length);
        return n;
    }

    /**
     * Each resource is nulled after closing, so a repeated call skips it and close errors are
     * ignored.
     */
    public void close(boolean dropTunnel) {
        if(input != null) {
            try {
                input.close();
            }
            catch (Exception e) {}
            input = null;
        }

        if(output != null) {
            try {
                output.close();
            }
            catch (Exception e) {}
            output = null;
        }

        if(socket != null) {
            try {
                socket.close();
            }
            catch (Exception e) {}
            socket = null;
        }

        // The drop command runs on a new thread so close returns without waiting for the native
        // call; app_port is then cleared, so a second close(true) sends no second drop.
        if(dropTunnel && app_port > 0) {
            final JSONObject json = new JSONObject();
            SPJSONUtil.put(json, "app_port", app_port);
            new Thread() {
                public void run() {
                    SPLibBridge.loopbackExeCmdEx("sys_drop_tunnel", json);
                }
            }.start();
        }
        app_port = 0;
    }

}
