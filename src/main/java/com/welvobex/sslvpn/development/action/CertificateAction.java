/*
 * Opens a client-certificate TLS connection to a gateway and returns the connected socket, which
 * the caller then owns. SSL_Cert_ServerEx passes the certificate file to the native library and
 * has GatewayLink create the socket. SSL_Cert_Server builds a JSSE context from a keystore file
 * and sends a lead byte 0xFE over plain TCP. It then wraps that socket in an SSL socket,
 * handshakes and checks the hostname.
 */
package com.welvobex.sslvpn.development.action;

import android.util.Base64;

import com.pribevel.common.base.log;
import com.mobile.emm.base.util.UriUtils;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CertificateAction {

	static final private String CLIENT_KEY_MANAGER = "X509";
	private static final String CLIENT_AGREEMENT = "SSL";
	private static final String KEY_STORE_TYPE_P12 = "PKCS12";

	TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
		}
	} };

	/**
	 * ssl证书认证
	 * @param certfile  证书路径
	 * @param certpwd 证书密码
	 * @param svr_addr 服务器地址
	 * @param port 端口
	 * @param smxVersion 国密版本
	 */
	public Socket SSL_Cert_ServerEx(
			String certfile, String certpwd, String svr_addr, int port, String smxVersion)
			throws IOException,
            NoSuchAlgorithmException,
            KeyStoreException,
            KeyManagementException,
            CertificateException,
            UnrecoverableKeyException {
		// The certificate path is taken only when both file and password are given; otherwise the
		// other createSocket overload is used with its extra arguments.
		if(certfile != null && certpwd != null) {
			// The whole file is read and sent Base64-encoded without line breaks to the native
			// setter, together with the gateway's SM version.
			byte[] pfxBuffer = SPFileUtil.readFile(certfile);
			int tlsSupport = SPLibBridge.setSSLCertificate(Base64.encodeToString(pfxBuffer, Base64.NO_WRAP), certpwd,
                    GatewayLink.getSSLSMXVersion(smxVersion));
			// Any nonzero native result is reported as one CertificateException whose message
			// callers may match on.
			if(tlsSupport != 0) {
				throw new CertificateException("ERROR_PASSW_OR_FILE");
			}
			return GatewayLink.createSocket(svr_addr, port, "", true);
		}

		return GatewayLink.createSocket(svr_addr, port, "", true, 2, null);
	}

	public Socket SSL_Cert_Server(String certfile, String certpwd,
            String svr_addr, int port) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException,
            CertificateException, UnrecoverableKeyException{
			SSLContext ctx = null;
			KeyManagerFactory kmf = null;
			Socket socket =null;
        try {
			ctx = SSLContext.getInstance(CLIENT_AGREEMENT);
			kmf = KeyManagerFactory.getInstance(CLIENT_KEY_MANAGER);
			String type = KeyStore.getDefaultType();
            KeyStore ks;
			log.i( "cert file name is " + certfile );

            // The file extension chooses the keystore type, and the test is case-sensitive:
            // "a.p12" loads as PKCS12, while "a.P12" uses the platform default type.
            if( certfile.endsWith(".pfx")|| certfile.endsWith(".p12")){
				log.i("cert file format is " + KEY_STORE_TYPE_P12 + ".");
				ks = KeyStore.getInstance(KEY_STORE_TYPE_P12);//pfx test
			}else {
				log.i("cert file format is " + type );
				ks = KeyStore.getInstance(type);
			}
			FileInputStream fis = UriUtils.newFileInputStream(UriUtils.newFile(certfile));
			// The same password unlocks both the keystore and its private key.
			ks.load(fis, certpwd.toCharArray());
			fis.close();
			kmf.init(ks, certpwd.toCharArray());
			// Null trust managers make the context use the default JSSE trust managers to check
			// the server chain.
			ctx.init(kmf.getKeyManagers(), null,
					new SecureRandom());



			SSLSocketFactory factory = ctx.getSocketFactory();
			/* 新建socket, 在调用startHandshake前先向server发送一个字节0xFE
			 */
			socket = new Socket(svr_addr, port);
			int sent;
			if(socket.isConnected()){
				OutputStream outStream =socket.getOutputStream();
				sent = 0xFE;
				//发送0xFE给服务器, 确保服务器知道我们要开始SSL握手
				outStream.write(sent);
				// The lead byte is flushed before wrapping. With autoClose true, closing the SSL
				// socket also closes the TCP socket underneath.
				outStream.flush();
				// 用该socket创建SSLsocket, 并开始握手
				socket = (SSLSocket) factory.createSocket(
						socket, svr_addr, port, true);
				log.d( "send 0xfe ok");
			}
			((SSLSocket)socket).startHandshake();
			// After the handshake, the default hostname verifier checks svr_addr against the peer
			// certificate; on a mismatch the socket is closed before the exception is thrown.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(svr_addr, ((SSLSocket)socket).getSession())) {
				socket.close();
				throw new SSLPeerUnverifiedException("Hostname " + svr_addr + " not verified");
			}
		}
        catch (FileNotFoundException e) {
			// Each catch prints the stack trace and rethrows the same exception, so callers still
			// see the original checked types.
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw e;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw e;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw e;
		} catch (CertificateException e) {
			e.printStackTrace();
			throw e;
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw e;
		}
		return socket;
	}
}
