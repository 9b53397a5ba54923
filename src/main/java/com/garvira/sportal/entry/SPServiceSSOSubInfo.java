package com.garvira.sportal.entry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务的单点登录子账号(subaccount_list 的一项)。
 */
public class SPServiceSSOSubInfo {
    public int svcid = 0;
    public String username = "";
    public String password = "";

    /**
     * null 数组给出空列表，非对象的项被跳过。
     */
    public static List<SPServiceSSOSubInfo> parseList(JSONArray arr) {
        List<SPServiceSSOSubInfo> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) continue;
            SPServiceSSOSubInfo info = new SPServiceSSOSubInfo();
            info.svcid = obj.optInt("svcid");
            info.username = obj.optString("username");
            info.password = obj.optString("password");
            list.add(info);
        }
        return list;
    }
}
