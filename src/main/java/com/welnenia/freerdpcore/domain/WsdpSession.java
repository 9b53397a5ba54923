package com.welnenia.freerdpcore.domain;

import com.welnenia.freerdpcore.application.SessionState;
import com.welvobex.sslvpn.development.model.ServiceRDP;

/**
 * An RDP session opened for a portal service: the app-side id, the native session and the
 * ServiceRDP it was opened for.
 */
public class WsdpSession {

    private final int id;
    private final SessionState session;
    private final ServiceRDP serviceRdp;

    public WsdpSession(int id, SessionState session, ServiceRDP serviceRdp) {
        this.id = id;
        this.session = session;
        this.serviceRdp = serviceRdp;
    }

    public int getId() {
        return id;
    }

    public SessionState getSession() {
        return session;
    }

    public ServiceRDP getServiceRdp() {
        return serviceRdp;
    }
}
