/*
 * Encodes and decodes the gateway's binary fields: 32-bit integers and length-prefixed UTF-8 text
 * or JSON padded to a 4-byte boundary. Integers are big-endian in intToBytes and bytesToInt, and
 * little-endian in bytesToIntEx. The writers return the offset just past the padded field so calls
 * can be chained, and the accumulate methods work out the same offsets beforehand so a caller can
 * size the buffer first. There are also light JSON detection and parsing helpers plus hex and IP
 * formatting. Many failures are logged and turned into a 0 offset or a null result instead of
 * being thrown.
 */
package com.garvira.sportal.gateway.relay;

import android.text.TextUtils;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;

import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * gateway 数据助手
 */
public class SPDataHelper {

	private SPDataHelper() {
	}

	/**
	 * 把 int 转回 byte[]
	 */
	public static void intToBytes(int intNum, byte[] targs, int offset) {
		// Big-endian: the most significant byte goes at offset, so 20 is written as 00 00 00 14.
		// Four bytes from offset must exist.
		targs[offset + 3] = (byte) (intNum & 0xFF);
		targs[offset + 2] = (byte) (intNum >> 8 & 0xFF);
		targs[offset + 1] = (byte) (intNum >> 16 & 0xFF);
		targs[offset + 0] = (byte) (intNum >> 24 & 0xFF);
	}

	/**
	 * 把 byte[] 转换成 int
	 */
	public static int bytesToInt(byte[] res, int offset) {
		// Reads back, in big-endian order, the four bytes written by intToBytes.
		int targets = (res[offset + 3] & 0xFF) | ((res[offset + 2] & 0xFF) << 8) | ((res[offset + 1] & 0xFF) << 16
				| ((res[offset + 0] & 0xFF) << 24));
		return targets;
	}

	/**
	 * 把 byte[] 转换成 int
	 */
	public static int bytesToIntEx(byte[] b, int offset) {
		// The byte at offset is the least significant, so 14 00 00 00 reads as 20.
		int targets = (b[offset + 0] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16
				| ((b[offset + 3] & 0xFF) << 24));
		return targets;
	}

	/**
	 * 获取字符信息
	 */
	public static SPHelpData getStringData(byte[] res, int offset) {
		SPHelpData data = new SPHelpData();
		try {
			// The field is a 4-byte big-endian length followed by the text. A length past the
			// buffer's end throws, which is logged and leaves data without the later values set.
			int txtLen = bytesToInt(res, offset);
			offset += 4;
			byte[] info = new byte[txtLen];
			System.arraycopy(res, offset, info, 0, txtLen);

			String text = new String(info);
			data.setInfo(text);

			int appendLen;
			// The next offset skips padding up to a 4-byte boundary: a 5-byte string at offset 12
			// ends at 12 + 4 + 8 = 24.
			if (txtLen % 4 != 0) {
				appendLen = (txtLen / 4 + 1) * 4;
			}else
			appendLen = txtLen;
			txtLen = appendLen;
			offset += txtLen;
			data.setOffset(offset);
		} catch (Exception e) {
			PLog.e("getStringData error:" + e, e);
		}
		return data;
	}

	/**
	 * 获取json消息
	 */
	public static JSONObject getJsonData(byte[] res, int offset) {
		JSONObject jObject = null;
		try {

			// Same layout as getStringData but decoded as UTF-8. No following offset is reported,
			// and null is returned on any failure, including text that is not an object.
			int txtLen = bytesToInt(res, offset);
			offset += 4;
			byte[] info = new byte[txtLen];
			System.arraycopy(res, offset, info, 0, txtLen);
			jObject = parseJSONObject(new String(info, "UTF-8"));
		} catch (Exception e) {
			PLog.e("getJsonData error:" + e.toString(), e);
		}
		return jObject;
	}

	public static JSONObject parseJSONObject(final String infoStr) {
		JSONObject jObject = null;
		// Returns null for empty text, text not wrapped in braces, or text the tokenizer rejects.
		if (TextUtils.isEmpty(infoStr)) {
			return jObject;
		}
		if (!isJSONObjectStr(infoStr)) {
			return jObject;
		}
		try {
			jObject = (JSONObject) new JSONTokener(infoStr).nextValue();
		} catch (JSONException e) {
			PLog.e("parseJSONObject error:" + e, e);
		}
		return jObject;
	}

	public static boolean isJSONObjectStr(final String infoStr) {
		if (TextUtils.isEmpty(infoStr)) {
			return false;
		}
		// Only the first and last characters are checked, so leading or trailing whitespace gives
		// false, and malformed content between the braces still gives true.
		return (infoStr.startsWith("{") && infoStr.endsWith("}"));
	}

	public static boolean isJSONArrayStr(final String infoStr) {
		if (TextUtils.isEmpty(infoStr)) {
			return false;
		}

		return (infoStr.startsWith("[") && infoStr.endsWith("]"));
	}

	public static JSONArray parseJSONArray(final String infoStr) {
		JSONArray jArray = null;
		// Mirrors parseJSONObject for text in square brackets and returns null in the same cases.
		if (TextUtils.isEmpty(infoStr)) {
			return jArray;
		}

		if (!isJSONArrayStr(infoStr)) {
			return jArray;
		}

		try {
			jArray = (JSONArray) new JSONTokener(infoStr).nextValue();
		} catch (JSONException e) {
			PLog.e("parseJSONArray error:" + e, e);
		}
		return jArray;
	}

	static void saveStringToSDcard(String data) {
		try {
			// Writes the string to a fixed file on external storage. Any failure is printed and
			// swallowed.
			FileWriter fw = UriUtils.newFileWriter("/storage/emulated/0/jsondata.txt");
			fw.flush();
			fw.write(data);
			fw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置字符串
	 */
	public static int setStringData(byte[] res, int offset, String info) {

		byte[] infoBytes;
		try {
			// A null info also throws inside the try, so 0 is returned instead of an offset.
			infoBytes = info.getBytes("UTF-8");
		} catch (Exception e) {
			PLog.w("setStringData ERROR：" + e, e);
			return 0;
		}

		int infoBytesLength = infoBytes.length;
		intToBytes(infoBytesLength, res, offset);
		offset += 4;
		// Empty text writes only the 4-byte zero length and returns offset + 4, since no padding
		// is needed.
		if (infoBytesLength == 0)
			return offset;

		// Only the text bytes are copied. Padding bytes up to the next multiple of 4 keep whatever
		// res already held.
		System.arraycopy(infoBytes, 0, res, offset, infoBytes.length);

		offset = accumulateDataOffset(infoBytes, offset);
		return offset;
	}

	/**
	 * 按4字节对齐累加字节数组的偏移
	 */
	public static int accumulateDataOffset(byte[] infoBytes, int offset) {
		if (infoBytes == null)
			return 0;
		try {
			// Rounds the length up to a multiple of 4 before adding it: 5 becomes 8 and 8 stays 8.
			// A null array returns 0, not the offset.
			if (infoBytes.length % 4 == 0) {
				offset += infoBytes.length;
			} else {
				offset += (infoBytes.length / 4 + 1) * 4;
			}
		} catch (Exception e) {
			PLog.e("accumulateDataOffset ERROR：" + e, e);
		}
		return offset;
	}

	/**
	 * 按字符串的 UTF-8 字节长度增加偏移
	 */
	public static int accumulateStrOffset(String info, int offset) {
		byte[] infoBytes;
		try {
			// Returns 0 if info is null or encoding fails.
			infoBytes = info.getBytes("UTF-8");
			return accumulateDataOffset(infoBytes, offset);
		} catch (Exception e) {
			PLog.e("accumulateStrOffset ERROR：" + e, e);
		}

		return 0;
	}

	/**
	 * 计算JsonData长度
	 */
	public static int accumulateJsonLen(JSONObject jsonData, int offset) {
		try {
			// Adds only the padded text length, with no 4-byte length prefix.
			String info = jsonData.toString();
			offset = accumulateStrOffset(info, offset);
			return offset;
		} catch (Exception e) {
			PLog.e("countJsonLen ERROR：" + e, e);
		}
		return 0;
	}

	/**
	 * 设置json串
	 */
	public static int setJsonData(byte[] res, int offset, byte[] infoBytes) {
		// Unlike setStringData, empty data writes nothing and returns 0.
		if (infoBytes == null || infoBytes.length == 0) {
			PLog.w("setJsonData: invalid data=" + infoBytes);
			return 0;
		}

		int infoBytesLength = infoBytes.length;

		intToBytes(infoBytesLength, res, offset);
		offset += 4;

		System.arraycopy(infoBytes, 0, res, offset, infoBytes.length);

		offset = accumulateDataOffset(infoBytes, offset);
		return offset;
	}

	/**
	 * 设置json串
	 */
	public static int setJsonData(byte[] res, int offset, JSONObject jsonData) {

		byte[] infoBytes = null;
		try {
			// A null jsonData leaves infoBytes null, so the overload below returns 0.
			String info = jsonData.toString();
			infoBytes = info.getBytes("UTF-8");
		} catch (Exception e) {
			PLog.e("setJsonData ERROR: " + e.toString(), e);
		}

		return setJsonData(res, offset, infoBytes);
	}

	/**
	 * 把一个int转换成ip地址
	 */
	public static String intToIp(int i) {
		// The lowest byte comes first: 0x0100A8C0 gives 192.168.0.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);

	}

	/** 把字节展示成16进制字符串 */
	public static String byte2hex(byte[] b) {
		String tmp = "";
		for (int n = 0; n < b.length; n++) {
			// 整數轉成十六進制表示
			String str = (java.lang.Integer.toHexString((int) b[n] & 0XFF));
			if (str.length() == 1) {
				str = "0" + str;
			}
			// Each byte becomes a space followed by two lowercase hex digits, so {0x0A, 0xFF}
			// gives " 0a ff".
			tmp = tmp + " " + str;
		}
		return tmp;
	}

	public static byte[] hexToBytes(byte[] res, int offset, String hex) {
		int sum = hex.length();
		int upset = 0;
		// Odd-length input gets a leading 0 so the digits pair up: "abc" becomes "0abc" and fills
		// res[offset] with 0x0A and res[offset+1] with 0xBC. res needs (length + 1) / 2 bytes from
		// offset.
		if (sum % 2 == 1) {
			hex = "0" + hex;
			upset = 1;
			sum += upset;
		}
		for (int ix = 0, aix = 0; ix < sum; ix += 2, ++aix)
			res[offset + aix] = hexToByte(hex.substring(ix, ix + 2));

		return res;
	}

	public static byte hexToByte(String hex) {
		// Parses the pair as an int and narrows it to a byte, so "ff" gives -1. Text that is not
		// hex throws NumberFormatException.
		return (byte) Integer.parseInt(hex, 16);
	}

}
