/*
 * Derives a six-digit time-based code from a shared key string. generateCode takes the index of
 * the current 60-second window and pads or truncates the key to 16 characters. It then computes
 * HMAC-SHA1 over the index encoded as 8 big-endian bytes. The digest is truncated to a zero-padded
 * decimal string.
 */
package com.welvobex.secmobi.utils;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpCodeUtil {
    private static final int CODE_LENGTH = 6;
    private static final int INTERVAL_LENGTH = 60;

    public OtpCodeUtil() {
    }

    public static String generateCode(String keyString) {
        return generateSingleCode(keyString, getTimeIndex());
    }

    public static String subKeyString(String keyString) {
        // An empty key is returned unchanged; without this check, the doubling below would recurse
        // forever.
        if (keyString.isEmpty()) {
            return keyString;
        }
        if (keyString.length() < 16) {
            // Doubles the key until it reaches at least 16 characters, then truncates it. For
            // example, "abcde" grows to 10 and then 20 characters, and the first 16 are kept.
            return subKeyString(keyString + keyString);
        }
        return keyString.substring(0, 16);
    }

    private static String generateSingleCode(String keyString, long timeIndex) {
        if (keyString != null) {
            keyString = subKeyString(keyString);
        }
        return getCode(keyString.getBytes(), timeIndex);
    }

    protected static long getTimeIndex() {
        // Converts milliseconds to seconds and then to 60-second windows: 125000 ms is 125 s,
        // which is window index 2.
        return System.currentTimeMillis() / 1000L / (long) INTERVAL_LENGTH;
    }

    private static String getCode(byte[] key, long timeIndex) {
        try {
            SecretKeySpec signKey = new SecretKeySpec(key, "RAW");
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(timeIndex);
            byte[] timeBytes = buffer.array();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signKey);
            byte[] rawHmac = mac.doFinal(timeBytes);
            String result = getHashNum(rawHmac, CODE_LENGTH);
            return result;
        } catch (Exception e) {
            // Any MAC failure yields "" instead of a code.
            return "";
        }
    }

    private static String getHashNum(byte[] source, int length) {
        // The low four bits of the last digest byte choose an offset from 0 to 15. A SHA-1 digest
        // is 20 bytes, so offset+3 stays in range.
        int offset = source[source.length - 1] & 0xf;
        byte[] crypt = new byte[]{source[offset], source[offset + 1], source[offset + 2], source[offset + 3]};
        // Masking clears the sign bit. The value is then reduced mod 10^6 and left-padded, so 1234
        // becomes "001234".
        long code = ByteBuffer.wrap(crypt).getInt() & 0x7fffffffL;
        double pow = Math.pow(10.0d, length);
        double d = (double) code;
        long t = (long) (d % pow);
        return String.format("%0" + length + "d", Long.valueOf(t));
    }

}
