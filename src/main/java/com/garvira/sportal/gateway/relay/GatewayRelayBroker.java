/*
 * Sends one length-prefixed request over a TCP socket to a gateway server and turns the reply into
 * a JSONObject. The static relayCommon and relayRequest overloads fill in defaults, turn JSON into
 * text, and wrap execute so that the caller gets a JSONObject instead of an exception. execute
 * builds the frame with SPDataHelper, writes it, and reads the reply with readAtLeast. It then
 * sorts the payload into string, object or array and records the result, type and status through
 * GatewayUtil using the fill helpers. A new socket is opened unless one is passed in, and either
 * socket is closed before execute returns.
 */
package com.garvira.sportal.gateway.relay;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayConstants;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.gateway.GatewayUtil;
import com.garvira.sportal.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;

/**
 * 消息中继工具
 *
 */
public class GatewayRelayBroker implements GatewayConstants {

	private static final String TAG = "GatewayRelayBroker";

	private static int sRequestLen = GatewayRelayBroker.DEFAULT_DATA_LEN;
	/**
	 * Size of the reply buffer that each execute call allocates. It is static, so setResponseLen
	 * changes it for every later call, and any reply bytes past this size are left unread.
	 */
	private static int sResponseLen = GatewayRelayBroker.DEFAULT_DATA_LEN;

	public static final int DEFAULT_DATA_LEN = 16 * 1024;
	//TLV Header长度
	public static final int DEFAULT_TLV_LEN = 12;
	/**
	 * Request tag that loginRepeat writes into the frame header.
	 */
	public static final int LOGIN_REPEAT = 33554948;

	/**
	 * 中继连接服务器发送信息,收到反馈后断开连接
	 */
	public static JSONObject relayCommon(final String ip, final int port, final int sacTag,
			final int tlvLen, final String reqData) {
		JSONObject rspJson = null;
		try {
			// Exceptions from execute are logged and turned into an error entry with code -1, so
			// this overload always returns a JSONObject.
			rspJson = new GatewayRelayBroker().execute(ip, port, sacTag, tlvLen,
					reqData);
		} catch (Exception e) {
			Log.e(TAG, "relayCommon failed: " + e, e);
			rspJson = new JSONObject();

			fillError(rspJson, sacTag, -1, e.toString());
		}
		return rspJson;
	}

	/**
	 * 利用已有连接中继
	 */
	public static JSONObject relayCommon(final String ip, final int port, final int sacTag,
			final int cliVersion, final String reqData, final Socket socket) {
		JSONObject rspJson = null;
		try {
			// cliVersion is passed in execute's tlvLen position. execute writes to the given
			// socket, reads from it and then closes it.
			rspJson = new GatewayRelayBroker().execute(ip, port, sacTag, cliVersion,
					reqData, socket);
		} catch (Exception e) {
			Log.e(TAG, "relayCommon failed: " + e, e);
			rspJson = new JSONObject();

			fillError(rspJson, sacTag, -1, e.toString());
		}
		return rspJson;
	}

	public static JSONObject relayCommon(final String ip, final int port, final int sacTag,
			final String reqData) { 
		// Uses the default header length of 12.
		return relayCommon(ip, port, sacTag, DEFAULT_TLV_LEN, reqData);
	}

	/**
	 * 中继连接服务器发送请求信息,Json格式,收到反馈后断开连接
	 */
	public static JSONObject relayRequest(final String ip, final int port, final int sacTag,
			final int tlvLen, final JSONObject reqJson) {
		String reqStr = "";
		// A null request becomes an empty string, which execute sends as a 12-byte frame whose
		// string length is 0.
		if (reqJson != null) {
			reqStr = reqJson.toString();
		}
		return relayCommon(ip, port, sacTag, tlvLen, reqStr);
	}

	/**
	 * 利用已有连接中继
	 *
	 */
	public static JSONObject relayRequest(final String ip, final int port, final int sacTag,
			final int cliVersion, final JSONObject reqJson, final Socket socket) {
		String reqStr = "";
		if (reqJson != null) {
			reqStr = reqJson.toString();
		}
		return relayCommon(ip, port, sacTag, cliVersion, reqStr, socket);
	}

	/**
	 * 中继连接服务器发送请求信息,Json格式,使用默认TLV_Header长度
	 */
	public static JSONObject relayRequest(final String ip, final int port, final int sacTag,
			final JSONObject reqJson) {
		return relayRequest(ip, port, sacTag, DEFAULT_TLV_LEN, reqJson);
	}

	/**
	 * 使用已有连接中继
	 *
	 */
	public static JSONObject relayRequest(final String ip, final int port, final int sacTag,
			final JSONObject reqJson, final Socket socket) {
		//使用默认TLV长度
		return relayRequest(ip, port, sacTag, DEFAULT_TLV_LEN, reqJson, socket);
	}

	public JSONObject executeJson(String ip, int port, int sactag, int tlvLen, JSONObject json) {
		Log.v(TAG, "executeJson: reqJson=%s", SPJSONUtil.toString(json));
		// json must not be null, because toString would throw here before execute is reached and
		// this method does not catch it.
		return execute(ip, port, sactag, tlvLen, json.toString());
	}

	public JSONObject execute(String ip, int port, int sacTag, int tlvLen, String reqData) {
		// A null socket makes the six-argument execute open its own connection and close it
		// afterwards.
		return execute(ip, port, sacTag, tlvLen, reqData, null);
	}

	public JSONObject execute(String ip, int port, int sacTag, int tlvLen, String reqData, Socket socket) {
		Log.i(TAG, "execute: sacTlvTag=0xX08%", sacTag);
		JSONObject rspJson = new JSONObject();
		OutputStream mNetWriter = null;
		InputStream mNetReader = null;
		Socket link = null;

		// A connection is opened only when none is supplied, and a connect failure returns an
		// error entry with code -1 at once.
		if (socket == null) {
			try {
				link = GatewayLink.createSocket(ip, port);
			} catch (Exception e) {
				Log.e(TAG, "execute failed: " + e, e);

				fillError(rspJson, sacTag, -1, e.toString());
				return rspJson;
			}
		} else {
			link = socket;
		}
		// Covers createSocket returning null without throwing.
		if (link == null) {
			Log.e(TAG, "execute failed: socket == null");

			fillError(rspJson, sacTag, -1, "socket == null");
			return rspJson;
		}

		try {
			mNetWriter = link.getOutputStream();
			mNetReader = link.getInputStream();

			// The buffer is 16 bytes plus the UTF-8 length rounded up to a multiple of 4: an
			// 8-byte header, a 4-byte string length and 4 spare bytes. A 5-byte request gives 24.
			int requestLength = SPDataHelper.accumulateStrOffset(reqData, 16);
			Log.i(TAG, "execute: requestLength=%d, tlvLen=%d", requestLength, tlvLen);

			byte[] dataBuf = new byte[requestLength];

			// 添加头的长度
			SPDataHelper.intToBytes(sacTag, dataBuf, 0);
			// The header is the tag and then a length, both big-endian. The length written here is
			// replaced below once the body size is known.
			SPDataHelper.intToBytes(tlvLen, dataBuf, 4);

			int requestOffset = SPDataHelper.setStringData(dataBuf, 8, reqData);
			// The length field becomes the body size after the 8-byte header. For a 5-byte request
			// setStringData returns 20, so 12 is written: a 4-byte length plus 8 padded text
			// bytes.
			SPDataHelper.intToBytes(requestOffset - 8, dataBuf, 4);

			// Sends only the bytes filled so far, so the spare tail of dataBuf is not sent. In the
			// 5-byte example that is 20 of the 24 bytes.
			mNetWriter.write(dataBuf, 0, requestOffset);
			mNetWriter.flush();

			// 接收数据
			byte[] buf = new byte[sResponseLen];
			// Blocks until the 8-byte reply header (tag, then length) is in buf. received can be
			// more than 8, because each read takes whatever is available.
			int received = readAtLeast(mNetReader, buf, 0, 8);
			int rspTag = SPDataHelper.bytesToInt(buf, 0);
			Log.i(TAG, "execute: rspTag=%d", rspTag);

			int rspLen = SPDataHelper.bytesToInt(buf, 4);
			Log.i(TAG, "execute: rspLen=%d", rspLen);
			// Keeps reading until 8 + rspLen bytes are present, capped at the buffer's size, so a
			// reply longer than sResponseLen is cut short instead of overflowing buf.
			readAtLeast(mNetReader, buf, received, 8 + Math.min(buf.length - 8, rspLen));

			// The reply body is a 4-byte result code at offset 8, followed by a length-prefixed
			// string at offset 12.
			int rspResult = SPDataHelper.bytesToInt(buf, 8);
			SPHelpData stringData = SPDataHelper.getStringData(buf, 12);
			String response = stringData.getInfo();

			JSONObject rspData = null;
			// 0: 字符串, 1: JSONObject, 2: JSONArray
			int rspType = 0;
			// Only the first and last characters are checked. A JSON object is parsed and stored
			// as data with the string cleared, while a JSON array stays a string and only rspType
			// records it.
			if (SPDataHelper.isJSONObjectStr(response)) {
				Log.d(TAG, "execute: Parse response JSONObject");
				rspType = 1;
				rspData = SPDataHelper.parseJSONObject(response);
				response = null;
			} else if (SPDataHelper.isJSONArrayStr(response)) {
				Log.i(TAG, "execute: Parse response JSONArray");
				rspType = 2;
			} else {
				Log.d(TAG, "execute: response String.");
			}

			fillRspResult(rspJson, rspResult, response, rspData);
			fillRspType(rspJson, rspType);
			Log.i(TAG, "execute: result=%d, rspType=%d, sacTlvTag=0x%X", rspResult, rspType, sacTag);
			// Code 0 marks success, while every failure path above uses -1.
			fillError(rspJson, sacTag, 0, "Finished to request SacTag=" + sacTag);
		} catch (Exception e) {
			Log.e(TAG, "execute Failed: " + e + ", sacTlvTag=" + sacTag);

			fillError(rspJson, sacTag, -1, e.toString());
		} finally {
			// Runs on every path, so a socket supplied by the caller is closed too and can't be
			// reused after this call. Close errors are ignored.
			try {
				if (mNetWriter != null) {
					mNetWriter.close();
				}
				if (mNetReader != null) {
					mNetReader.close();
				}
				if (link != null) {
					link.close();
				}
			} catch (IOException ex) {
			}
		}

		Log.v(TAG, "execute: rspJson=%s", SPJSONUtil.toString(rspJson));
		Log.i(TAG, "execute: Finished sacTlvTag=0x%X", sacTag);
		return rspJson;
	}



	/**
	 * 登录多点信息
	 * 
	 * @param ticket
	 * @param choice
	 *            选择序号
	 */
	public JSONObject loginRepeat(String ip, int port, String ticket, int choice) {
		JSONObject rspJson = null;
		try {
			JSONObject reqJson = new JSONObject();
			reqJson.put("Ticket", ticket);
			reqJson.put("ticket", ticket);
			reqJson.put("choice", choice);
			// Unlike the static relay methods, this returns null when building the request or
			// executeJson throws.
			rspJson = executeJson(ip, port, LOGIN_REPEAT, DEFAULT_TLV_LEN, reqJson);
		} catch (Exception e) {
			Log.e(TAG, "msgSacLoginChoice failed: " + e, e);
		}
		return rspJson;
	}

	/**
	 * 填充错误信息
	 * 
	 * @param rspJson
	 *            请求回复数据
	 * @param errorCode
	 *            错误码
	 * @param sacTag
	 *            SacTag
	 * @param errorMsg
	 *            错误信息
	 */
	public static void fillError(JSONObject rspJson,
								 int sacTag, int errorCode, String errorMsg) {
		GatewayUtil.fillTagError(rspJson, sacTag, errorCode, errorMsg);
	}

	/**
	 * 填充回复信息
	 */
	public static void fillRspResult(JSONObject rspJson, int rspResult, JSONObject rspJobject) {
		GatewayUtil.fillRspResult(rspJson, rspResult, rspJobject);
	}

	/**
	 * 填充回复信息
	 */
	public static void fillRspResult(JSONObject rspJson, int rspResult, String rspStr,
			JSONObject rspJson2) {
		GatewayUtil.fillRelayRspResult(rspJson, rspResult, rspStr, rspJson2);
	}

	public static void fillRspType(JSONObject rspJson, int rspType) {
		GatewayUtil.fillRspType(rspJson, rspType);
	}

	/**
	 * Takes effect on the next execute call. A value below 12 leaves no room for the result code
	 * and string length, so every reply fails to decode.
	 */
	public static void setResponseLen(int responseLen) {
		sResponseLen = responseLen;
	}

	public static void setsRequestLen(int requestLen) {
		sRequestLen = requestLen;
	}

	/**
	 * Reads from off until at least min bytes of buf are filled, each read taking up to the
	 * remaining space, and returns the new fill level. End of stream before min throws an
	 * IOException. min must not exceed buf.length, because a full buffer makes read return 0 and
	 * the loop would not advance.
	 */
	private static int readAtLeast(InputStream in, byte[] buf, int off, int min) throws IOException {
		while (off < min) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new IOException("connection closed before response was complete");
			}
			off += n;
		}
		return off;
	}
}
