package com.garvira.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 高可用/负载均衡网关线路。
 */
public class SPHaLineInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ip = "";
    public int port = 0;
    public int load = 0;

    /**
     * 每项 {ip, port, load}；null 或非对象的项给出空列表或被跳过。
     */
    public static List<SPHaLineInfo> fromBrokerJSON(JSONArray arr) {
        List<SPHaLineInfo> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) continue;
            SPHaLineInfo info = new SPHaLineInfo();
            info.ip = obj.optString("ip");
            info.port = obj.optInt("port", 443);
            info.load = obj.optInt("load");
            list.add(info);
        }
        return list;
    }

    @Override
    public String toString() {
        return "SPHaLineInfo[" + ip + ":" + port + ", load=" + load + "]";
    }
}
