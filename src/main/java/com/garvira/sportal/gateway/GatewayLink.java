package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.mobile.emm.ssl.sdk.core.SslCoreFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * 到网关的 TLS 连接，承载 TLV 帧([tag][len][body]，大端 int32，len 为 8 字节头之后的字节数)。
 * 服务端证书由 com.mobile.emm.ssl.sdk 的信任管理器校验(含"是否信任该证书"的确认)。
 */
public class GatewayLink {
    /** 与 PMSG 请求相同：连接超时 60 秒，读超时 30 秒 */
    private static final int TIMEOUT_CONN = 60 * 1000;
    private static final int TIMEOUT_DATA = 30 * 1000;

    private final Socket mSocket;
    private final OutputStream mOutput;
    private final DataInputStream mInput;

    public GatewayLink(Socket socket) throws IOException {
        mSocket = socket;
        mOutput = socket.getOutputStream();
        mInput = new DataInputStream(socket.getInputStream());
    }

    /**
     * 加密套件名中的国密对称算法：含 SM4 为 4，含 SM1 为 1，否则为 0(如 "aes")。
     */
    public static int getSSLSMXVersion(String cipher) {
        String upper = (cipher == null) ? "" : cipher.toUpperCase(Locale.ENGLISH);
        if (upper.contains("SM4")) {
            return 4;
        }
        if (upper.contains("SM1")) {
            return 1;
        }
        return 0;
    }

    public static Socket createSocket(String host, int port) throws IOException {
        return createSocket(host, port, "", false);
    }

    public static Socket createSocket(String host, int port, String sni, boolean twoWay) throws IOException {
        return createSocket(host, port, sni, twoWay, 0, null);
    }

    /**
     * 建立 TLS 连接并完成握手。sni 为空时用 host。twoWay 表示网关要求客户端证书，证书由
     * keyManagers 提供；为 null 时握手不带客户端证书。Java 的 TLS 没有国密套件，
     * smxVersion 大于 0 时仍按标准 TLS 连接。
     */
    public static Socket createSocket(String host, int port, String sni, boolean twoWay,
                                      int smxVersion, KeyManager[] keyManagers) throws IOException {
        String serverName = TextUtils.isEmpty(sni) ? host : sni;
        PLog.v("GatewayLink.createSocket: %s:%d, sni=%s, twoWay=%b, smx=%d, keys=%b",
                host, port, serverName, twoWay, smxVersion, keyManagers != null);
        if (twoWay && keyManagers == null) {
            PLog.w("GatewayLink.createSocket: two-way SSL without a client certificate");
        }
        if (smxVersion > 0) {
            PLog.w("GatewayLink.createSocket: SMX %d not available, using standard TLS", smxVersion);
        }

        SSLSocketFactory factory;
        if (keyManagers == null) {
            factory = SslCoreFactory.getSSLSocketFactory(SPApplication.appContext());
        } else {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers,
                        new TrustManager[]{SslCoreFactory.getCustomTrustManager(SPApplication.appContext())}, null);
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException("GatewayLink: " + e, e);
            }
        }

        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(host, port), TIMEOUT_CONN);
            plain.setSoTimeout(TIMEOUT_DATA);
            SSLSocket ssl = (SSLSocket) factory.createSocket(plain, serverName, port, true);
            ssl.startHandshake();
            return ssl;
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }

    /**
     * 写出 buffer 中 position 到 limit 的全部字节。
     */
    public void send(ByteBuffer frame) throws IOException {
        mOutput.write(frame.array(), frame.arrayOffset() + frame.position(), frame.remaining());
        mOutput.flush();
    }

    /**
     * 读一个完整的帧，返回含 8 字节头的 buffer(position 为 0)。
     */
    public ByteBuffer recv() throws IOException {
        int tag = mInput.readInt();
        int len = mInput.readInt();
        ByteBuffer frame = ByteBuffer.allocate(8 + len);
        frame.putInt(tag).putInt(len);
        mInput.readFully(frame.array(), 8, len);
        frame.rewind();
        return frame;
    }

    public void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
        }
    }
}
