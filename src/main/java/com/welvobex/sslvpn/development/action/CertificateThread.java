package com.welvobex.sslvpn.development.action;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvira.PLog;
import com.mobile.emm.base.util.UriUtils;
import com.welvobex.sslvpn.development.model.CertInfo;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertificateException;

/**
 * 用客户端证书(或国密卡证书，cert 为 null)与网关建立 TLS 连接，结果以消息 what 发给 handler：
 * 成功时 obj 为连接好的 Socket；失败时 data 中 "Exception" 为
 * "1" 证书文件不存在、"4" 证书文件或密码错误(新输入的证书)、"16" 保存的证书或密码错误、"6" 连接失败。
 */
public class CertificateThread extends Thread {
    private static final String ERROR_PASSW_OR_FILE = "wrong password or corrupted file";

    private final Handler handler;
    private final int what;
    private final CertInfo cert;
    private final String host;
    private final int port;
    private final String smxAlgCipher;

    public CertificateThread(Handler handler, int what, CertInfo cert, String host, int port,
                             String smxAlgCipher) {
        this.handler = handler;
        this.what = what;
        this.cert = cert;
        this.host = host;
        this.port = port;
        this.smxAlgCipher = smxAlgCipher;
    }

    @Override
    public void run() {
        String filepath = cert != null ? cert.getFilename() : null;
        String passwd = cert != null ? cert.getPassword() : null;

        Message msg = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putSerializable("host", host);
        data.putInt("port", port);
        data.putSerializable("filepath", filepath);
        data.putSerializable("passwd", passwd);

        try {
            if (cert != null && (filepath == null || !UriUtils.newFile(filepath).exists())) {
                PLog.w("CertificateThread: cert file not exists, " + filepath);
                data.putSerializable("Exception", "1");
                data.putInt("DBcertId", cert.getId());
            } else {
                msg.obj = new CertificateAction().SSL_Cert_ServerEx(filepath, passwd, host, port, smxAlgCipher);
            }
        } catch (CertificateException e) {
            PLog.w("CertificateThread: certificate rejected, " + e);
            if (cert != null && cert.getId() > 0) {
                // 使用保存的密码失败
                data.putSerializable("Exception", "16");
                data.putInt("DBcertId", cert.getId());
            } else {
                data.putSerializable("Exception", "4");
                data.putSerializable("info", e.getMessage() + ": " + ERROR_PASSW_OR_FILE);
            }
        } catch (IOException e) {
            PLog.w("CertificateThread: connect " + host + ":" + port + " failed, " + e);
            data.putSerializable("Exception", "6");
        } catch (Exception e) {
            PLog.w("CertificateThread: failed, " + e);
            data.putSerializable("Exception", "4");
            data.putSerializable("info", String.valueOf(e));
        }

        if (isInterrupted()) {
            PLog.d("CertificateThread is interrupted");
            closeQuietly((Socket) msg.obj);
            return;
        }
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            PLog.d("CertificateThread close socket: " + e);
        }
    }
}
