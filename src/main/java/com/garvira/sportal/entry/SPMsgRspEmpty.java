package com.garvira.sportal.entry;

import org.json.JSONObject;

/**
 * 本地命令(native 或回环 JSON-RPC)的结果。
 */
public class SPMsgRspEmpty {
    public int errcode = 0;
    public String errmsg = "";
    public JSONObject json = new JSONObject();

    @Override
    public String toString() {
        return "SPMsgRsp[errcode=" + errcode + ", errmsg=" + errmsg + ", json=" + json + "]";
    }
}
