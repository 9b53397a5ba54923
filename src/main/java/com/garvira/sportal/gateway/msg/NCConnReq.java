package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.gateway.SPSacTag;

/**
 * NC 接入授权(TLV 标签 NC_ACESS，二进制模式)：ticket 之后依次是 resource、password、utun_ip 三个字符串。
 */
public class NCConnReq extends GatewayReq {
    private final String resource;
    public String password = "";
    public String utun_ip = "";

    public NCConnReq(byte[] ticket, String resource) {
        super(SPSacTag.NC_ACESS, false);
        this.ticket_bin = ticket;
        this.resource = resource;
    }

    @Override
    protected void buildTLV(SacMsg sacMsg) {
        sacMsg.putStr(resource);
        sacMsg.putStr(password);
        sacMsg.putStr(utun_ip);
    }
}
