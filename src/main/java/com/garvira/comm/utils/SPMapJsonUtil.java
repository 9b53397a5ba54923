/*
 * Converts between org.json JSONObjects, Properties and Maps, and reads single values from JSON
 * strings with fallbacks. The parse helpers go through toProperties(String), which turns each
 * non-empty JSON key into a Properties entry, and copyParams merges one Properties into another.
 * Failures are handled per method: some return null or a default, toJSONObject(String) throws an
 * unchecked exception, and parseExtraJson raises RemoteException.
 */
package com.garvira.comm.utils;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SPMapJsonUtil {
    private static final String TAG = "SPMapJsonUtil";

    /**
     * Stores value under name and returns the same json object. A null value is stored as an empty
     * string rather than removing the key. A JSONException is logged, and json is returned without
     * the new entry.
     */
    public static JSONObject put(JSONObject json, String name, Object value) {
        try {
            if (value == null) {
                json.put(name, "");
            } else if (value instanceof Integer) {
                json.put(name, (Integer) value);
            } else if (value instanceof Long) {
                json.put(name, (Long) value);
            } else if (value instanceof Double) {
                json.put(name, (Double) value);
            } else if ((value instanceof Number)) {
                Number n = (Number) value;
                json.put(name, n);
            } else if (value instanceof Boolean) {
                json.put(name, (Boolean) value);
            } else {
                return json.put(name, value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "put failed: " + e + ", name= " + name + "， value= " + value);
        }
        return json;
    }

    public static String optString(JSONObject json, String name) {
        return json.optString(name);
    }

    public static int optInt(JSONObject json, String name) {
        return json.optInt(name);
    }
    
    /**
     * Wraps a JSONException in a RuntimeException, so malformed input fails with an unchecked
     * exception.
     */
    public static JSONObject toJSONObject(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Copies only entries with String keys, storing values as they are; entries with other key
     * types are logged and skipped. Null properties throw NullPointerException.
     */
    public static JSONObject toJSONObject(Properties properties) throws JSONException, NullPointerException {
    	if (properties == null) {
			throw new NullPointerException("toJSONObject: properties is null");
		}
        Set<Entry<Object, Object>> entries = properties.entrySet();
        if (entries == null) {
        	Log.w(TAG, "toJSONObject: map.entrySet is null");
            throw new NullPointerException("toJSONObject: map.entrySet is null");
        }
        JSONObject jsonObject = new JSONObject();
        for (Entry<Object, Object> entry : entries) {
        	Object key = entry.getKey();
        	if (key instanceof String) {
        		Object value = entry.getValue();
				jsonObject.put((String)key, value);
			} else {
				Log.w(TAG, "toJSONObject: Ignored invalid key(not String) entry: " + entry);
			}
        }
        return jsonObject;
    }

    public static String toJson(Properties properties) throws JSONException {
    	return toJSONObject(properties).toString();
    }

    /**
     * Returns null for a null object. Otherwise every non-empty key is copied with its raw opt
     * value, so nested objects and arrays are stored as JSON types rather than strings. An empty
     * key is logged and dropped.
     */
    public static Properties toProperties(JSONObject json) {
        if (json == null) {
            return null;
        }
        Iterator<String> iterator = json.keys();
        if (iterator == null) {
        	Log.w(TAG, "toProperties: jsonObject.keys is null");
            return null;
        }
        Properties properties = new Properties();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!TextUtils.isEmpty(key)) {
                properties.put(key, json.opt(key));
			} else {
				Log.w(TAG, "toProperties: Ignored invalid name: " + key);
			}
        }
        return properties;
    }

    public static Properties toProperties(String jsonString) throws JSONException {
        return toProperties(new JSONObject(jsonString));
    }

    /**
     * Copies all entries into a new Properties. Because Properties is a Hashtable, a null key or
     * value in the map makes putAll throw NullPointerException.
     */
    public static Properties toProperties(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Set<Entry<String, Object>> entries = map.entrySet();
        if (entries == null) {
        	Log.w(TAG, "toProperties: map.entrySet is null");
            return null;
        }
        Properties envMAC = new Properties();
        envMAC.putAll(map);
        return envMAC;
    }
    
	/**
	 * Makes a shallow copy of the entries held directly in properties into a new HashMap, and
	 * returns null for null input.
	 */
	public static HashMap<Object, Object> toMap(Properties properties) {
		if (properties == null) {
			return null;
		}
		Set<Entry<Object, Object>> entries = properties.entrySet();
		if (entries == null) {
			Log.w(TAG, "toMap: map.entrySet is null");
			return null;
		}
		HashMap<Object, Object> newMap = new HashMap<Object, Object>();
		for (Entry<Object, Object> entry : entries) {
			newMap.put(entry.getKey(), entry.getValue());
		}
		return newMap;
	}
	
	/**
	 * Any parse failure, including a null string, is logged and gives defaultValue. A missing key
	 * or a value not convertible to int also gives defaultValue.
	 */
	public static int optInt(String jsonString, String name, int defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject.optInt(name, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "optInt: " + e, e);
        }

        return defaultValue;
    }
    
    /**
     * A missing key gives defaultValue, as does any failure to parse jsonString, which is logged
     * first.
     */
    public static String optString(String jsonString, String name, String defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject.optString(name, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "optString: " + e, e);
        }

        return defaultValue;
    }

    /**
     * Empty input returns null without an exception. Text not starting with "{", including text
     * with a leading space, throws RemoteException "Invalid json"; for example, "[1]" fails this
     * check. Any later parse error is rethrown as a RemoteException whose message carries the
     * cause and its stack trace.
     */
    public static Properties parseExtraJson(String extraJson) throws RemoteException {
    	if (TextUtils.isEmpty(extraJson)) {
			Log.e(TAG, "parseExtraJson: Invalid json " + extraJson);
			return null;
		}
    	if (!extraJson.startsWith("{")) {
    		String msg = "Invalid json";
    		Log.w(TAG, "parseExtraJson failed: " + msg);
    		throw new RemoteException(msg);
		}
    	Properties properties;
    	try {
    		properties = SPMapJsonUtil.toProperties(extraJson);
		} catch (Exception e) {
			Log.e(TAG, "parseExtraJson toProperties failed: " + e, e);
			String stacktrace = Log.getStackTraceString(e);
			String msg = "toProperties failed: " + e + "\n" + stacktrace;
			throw new RemoteException(msg);
		}
    	return properties;
    }

    /**
     * Uses the same conversion, but every failure yields null, so a null result cannot tell bad
     * input from a failed conversion.
     */
    public static Properties parseJsonAsProperties(String jsonString) {
		try {
			return SPMapJsonUtil.toProperties(jsonString);
		} catch (Exception e) {
			Log.e(TAG, "parseJsonAsProperties failed: " + e, e);
		}
		return null;
	}
    
    /**
     * Merges without overwriting keys already present in out.
     */
    public static int copyParams(Properties in, Properties out) {
		return copyParams(in, out, false);
	}

    /**
     * Returns -1 when either side is null, 0 when in is empty, and otherwise the number of entries
     * written. With overWrite false, a key already in out keeps its value: in {a=1, b=2} and out
     * {a=9} leave out as {a=9, b=2} and return 1. With overWrite true, both entries are written
     * and 2 is returned.
     */
    public static int copyParams(Properties in, Properties out, boolean overWrite) {
		if (in == null || out == null) {
			Log.i(TAG, "copyParams: in or out is null");
			return -1;
		}
		if (in.isEmpty()) {
			Log.i(TAG, "copyParams: in is empty");
			return 0;
		}
		int copySize = 0;
		Enumeration<?> enumeration = in.propertyNames();
		while (enumeration.hasMoreElements()) {
			Object inKey = enumeration.nextElement();
			if (inKey == null) {
				Log.w(TAG, "copyParams: inKey is null");
				continue;
			}
			if (overWrite) {
				out.put(inKey, in.get(inKey));
				copySize += 1;
				continue;
			}
			Object outValue = out.get(inKey);
			if (outValue == null) {
				out.put(inKey, in.get(inKey));
				copySize += 1;
				continue;
			}
			Log.w(TAG, "copyParams: Exists out value for key " + inKey);
		}
		return copySize;
	}
}
