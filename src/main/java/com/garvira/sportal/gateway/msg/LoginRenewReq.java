package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.service.PortalSession;

/**
 * 会话续期：用当前 ticket 向会话中的认证服务器再次登录(renew = 1)。
 */
public class LoginRenewReq extends LoginReq {
    public LoginRenewReq(String ticket) {
        super();
        this.renew = 1;
        this.emark = ticket;
        this.ticket_str = ticket;
        this.authsvr = PortalSession.instance(null).authsvr;
    }
}
