package com.garvira.sportal.secid.uniq;

import android.content.Context;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPJSONUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 设备指纹：设备信息各项以 "dev." 为前缀放入一个新的 JSON 对象。
 */
public class SPUniqueIDUtil {

    public static JSONObject getDeviceFP(Context ctx) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : SPDeviceUtil.getDeviceInfo(ctx).entrySet()) {
            SPJSONUtil.put(json, "dev." + e.getKey(), e.getValue());
        }
        return json;
    }
}
