package com.garvira.sportal.gateway.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.gateway.GatewayAgent;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.gateway.SPSacTag;
import com.garvira.sportal.gateway.relay.SPDataHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * TLV frames as GatewayReq.build writes them and GatewayAgent/GatewayRsp/GatewayAgentAuth read the
 * answer, exchanged over a GatewayLink with a one-frame peer on loopback that plays the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class SacMsgTest {
    private ServerSocket mServer;
    private ExecutorService mPeer;

    @Before
    public void setUp() throws Exception {
        mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        mPeer = Executors.newSingleThreadExecutor();
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
        mPeer.shutdownNow();
    }

    @Test
    public void jsonRequestAndAnswerRoundTrip() throws Exception {
        GatewayReq req = new GatewayReq(33554946);
        req.ticket_str = "TK-1";
        req.data.put("hostname", "gw.example");
        req.data.put("port", 8443);
        req.callbackData.put("username", "alice");
        // 33 bytes of UTF-8: not a multiple of 4, so the reader must skip the padding
        final String answer = "{\"errmsg\":\"成功\",\"AuthList\":[]}";

        Future<byte[]> sent = serveOnce(new Answer() {
            @Override
            public ByteBuffer answer(int tag, SacMsg in) {
                ByteBuffer out = ByteBuffer.allocate(256);
                SacMsg msg = SacMsg.wrap(out).setTag(tag);
                msg.beginBuild();
                out.putInt(0);               // result code
                msg.putStr(answer);
                msg.finishBuild();
                return out;
            }
        });
        GatewayRsp rsp = GatewayAgent.request(link(), req);
        byte[] frame = sent.get(10, TimeUnit.SECONDS);

        // the first-commit relay reader sees the same string, padded to 4 bytes at the end of the frame
        assertEquals(frame.length - 8, SPDataHelper.bytesToInt(frame, 4));
        assertEquals(frame.length, 12 + (SPDataHelper.bytesToInt(frame, 8) + 3) / 4 * 4);
        JSONObject body = new JSONObject(SPDataHelper.getStringData(frame, 8).getInfo());
        assertEquals("gw.example", body.getString("hostname"));
        assertEquals(8443, body.getInt("port"));
        assertEquals("TK-1", body.getString("ticket"));

        assertEquals(33554946, rsp.tag);
        assertEquals(0, rsp.errcode);
        assertEquals("成功", rsp.json.getString("errmsg"));
        assertEquals(0, rsp.json.getJSONArray("AuthList").length());
        assertEquals("alice", rsp.callbackData.getStr("username"));
    }

    @Test
    public void tlvRequestAndAnswerRoundTripForNcAccess() throws Exception {
        final byte[] ticket = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        final String[] fields = new String[3];
        final byte[] ticketSeen = new byte[SPSacTag.TICKETLEN];
        Future<byte[]> sent = serveOnce(new Answer() {
            @Override
            public ByteBuffer answer(int tag, SacMsg in) {
                in.buffer().get(ticketSeen);
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = in.getStr();
                }
                assertEquals(0, in.buffer().remaining());
                ByteBuffer out = ByteBuffer.allocate(512);
                SacMsg msg = SacMsg.wrap(out).setTag(tag);
                msg.beginBuild();
                out.putInt(0);               // result code
                msg.putStr("10.8.0.2");
                out.putInt(2);
                msg.putStr("10.0.0.53");
                msg.putStr("10.0.0.54");
                out.putInt(1);
                msg.putStr("wins.local");
                out.putInt(1);               // one route pair, skipped by the reader
                msg.putStr("10.0.0.0");
                msg.putStr("255.0.0.0");
                out.putInt(2);
                out.putInt(0);
                msg.putStr("corp.example");
                msg.finishBuild();
                return out;
            }
        });
        GatewayRsp rsp = GatewayAgentAuth.ncAuthorize(new GatewayLink(connect()), ticket, "res-é", "pw", "10.8.0.9");
        sent.get(10, TimeUnit.SECONDS);

        assertArrayEquals(Arrays.copyOf(ticket, SPSacTag.TICKETLEN), ticketSeen);
        assertEquals("[res-é, pw, 10.8.0.9]", Arrays.toString(fields));

        assertEquals(0, rsp.errcode);
        SPNCIFConfigInfo config = rsp.getData();
        assertEquals("10.8.0.2", config.ipv4);
        assertEquals("[10.0.0.53, 10.0.0.54]", config.dns4.toString());
        assertEquals("[wins.local]", Arrays.toString(config.wins));
        assertEquals(2, config.routeOpt);
        assertEquals(false, config.routeAuto);
        assertEquals("corp.example", config.dnsSuffix);
    }

    @Test
    public void errorAnswerCarriesCodeAndNoBody() throws Exception {
        serveOnce(new Answer() {
            @Override
            public ByteBuffer answer(int tag, SacMsg in) {
                ByteBuffer out = ByteBuffer.allocate(16);
                SacMsg msg = SacMsg.wrap(out).setTag(tag);
                msg.beginBuild();
                out.putInt(0x02000402);
                msg.finishBuild();
                return out;
            }
        });
        GatewayRsp rsp = GatewayAgentAuth.ncAuthorize(new GatewayLink(connect()), null, "r", "", "");
        assertEquals(0x02000402, rsp.errcode);
        assertNull(rsp.getData());
    }

    private interface Answer {
        ByteBuffer answer(int tag, SacMsg in);
    }

    /** Reads one request frame, answers it, and returns the request frame as sent. */
    private Future<byte[]> serveOnce(final Answer answer) {
        return mPeer.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                try (Socket s = mServer.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    int tag = in.readInt();
                    int len = in.readInt();
                    byte[] frame = new byte[8 + len];
                    ByteBuffer.wrap(frame).putInt(tag).putInt(len);
                    in.readFully(frame, 8, len);
                    ByteBuffer out = answer.answer(tag, SacMsg.wrap(ByteBuffer.wrap(frame, 8, len).slice()));
                    DataOutputStream os = new DataOutputStream(s.getOutputStream());
                    os.write(out.array(), 0, out.limit());
                    os.flush();
                    return frame;
                }
            }
        });
    }

    private Socket connect() throws Exception {
        Socket s = new Socket("127.0.0.1", mServer.getLocalPort());
        s.setSoTimeout(10000);
        return s;
    }

    private GatewayLink link() throws Exception {
        return new GatewayLink(connect());
    }
}
