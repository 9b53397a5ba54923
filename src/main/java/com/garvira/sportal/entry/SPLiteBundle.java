package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 以字符串为键的小型参数表(请求附加数据)，可整体写入 JSON。值为 String、Integer 或 JSONObject。
 */
public class SPLiteBundle {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public void put(String key, int value) {
        mValues.put(key, value);
    }

    public void put(String key, JSONObject value) {
        mValues.put(key, value);
    }

    /**
     * 合并另一个参数表，同名键以 other 为准。
     */
    public void put(SPLiteBundle other) {
        if (other != null) {
            mValues.putAll(other.mValues);
        }
    }

    public String getStr(String key) {
        return getStr(key, "");
    }

    public String getStr(String key, String def) {
        Object value = mValues.get(key);
        return (value == null) ? def : value.toString();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * 字符串值按十进制解析，无法解析时为 0。
     */
    public int getInt(String key, int def) {
        Object value = mValues.get(key);
        if (value == null) {
            return def;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return SPStringUtil.parseInt(value.toString());
    }

    /**
     * 把所有项写入 target 并返回它；target 为 null 时写入一个新对象。
     */
    public JSONObject toJSON(JSONObject target) {
        JSONObject json = (target != null) ? target : new JSONObject();
        for (Map.Entry<String, Object> e : mValues.entrySet()) {
            SPJSONUtil.put(json, e.getKey(), e.getValue());
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON(null).toString();
    }
}
