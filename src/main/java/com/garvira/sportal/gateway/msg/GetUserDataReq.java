package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.gateway.SPSacTag;

/**
 * 获取用户数据(TLV 标签 GET_USERDATA，JSON 正文，ticket 在 JSON 中)。
 */
public class GetUserDataReq extends GatewayReq {
    public GetUserDataReq() {
        super(SPSacTag.GET_USERDATA);
    }
}
