/*
 * Byte-level helpers for a binary message format: 4-byte integers, length-prefixed strings and
 * JSON bodies padded to 4-byte boundaries, plus conversions between ints, IP strings and hex. The
 * get methods read a field at an offset and the set methods write one and return the offset just
 * past it. Callers chain these offsets to walk or build a buffer field by field.
 */
package com.welvobex.sslvpn.development.tool;

import android.text.TextUtils;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.PLog;

import java.io.FileWriter;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HelpClass {

    private HelpClass(){}
//java是高端位在前
    public static void intToBytes(int n, byte[] b, int offset) {
        // Big-endian: 0x01020304 is stored as bytes 01 02 03 04 from offset, and bytesToInt reads
        // it back the same way.
        b[offset+3] = (byte) (n & 0xff);
        b[offset+2] = (byte) (n >> 8 & 0xff);
        b[offset+1] = (byte) (n >> 16 & 0xff);
        b[offset+0] = (byte) (n >> 24 & 0xff);
    }
	
    public static int bytesToInt(byte[] b, int offset) {
        return b[offset+3] & 0xff | (b[offset+2] & 0xff) << 8 | (b[offset+1] & 0xff) << 16
                | (b[offset] & 0xFF) << 24;
    }
	
    /**
     * Little-endian reading: bytes 04 03 02 01 from offset give 0x01020304.
     */
    public static int bytesToIntEx(byte[] b, int offset) {
        return b[offset] & 0xff | (b[offset+1] & 0xff) << 8 | (b[offset+2] & 0xff) << 16
                | (b[offset+3] & 0xFF) << 24;
    }

    /**
     * Returns a HelpData with the decoded text and the offset of the next field; any exception is
     * caught and the partly filled HelpData returned.
     */
    public static HelpData getStringData(byte[] source, int offset){
		HelpData res = new HelpData();
		try { 
			int length = bytesToInt(source, offset);
			int my_offset = offset + 4;
			byte[] byteTemp = new byte[length];
			System.arraycopy(source, my_offset, byteTemp, 0, length);
	
			String tempString = new String(byteTemp);

			res.setInfo(tempString);

			// data is padded to a multiple of 4 bytes
			my_offset += (length % 4 != 0) ? (length / 4 + 1) * 4 : length;
			// For length 5 the body occupies 8 bytes, so a field at offset 0 gives next offset 4 +
			// 8 = 12; length 8 also gives 12.
			res.setOffset(my_offset);
		}catch(Exception e){
		}
		return res;
	}
    
    /**
     * Returns null when the decoded text is empty or any step fails, including valid JSON that is
     * not an object; unlike getStringData it does not report the next offset.
     */
    public static JSONObject getJsonData(byte[] source, int offset){
        JSONObject res = null;
        try {
            int length = bytesToInt(source, offset);
            byte[] byteTemp = new byte[length];
            System.arraycopy(source, offset + 4, byteTemp, 0, length);

            String tempString = new String(byteTemp, "UTF-8");

            if (!TextUtils.isEmpty(tempString)) {

                JSONTokener jsonParser = new JSONTokener(tempString);

                res  = (JSONObject) jsonParser.nextValue();
            }

        } catch (Exception e) {
            PLog.e("jsondebug getJsonData error:" + e.toString());
            e.printStackTrace();
        }
        return res;
    }

    static void saveStringToSDcard(String s) {
        FileWriter writer;
        try {
            writer = UriUtils.newFileWriter("/storage/emulated/0/jsondata.txt");
            writer.flush();
            writer.write(s);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a 4-byte big-endian length, then the UTF-8 bytes, and returns the offset after the
     * padding. Padding bytes are skipped, not written, so they keep whatever source held; an empty
     * string takes exactly 4 bytes, and source must be large enough.
     */
    public static int setStringData(byte[] source, int offset, String info){
        byte[] bt = new byte[2048];
        try {
            bt = info.getBytes("UTF-8");
        } catch (Exception e){
            PLog.d("setStringData setStringData ERROR："+e.toString());
            e.printStackTrace();
        }
        int length = bt.length;
		intToBytes(length, source, offset);
		offset += 4;
		if(length == 0){
			return offset;
		}
		System.arraycopy(bt, 0, source, offset, length);
		offset += (length % 4 == 0)?length:(length/4 + 1)*4;
		return offset;
	}

    /**
     * Same layout as setStringData applied to info.toString(); without the early return, length 0
     * still yields offset + 4.
     */
    public static int setJsonData(byte[] source, int offset, JSONObject info){
        String str;
        byte[] bt = null;
        try {
            str = info.toString();
            bt = str.getBytes("UTF-8");
        } catch (Exception e){
            PLog.d("jsondebug update json ERROR："+e.toString());
        }
        int length = bt.length;
        intToBytes(length, source, offset);
        offset += 4;

        System.arraycopy(bt, 0, source, offset, length);
        offset += (length % 4 == 0)?length:(length/4 + 1)*4;
        return offset;
    }

	// convert int to IP string;
    public static String intToIp(int i){
    	return (i & 0xFF)+ "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Each byte becomes two lowercase hex digits preceded by a space, so {0x0A, 0xFF} gives " 0a
     * ff".
     */
    public static String byte2hex(byte[] b) { 
    	  String hs=""; 
    	  String stmp="";
    	  for (int n=0;n<b.length;n++) { 
    	   stmp=(Integer.toHexString(b[n] & 0XFF)); 
    	   if (stmp.length()==1) stmp="0"+stmp; 
    	   hs=hs+" "+stmp; 
    	  } 
    	  return hs; 
    	 } 
   // convert hex to bytes;
    public static byte[] hexToBytes(byte[] b, int offset, String str) { 
        int length = str.length();
        // An odd-length string gets a leading zero so it splits into pairs: "abc" becomes "0abc"
        // and writes 0x0a and 0xbc at offset and offset+1.
        if (length % 2 == 1){
        length++;
        str = "0"+str;
  }

        int i = 0;
        int j = 0;
        while(j < length) {
                b[offset+i] = hexToByte(str.substring(j, j+2));
                j += 2;
                i++;
        }
        return b;
} 

    public static byte hexToByte(String str) 
    { 
         // Parses base 16 and narrows to a byte, so "ff" gives -1.
         return (byte)Integer.parseInt(str,16); 
    } 
}
