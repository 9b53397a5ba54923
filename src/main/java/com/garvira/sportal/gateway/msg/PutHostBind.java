package com.garvira.sportal.gateway.msg;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.SPSacTag;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 终端绑定：上报本机设备标识(TLV 标签 PUT_HOSTBIND)。
 */
public class PutHostBind extends GatewayReq {
    public PutHostBind() {
        super(SPSacTag.PUT_HOSTBIND);
    }

    @Override
    protected void buildJSON(JSONObject jsonObj) {
        JSONArray hbList = new JSONArray();
        hbList.put(SPDeviceUtil.getDevID_Lagged(SPApplication.appContext()));
        SPJSONUtil.put(jsonObj, "hostcheck_result", 0);
        SPJSONUtil.put(jsonObj, "hb_list", hbList);
    }
}
