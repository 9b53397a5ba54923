package com.garvira.sportal.entry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务的单点登录配置(sso_list 的一项)：svcid 为服务 id，type 为单点登录方式。
 */
public class SPServiceSSOInfo {
    public int svcid = 0;
    public int type = 0;

    /**
     * null 数组给出空列表，非对象的项被跳过。
     */
    public static List<SPServiceSSOInfo> parseList(JSONArray arr) {
        List<SPServiceSSOInfo> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) continue;
            SPServiceSSOInfo info = new SPServiceSSOInfo();
            info.svcid = obj.optInt("svcid");
            info.type = obj.optInt("type");
            list.add(info);
        }
        return list;
    }
}
