/*
 * Pulls numeric reason codes and messages out of error strings in two formats: a code inside
 * square brackets, or a JSON object with errcode and errmsg fields. parseReasonCodeInt relies on
 * parseReasonCodeHexStr, which falls back to parseJsonErrorCodeHex when there is no bracket, and
 * formatReasonCodeHexStr adds a prefix to the same result. The class also builds errcode/errmsg
 * JSON and maps message arrays by hex id. Each method keeps no state, and failures are logged and
 * turned into 0, "", null or an empty map.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.sportal.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPErrorUtil {

    private static final String TAG = "SPErrorUtil";

    /**
     * Returns 0 when no code string is found or parsing throws. When the base-16 parse returns -1,
     * the same text is parsed again in base 10.
     */
    public static int parseReasonCodeInt(String errorMsg) {
        String reasonHexStr = parseReasonCodeHexStr(errorMsg);
        if (TextUtils.isEmpty(reasonHexStr)) {
            return 0;
        }
        int reasonCodeInt = 0;
        try {
            reasonCodeInt = SPIntUtil.parseAsInt(reasonHexStr, 16);
            if (reasonCodeInt == -1) {
                // Try parse with decimal system
                Log.w(TAG, "parseReasonCodeInt: parse failed with Hex: " + reasonHexStr
                        + ", will be parsed with decimal system to .");
                reasonCodeInt = SPIntUtil.parseAsInt(reasonHexStr, 10);
            }
            Log.i(TAG, "parseReasonCodeInt: Parsed reason code is " + reasonCodeInt
                    + " from " + errorMsg);
            return reasonCodeInt;
        } catch (Exception ex) {
            Log.e(TAG, "parseReasonCodeInt failed: " + ex + " from " + errorMsg, ex);
            return 0;
        }
    }

    /**
     * For bracketed input it returns the text between the first "[" and the first "]", so "Error
     * [0200041A] x" gives "0200041A". A missing "]", or a "]" before the "[", makes substring
     * throw, and the caller gets "".
     */
    public static String parseReasonCodeHexStr(String errorMsg) {
        if (TextUtils.isEmpty(errorMsg)) {
            return "";
        }
        try {
            int prevIndex = errorMsg.indexOf("[");
            if (prevIndex == -1) {
                Log.d(TAG, "parseReasonCodeHexStr: Try parse by json");
                // With no "[" the whole message is read as JSON, and a nonzero errcode becomes its
                // hex string.
                String jsonErrCodeHex = parseJsonErrorCodeHex(errorMsg);
                if (!TextUtils.isEmpty(jsonErrCodeHex)) {
                    return jsonErrCodeHex;
                }
                Log.w(TAG, "parseReasonCodeHexStr: failed for invalid errorMsg: " + errorMsg);
                return "";
            }
            int nextIndex = errorMsg.indexOf("]");
            String codeHexStr = errorMsg.substring(prevIndex + 1, nextIndex);
            Log.i(TAG, "parseReasonCodeHexStr: Parsed reason codeHexStr=" + codeHexStr
                    + " from " + errorMsg);
            return codeHexStr;
        } catch (Exception ex) {
            Log.e(TAG, "parseReasonCodeHexStr failed: " + ex + " from " + errorMsg, ex);
            return "";
        }
    }

    /**
     * "[1F]" gives "0x1F", and an empty result stays "" rather than a bare "0x".
     */
    public static String formatReasonCodeHexStr(String errorMsg) {
        String reasonHexStr = SPErrorUtil.parseReasonCodeHexStr(errorMsg);
        if (!TextUtils.isEmpty(reasonHexStr)) {
            return "0x" + reasonHexStr;
        }
        return "";
    }

    /**
     * This is a case-sensitive substring match anywhere in the text, so "failed [0200041E]" and
     * plain text that contains either code both give true.
     */
    public static boolean checkNeedChangePassword(String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            return false;
        }
        int result = 0;
        if (result == 0 && errorMessage.contains("0200041A")) {
            result = 6;
        }
        if (result == 0 && errorMessage.contains("0200041E")) {
            result = 6;
        }
        if (result != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for a null array or for any null or empty element. A call with no arguments
     * passes an empty array and returns false.
     */
    public static boolean hasStrEmpty(String... strings) {
        if (strings == null) {
            return true;
        }
        for (String item : strings) {
            if (TextUtils.isEmpty(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each "msgs" item with a non-negative msgid is stored under Integer.toHexString of that id,
     * which is lowercase with no leading zeros, so msgid 26 becomes key "1a". Its "zh_cn" text is
     * the value, or "" if that text is absent. A repeated id overwrites the earlier entry.
     */
    public static Map<String, String> parseCustomError(String respJson) {
        Map<String, String> errorMap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(respJson);
            JSONArray customArray = jsonObject.optJSONArray("msgs");
            for (int i = 0; customArray != null && i < customArray.length(); i++) {
                // getJSONObject sits outside the inner try, so an element that is not an object
                // throws to the outer catch. That ends the loop and returns the entries added so
                // far.
                JSONObject item = customArray.getJSONObject(i);
                try {
                    // A missing msgid falls back to -1, which the check below skips.
                    int msgidInt = item.optInt("msgid", -1);
                    if (msgidInt < 0) {
                        PLog.w("parseCustomError: Ignored msgidInt=" + msgidInt
                                + " for item=" + item);
                        continue;
                    }
                    errorMap.put(Integer.toHexString(msgidInt), item.optString("zh_cn"));
                } catch (Exception itemEx) {
                    PLog.e("parseCustomError: failed to parse item=" + item
                            + ", ex=" + itemEx);
                }
            }
        } catch (JSONException ex) {
            PLog.e("parseCustomError failed: resultJson=" + respJson, ex);
        }
        return errorMap;
    }

    private static final String ERROR_JSON_FMT = "{\"errcode\":%d,\"errmsg\":%s}}";

    /**
     * @param errcode
     * @param errmsg
     * @return =JSONObject={"errcode":xxx,"errmsg":"xxx"}
     */
    public static String formatErrorJsonString(int errcode, String errmsg) {
        // org.json drops a key put with a null value, so a null errmsg gives output with only
        // errcode.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errcode", errcode);
            jsonObject.put("errmsg", errmsg);
            return jsonObject.toString();
        } catch (JSONException ex) {
            PLog.e("toErrorJsonString failed: " + ex, ex);
        }
        // Reached only after building the object threw a JSONException.
        String resJson = SPStringUtil.formatString(ERROR_JSON_FMT, errcode, errmsg);
        PLog.i("toErrorJsonString: res_json=" + resJson);
        return resJson;
    }

    /**
     * Returns 0 for text that is not an object, for parse failure or for a missing errcode, so 0
     * can also mean an explicit errcode of 0.
     */
    public static int parseJsonErrorCode(String jsonStr) {
        if (!SPStringUtil.isJsonObjectStr(jsonStr)) {
            PLog.w("parseJsonErrorCode: Invalid jsonStr=" + jsonStr);
            return 0;
        }
        try {
            int errcode = new JSONObject(jsonStr).optInt("errcode");
            return errcode;
        } catch (JSONException ex) {
            PLog.e("parseJsonErrorCode failed: " + ex, ex);
            return 0;
        }

    }

    /**
     * An errcode of 0 maps to "", so parseReasonCodeHexStr treats it as no code.
     */
    public static String parseJsonErrorCodeHex(String jsonStr) {
        int errcode = parseJsonErrorCode(jsonStr);
        if (errcode == 0) {
            return "";
        }
        return SPIntUtil.toHexString(errcode);
    }

    /**
     * Returns null for invalid JSON but "" when errmsg is absent, because optString defaults to
     * "".
     */
    public static String parseJsonErrorMsg(String jsonStr) {
        if (!SPStringUtil.isJsonObjectStr(jsonStr)) {
            PLog.w("parseJsonErrorMsg: Invalid jsonStr=" + jsonStr);
            return null;
        }
        try {
            String errmsg = new JSONObject(jsonStr).optString("errmsg");
            return errmsg;
        } catch (JSONException ex) {
            PLog.e("parseJsonErrorMsg failed: " + ex, ex);
            return null;
        }
    }

}
