package com.welvobex.sslvpn.development.model;

/**
 * 删除服务请求与结果。
 */
public class DeleteService {
    private String stringTicket;
    private int serviceid;
    private String service_name;
    private int result;

    public String getStringTicket() {
        return stringTicket;
    }

    public int getServiceid() {
        return serviceid;
    }

    public String getService_name() {
        return service_name;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
