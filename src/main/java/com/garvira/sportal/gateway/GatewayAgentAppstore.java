package com.garvira.sportal.gateway;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用商店：用 sac_app_list 查询网关上发布的应用。
 */
public class GatewayAgentAppstore {

    /**
     * 阻塞调用。sni 为空时用 host；extra 为 JSON 对象文本，其中的键一并放入请求。
     * 成功时 rsp.getData() 为 List&lt;SPAppInfo&gt;(data 中 applist 的各项)，失败时为 null。
     */
    public static GatewayRsp queryAppList(String host, int port, String sni, String ticket, String extra) {
        GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_APP_LIST);
        req.ticket_str = ticket;
        req.data.put("os", "Android");
        JSONObject extraJson = SPJSONUtil.parseObject(extra);
        for (Iterator<String> it = extraJson.keys(); it.hasNext(); ) {
            String key = it.next();
            req.data.put(key, extraJson.optString(key));
        }

        GatewayRsp rsp = GatewayBroker.request(req, host, port, sni);
        if (rsp.errcode == 0) {
            List<SPAppInfo> apps = new ArrayList<>();
            JSONArray arr = rsp.json.optJSONArray("applist");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) {
                    apps.add(SPAppInfo.fromBrokerJSON(obj));
                }
            }
            rsp.setData(apps);
        }
        return rsp;
    }
}
