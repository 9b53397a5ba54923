/*
 * Static helpers for strings and bytes: null-tolerant trimming and comparison, repeated
 * replacement, glob-style matching, lenient number parsing, hex and digest conversion, mixed
 * hex-escape decoding, UTF-8 detection, BOM stripping, joining, date formatting and quick JSON
 * shape checks. The hex path is shared: md5, sha256Encrypt and gestureEncrypt all render digests
 * through byte2Hex, and gestureEncrypt chains sha256Encrypt into md5. Many of the parsing and
 * digest methods catch exceptions and fall back to an empty string, zero or the input itself
 * instead of throwing. Static state is limited to the two date formatters and the BOM constant.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class SPStringUtil {
    /**
     * Null and empty both map to ""; anything else comes back trimmed, so a string of only spaces
     * also ends up as "".
     */
    public static String opt(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        // remove leading and trailing whitespaces
        str=str.trim();
        return str;
    }

    /**
     * Replaces target until none is left, so matches formed by a previous replacement are removed
     * too: "aaabb" with target "ab" and replacement "" becomes "aab" after one pass and "a" after
     * the second.
     */
    public static String replaceAll(String original, String target, String replacement) {
        String result = original;
        // An empty target is always found, and a replacement that contains the target recreates
        // it, so in both cases repeating would never stop; a single String.replace pass is done
        // instead.
        if (target.isEmpty() || replacement.contains(target)) {
            return result.replace(target, replacement);
        }
        while (result.indexOf(target) != -1) {
            result = result.replace(target, replacement);
        }

        return result;
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null);
        } else {
            return (s2 != null) && (s1.equals(s2));
        }
    }

    /**
     * Glob match over the whole input, where '?' matches one character and '*' any run including
     * none, using one bookmark for the latest star instead of recursion. Trace "abc" against
     * "a*c": 'a' matches, '*' is bookmarked at input index 1, 'c' fails against 'b', the star then
     * absorbs 'b', and 'c' matches 'c' with the expression fully consumed, giving true. Null or
     * empty input or expression returns false, so "*" does not match "".
     */
    public static boolean wildcardMatches(String input, String expression) {
        boolean result = false;

        if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(expression)) {
            int inputIndex = 0;
            int exprIndex = 0;
            int lastStar = -1;
            int lastStarInputIndex = -1;

            while (inputIndex < input.length()) {
                if (exprIndex < expression.length() && (expression.charAt(exprIndex) == '?' || expression.charAt(exprIndex) == input.charAt(inputIndex))) {
                    // If the expression char matches input char, keep exploring this branch for possible solution
                    inputIndex++;
                    exprIndex++;
                } else if (exprIndex < expression.length() && expression.charAt(exprIndex) == '*') {
                    // Assume the star matches 0 characters, bookmark it to try 1, 2, 3, .., repetitions.
                    lastStar = exprIndex;
                    lastStarInputIndex = inputIndex;
                    exprIndex++;
                } else if (lastStar == -1) {
                    // There was no previous * wildcard to deal with a mismatch, this is not a wildcard match
                    return false;
                } else {
                    // Backtrack: let the last star cover one more input character
                    exprIndex = lastStar + 1;
                    inputIndex = lastStarInputIndex + 1;
                    // The bookmark moves with each retry so that the next mismatch widens the
                    // star's span by one more character from here.
                    lastStarInputIndex = inputIndex;
                }
            }

            // Trailing stars match the empty rest of the input
            while (exprIndex < expression.length() && expression.charAt(exprIndex) == '*') {
                exprIndex++;
            }

            // It is a match only if the whole expression was consumed.
            result = (exprIndex == expression.length());
        }

        return result;
    }

    /**
     * Returns 0 for null, non-numeric or out-of-range text such as "2147483648", so a result of 0
     * cannot be told apart from a parse failure.
     */
    public static int parseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same lenient rule as parseInt, over the long range.
     */
    public static long parseLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (Exception ex) {
            return 0;
        }
    }


    /**
     * Uses Properties.get rather than getProperty, so any stored value is parsed through its
     * toString; a missing key gives null, whose toString throws, and that, like a non-numeric
     * value, leaves defval.
     */
    public static int propOptInt(Properties prop, String name, int defval) {
        int ret = defval;

        try {
            ret = Integer.parseInt(prop.get(name).toString());
        } catch (Exception ex) {
        }

        return ret;
    }

    public static byte[] ticketToBytes(String md5Ticket) {
        // Fills 32 bytes from consecutive hex pairs of md5Ticket, pair i covering characters 2i
        // and 2i+1, so "0aff" yields 0x0a then 0xff (stored as -1). A pair that is missing or not
        // hex leaves its byte at 0: a 32-character input fills bytes 0 to 15 and leaves the last
        // 16 at zero.
        byte[] ticketStr = new byte[32];
        for (int i = 0; i < ticketStr.length; i++) {
            int pos = i * 2;
            try {
                // 16 is the base for HEX, so we know the byte value as 2 HEX chars.
                Integer val = Integer.parseInt(md5Ticket.substring(pos, pos + 2), 16) & 0xff;
                ticketStr[i] = val.byteValue();
            } catch (Exception ex) {
            }
        }
        return ticketStr;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 hex digits; null or
     * empty input, or any digest failure, gives "".
     */
    public static String md5(String input) {
        String result = "";

        if (!TextUtils.isEmpty(input)) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(input.getBytes());
                result = byte2Hex(md.digest()).toLowerCase(Locale.ENGLISH);
            } catch (Exception ex) {
            }
        }

        return result;
    }

    public static String rdpEncryptPassword(String plainPassword) {
        String result = "";
        return result;
    }

    /**
     * Byte-array form of md5: null or zero-length input gives "" without hashing.
     */
    public static String md5(byte[] input) {
        String result = "";

        if (input != null && input.length > 0) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(input);
                result = byte2Hex(md.digest()).toLowerCase(Locale.ENGLISH);
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * Two hex digits per byte in input order, with seperator between bytes but not at the ends:
     * {0x0a, (byte) 0xff} with ":" gives "0a:ff". A null or empty seperator means none; input must
     * not be null.
     */
    public static String byte2Hex(byte[] input, String seperator) {
        StringBuilder sb = new StringBuilder();
        String strTemp;
        if (TextUtils.isEmpty(seperator)) {
            seperator = "";
        }
        for (int n = 0; n < input.length; n++) {
            if (n > 0) {
                sb.append(seperator);
            }
            // Masking with 0xFF turns a negative byte such as -1 into 255 before formatting, so it
            // prints as "ff" instead of a sign-extended "ffffffff".
            strTemp = Integer.toHexString(0xFF & input[n]);
            if (strTemp.length() == 1) {
                // pad a single hex digit with a leading zero
                sb.append("0");
            }
            sb.append(strTemp);
        }
        return sb.toString();
    }

    public static String byte2Hex(byte[] input) {
        return byte2Hex(input, "");
    }

    /**
     * Form-encodes with UTF-8, so spaces become '+'; on any failure, including null input, the
     * original str is returned unchanged.
     */
    public static String urlEncode(String str) {
        String ret = str;

        try {
            ret = URLEncoder.encode(str, "UTF-8");
        } catch (Exception ex) {
        }

        return ret;
    }

    /**
     * Turns "\xHH" escapes embedded in text into raw bytes and rebuilds the string with the
     * default charset; text without "\x" is returned as is. Trace "a\x41b": splitting on
     * backslashes gives "a" and "x41b", the first is copied, the second yields byte 0x41 followed
     * by "b", giving "aAb".
     */
    public static String decodeHexMixed(String hexStr) {
        String ret = hexStr;

        if (hexStr.indexOf("\\x") != -1) {
            byte backslashBytes[] = "\\".getBytes();
            byte backslashByte = backslashBytes[0];
            // The regex "\\\\" matches one literal backslash; every piece after the first was
            // preceded by one, which is why pieces that are not escapes put it back.
            String[] hexs = hexStr.split("\\\\");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int i = 0; i < hexs.length; i++) {
                try {
                    if (hexs[i].charAt(0) == 'x') {
                        // At most two characters after the 'x' are taken, and the "0" prefix forms
                        // a "0x.." literal for Integer.decode; "x4" gives 4, while a bare "x" or
                        // non-hex digits throw and that piece is dropped by the catch, as is an
                        // empty piece from two adjacent backslashes.
                        String hexCode = "0" + hexs[i].substring(0, Math.min(3, hexs[i].length()));
                        byte val = Integer.decode(hexCode).byteValue();

                        stream.write(val);
                        if (hexs[i].length() > 3) {
                            stream.write(hexs[i].substring(3).getBytes());
                        }
                    } else {
                        // Restores the backslash that split removed, except before the first
                        // piece, which had none.
                        if (i > 0) {
                            stream.write(backslashByte);
                        }
                        stream.write(hexs[i].getBytes());
                    }
                } catch (Exception ex) {
                }
            }

            ret = new String(stream.toByteArray());
        }

        return ret;
    }

    /**
     * Texts up to maxLen characters are returned whole; longer ones keep maxLen - 3 characters
     * plus "...", so "abcdefgh" with maxLen 6 becomes "abc...", exactly maxLen long. Null or empty
     * gives "".
     */
    public static String ellipsize(String text, int maxLen) {
        String result;
        if (TextUtils.isEmpty(text)) {
            result = "";
        } else if (text.length() <= maxLen) {
            result = text;
        } else {
            result = text.substring(0, maxLen - 3) + "...";
        }
        return result;
    }

    // Pure ASCII data is not reported as UTF-8.
    public static boolean isUTF8(byte[] data) {
        // Null or empty data is also not treated as UTF-8.
        if (data == null || data.length < 1) {
            return false;
        }

        boolean asciiOnly = true;
        for (int i = 0; i < data.length && asciiOnly; i++) {
            asciiOnly = (data[i] & 0x80) == 0;
        }

        if (asciiOnly) {
            return false;
        }

        int octetsToFollow;
        // Walks the data one sequence at a time: the lead byte's high bits give the sequence
        // length, from one byte up to the six-byte forms, and a byte that fits none of the
        // patterns, such as a stray continuation byte, fails at once.
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0x80) == 0) {
                octetsToFollow = 1;
            } else if ((data[i] & 0xE0) == 0xC0) {
                octetsToFollow = 2;
            } else if ((data[i] & 0xF0) == 0xE0) {
                octetsToFollow = 3;
            } else if ((data[i] & 0xF8) == 0xF0) {
                octetsToFollow = 4;
            } else if ((data[i] & 0xFC) == 0xF8) {
                octetsToFollow = 5;
            } else if ((data[i] & 0xFE) == 0xFC) {
                octetsToFollow = 6;
            } else {
                return false;
            }

            // octetsToFollow counts the lead byte too, so the pre-decrement checks one fewer: for
            // the pair 0xC3 0xA9 the length is 2 and only 0xA9 is tested for the 10xxxxxx
            // continuation pattern.
            while (--octetsToFollow > 0) {
                if (++i >= data.length) {
                    // everything checks out so far but we need to read too much for the claimed octet length
                    return false;
                }
                if ((data[i] & 0xC0) != 0x80) {
                    // octet started with correct header but doesn't have the right bits set on the follow up
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Default marker removed by removeBOM when no other is given.
     */
    public static final byte[] BOM_UTF8 = {-17, -69, -65};
    /**
     * Compares length bytes starting at each offset; the caller must keep both ranges inside their
     * arrays, since no bounds are checked here.
     */
    public static boolean arrayEquals(byte[] array1, int offset1,
                                       byte[] array2, int offset2, int length) {
        for (int i=0; i<length; i++) {
            if (array1[i + offset1] != array2[i + offset2]) {
                return false;
            }
        }

        return true;
    }
    /**
     * Copies byteArray while dropping every occurrence of bom, not only a leading one; a null bom
     * means BOM_UTF8. For BOM_UTF8 followed by 0x41 0x42, the match at 0 moves i to 2, the loop's
     * increment lands on 3, and the result is {0x41, 0x42}.
     */
    public static byte[] removeBOM(byte[] byteArray, byte[] bom) {
        if (bom == null) {
            bom = BOM_UTF8;
        }

        ByteBuffer buffer = ByteBuffer.allocate(byteArray.length);
        for (int i=0; i<byteArray.length; i++) {
            // A match is only tried while i is below byteArray.length - bom.length, which keeps
            // arrayEquals inside the array.
            if ((i < (byteArray.length - bom.length)) &&
                    arrayEquals(byteArray, i, bom, 0, bom.length)) {
                // Skip it, as we found the BOM
                i += (bom.length - 1);

            } else {
                buffer.put(byteArray[i]);
            }
        }

        // position() equals the number of bytes kept; rewinding to 0 lets get copy exactly those
        // into the right-sized result.
        byte[] result = new byte[buffer.position()];
        ((Buffer) buffer).rewind();
        buffer.get(result);
        return result;
    }
    /**
     * Puts separator between tokens only, so an empty iterable gives "" and a single token comes
     * back alone.
     */
    public static String join(CharSequence separator, Iterable<? extends CharSequence> tokens) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (CharSequence cs : tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(separator);
            }
            sb.append(cs);
        }
        return sb.toString();
    }

    /**
     * Shared formatters that use the default locale and time zone.
     */
    public static final SimpleDateFormat FMT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat FMT_DATE = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Formats an epoch-millisecond value as a date only when ignoreTime is true, otherwise as date
     * and time.
     */
    public static String formatMills(long mills, boolean ignoreTime) {
        Date date = new Date(mills);
        return ignoreTime ? FMT_DATE.format(date) : FMT_DATETIME.format(date);
    }

    //sha256加密方法
    public static String sha256Encrypt(String strSrc) {
        // Hex SHA-256 of the default-charset bytes of strSrc, 64 lowercase digits; strSrc must not
        // be null, and "" comes back only if the algorithm is unavailable.
        byte[] bt = strSrc.getBytes();
        MessageDigest md = null;
        String strDes = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(bt);
            strDes = byte2Hex(md.digest()); //to HexString
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        return strDes;
    }
    //gesture加密,输出密码
    public static String gestureEncrypt(String input) {
        // Chains the two digests: the 64-digit SHA-256 hex of input is cut to its first 29
        // characters and that prefix is MD5-hashed into 32 hex digits; a SHA-256 result of any
        // other length gives "".
        String str = sha256Encrypt(input);
        if (null != str && str.length() == 64) {
            return md5(str.substring(0, 29));
        } else {
            return "";
        }
    }

    /**
     * Formats with the default locale, so number formatting such as decimal separators follows the
     * device settings.
     */
    public static String formatString(String pattern, Object... args) {
        return String.format(Locale.getDefault(),pattern,args);
    }

    //Json数据的处理
    public static boolean isJsonObjectStr(String str) {
        // Only the first and last characters are checked, with no trimming or parsing: "{}" and
        // "{x}" pass, " {}" does not.
        if (TextUtils.isEmpty(str)) {
            return false;
        } else {
            return str.startsWith("{") && str.endsWith("}");
        }
    }
    public static boolean isJsonArrayStr(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        } else {
            return str.startsWith("[") && str.endsWith("]");
        }
    }
    /**
     * True when either bracket pair frames the string; null or empty gives false.
     */
    public static boolean isJsonStr(String str) {
        return (isJsonObjectStr(str) || isJsonArrayStr(str));
    }
    /**
     * 这里我们可以将byte转成int，然后利用Integer.toHexString(int)来转换成16进制字符串。
     * 将byte转换为两位16进制整数
     */
    public static String byteToHex(byte b) {
        // Masks to 0-255 and left-pads to two digits: (byte) 5 gives "05", (byte) -1 gives "ff".
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }
    /**
     * 将二进制转换成16进制
     */
    public static String bytesToHex(byte[] bin) {
        StringBuffer md5str = new StringBuffer();
        // 把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bin.length; i++) {
            digital = bin[i];
            // Adding 256 lifts a negative byte into 0-255, for example -1 to 255, and values below
            // 16 get a leading 0 so every byte yields two digits.
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append(0);
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

}
