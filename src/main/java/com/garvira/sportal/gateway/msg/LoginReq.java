package com.garvira.sportal.gateway.msg;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.SPSacTag;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登录认证请求。TLV 通道上用标签 LOGIN，PMSG 通道上用消息 sac_auth。
 * emark 是前一次登录的 ticket；renew 非 0 表示用它续期而不重新认证。
 */
public class LoginReq extends GatewayReq {
    public String emark = "";
    public SPAuthServerInfo authsvr = null;
    public int renew = 0;
    public String username = "";
    public String password = "";

    public LoginReq() {
        super(SPSacTag.LOGIN);
        this.msgid = GatewayBroker.SP_MSGID_SAC_AUTH;
    }

    @Override
    protected void buildJSON(JSONObject jsonObj) {
        if (authsvr != null) {
            SPJSONUtil.put(jsonObj, "AuthID", authsvr.id);
            SPJSONUtil.put(jsonObj, "SubAuthID", authsvr.sub_id);
            SPJSONUtil.put(jsonObj, "SubAuthType", authsvr.sub_type);
        }
        SPJSONUtil.put(jsonObj, "UserName", username);
        SPJSONUtil.put(jsonObj, "Password", password);
        SPJSONUtil.put(jsonObj, "Renew", renew);
        if (!TextUtils.isEmpty(emark)) {
            SPJSONUtil.put(jsonObj, "Emark", emark);
        }
        SPJSONUtil.put(jsonObj, "device_info", devInfo(null, data));
    }

    /**
     * 登录时上报的设备信息(ctx 可为 null)。extras 里的 extra_wifi_address
     * (应用自己取得的 WiFi 地址)优先于系统读到的值。
     */
    public static JSONObject devInfo(Context ctx, SPLiteBundle extras) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : SPDeviceUtil.getDeviceInfo(ctx).entrySet()) {
            SPJSONUtil.put(json, e.getKey(), e.getValue());
        }
        if (extras != null) {
            String wifi = extras.getStr("extra_wifi_address");
            if (!TextUtils.isEmpty(wifi)) {
                SPJSONUtil.put(json, "wifi_address", wifi);
            }
        }
        return json;
    }
}
