package com.garvira.comm.utils;

import com.garvira.PLog;

import org.json.JSONObject;

import java.util.Properties;

/**
 * 不抛异常的 JSON 辅助方法。
 */
public class SPJSONUtil {

    /**
     * 失败(如 key 为 null、数值为 NaN)时只记日志; value 为 null 时删除该键。
     */
    public static void put(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (Exception e) {
            PLog.w("SPJSONUtil.put: key=%s, %s", key, e.toString());
        }
    }

    /**
     * 整数以字符串形式写入, 如 443 写成 "443"。
     */
    public static void putStr(JSONObject obj, String key, int value) {
        put(obj, key, String.valueOf(value));
    }

    /**
     * 解析失败或输入为空时返回空对象, 不返回 null。首尾空白和 '\0' 被去掉。
     */
    public static JSONObject parseObject(String str) {
        if (str != null) {
            str = str.trim();
            if (str.length() > 0) {
                try {
                    return new JSONObject(str);
                } catch (Exception e) {
                    PLog.w("SPJSONUtil.parseObject: " + e.toString());
                }
            }
        }
        return new JSONObject();
    }

    public static JSONObject propertiesToObject(Properties properties) {
        JSONObject obj = new JSONObject();
        if (properties != null) {
            for (String name : properties.stringPropertyNames()) {
                put(obj, name, properties.getProperty(name));
            }
        }
        return obj;
    }

    public static String toString(JSONObject obj) {
        return String.valueOf(obj);
    }
}
