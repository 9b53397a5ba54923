package com.garvira.sportal.entry;

import org.json.JSONObject;

/**
 * 二维码登录状态(sac_qrcode_get / sac_qrcode_check 的 data)。status 200 表示已授权，405 表示等待扫码。
 */
public class SPAuthQRCodeInfo {
    public String token = "";
    public String sid = "";
    public String qrcode_data = "";
    public String qrcode_url = "";
    public int status = 0;
    public String message = "";
    public String uid = "";

    public void parse(JSONObject rspJson) {
        token = rspJson.optString("token");
        sid = rspJson.optString("sid");
        qrcode_data = rspJson.optString("qrcode_data");
        qrcode_url = rspJson.optString("qrcode_url");
        status = rspJson.optInt("status");
        message = rspJson.optString("message");
        uid = rspJson.optString("uid");
    }

    @Override
    public String toString() {
        return "SPAuthQRCodeInfo[sid=" + sid + ", status=" + status + ", message=" + message + ", uid=" + uid + "]";
    }
}
