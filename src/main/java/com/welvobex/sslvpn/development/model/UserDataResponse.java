package com.welvobex.sslvpn.development.model;

import android.util.SparseArray;

import com.garvira.comm.utils.PwdUtils;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPServiceGroupInfo;
import com.garvira.sportal.entry.SPServiceSSOInfo;
import com.garvira.sportal.entry.SPServiceSSOSubInfo;
import com.garvira.sportal.entry.SPUserPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * 网关返回的用户数据(JsonUserDataAction 解析 sac_get_userdata 的结果)。
 */
public class UserDataResponse {
    private int result;
    private int hbd_flag; // need_bind：1 需要绑定终端
    private String machine_id;
    private int auth_svr_id;
    private int rdpOptimize;
    private int dev_time;
    private String user_domain;
    private int user_timeout;
    private int user_id;
    private String user_name;
    private String user_password;
    private String wol;
    private int rdpgroupListLenght;
    private List<RdpGList> rdpG_list;
    private int svc_count;
    private List<ServiceExt> service_ext_list;
    private int expired_in;

    public int noBlockHeaderEnabled = 0;
    public String smxAlgCipher = "";
    public SPUserPolicy policy = new SPUserPolicy();
    public List<SPServiceSSOInfo> ssoList;
    public List<SPServiceSSOSubInfo> ssoSubList;
    public List<IPHost> iphosts = new ArrayList<>();
    public List<SPLoadItem> loads = new ArrayList<>();
    public List<SPServiceGroupInfo> svcGroupList = new ArrayList<>();
    public SparseArray<String> websiteList = new SparseArray<>();
    public String extra_token = "";

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getHbd_flag() {
        return hbd_flag;
    }

    public void setHbd_flag(int hbd_flag) {
        this.hbd_flag = hbd_flag;
    }

    public void setMachine_id(String machine_id) {
        this.machine_id = machine_id;
    }

    public void setAuth_svr_id(int auth_svr_id) {
        this.auth_svr_id = auth_svr_id;
    }

    public int getRdpOptimize() {
        return rdpOptimize;
    }

    public void setRdpOptimize(int rdpOptimize) {
        this.rdpOptimize = rdpOptimize;
    }

    public void setDev_time(int dev_time) {
        this.dev_time = dev_time;
    }

    public void setUser_domain(String user_domain) {
        this.user_domain = user_domain;
    }

    public void setUser_timeout(int user_timeout) {
        this.user_timeout = user_timeout;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_password(String user_password) {
        this.user_password = user_password;
    }

    public void setWol(String wol) {
        this.wol = wol;
    }

    public void setRdpgroupListLenght(int rdpgroupListLenght) {
        this.rdpgroupListLenght = rdpgroupListLenght;
    }

    public void setRdpG_list(List<RdpGList> rdpG_list) {
        this.rdpG_list = rdpG_list;
    }

    public void setSvc_count(int svc_count) {
        this.svc_count = svc_count;
    }

    public List<ServiceExt> getService_ext_list() {
        return service_ext_list;
    }

    public void setService_ext_list(List<ServiceExt> service_ext_list) {
        this.service_ext_list = service_ext_list;
    }

    public int getExpired_in() {
        return expired_in;
    }

    public void setExpired_in(int expired_in) {
        this.expired_in = expired_in;
    }

    /**
     * 用于日志和错误提示，密码以星号输出。
     */
    @Override
    public String toString() {
        return "UserDataResponse{" +
                "result=" + result +
                ", hbd_flag=" + hbd_flag +
                ", machine_id='" + machine_id + '\'' +
                ", auth_svr_id=" + auth_svr_id +
                ", rdpOptimize=" + rdpOptimize +
                ", dev_time=" + dev_time +
                ", user_domain='" + user_domain + '\'' +
                ", user_timeout=" + user_timeout +
                ", user_id=" + user_id +
                ", user_name='" + user_name + '\'' +
                ", user_password='" + PwdUtils.toStarsStr(user_password) + '\'' +
                ", wol='" + wol + '\'' +
                ", rdpgroupListLenght=" + rdpgroupListLenght +
                ", svc_count=" + svc_count +
                ", service_ext_list_size=" + (service_ext_list == null ? 0 : service_ext_list.size()) +
                ", expired_in=" + expired_in +
                ", noBlockHeaderEnabled=" + noBlockHeaderEnabled +
                ", smxAlgCipher='" + smxAlgCipher + '\'' +
                ", iphosts_size=" + iphosts.size() +
                ", loads_size=" + loads.size() +
                ", svcGroupList_size=" + svcGroupList.size() +
                '}';
    }
}
