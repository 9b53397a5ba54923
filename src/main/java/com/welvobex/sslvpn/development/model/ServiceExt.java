package com.welvobex.sslvpn.development.model;

import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.gateway.GatewayMsgParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户数据中 servicelist 的一个服务(资源)。基本信息(id、类型、服务器、端口、首页)在 ServiceRDP 中。
 */
public class ServiceExt extends ServiceRDP {
    private static final long serialVersionUID = 1L;

    private int access_type; // 访问方式：0 代理, 1 NC, 4 远程桌面
    private String remark;
    private String service_name;
    private String path;
    private int service_from;
    private int thru_value; // 流量
    private int thru_yn;
    private boolean hide; // 客户端是否隐藏
    private String account; // 远程桌面账号
    private String password;
    private int color;
    private int icon; // 图标编号，0 表示按服务id命名
    private int sdcard_use;
    private int account_type;
    private int window_size;
    private String work_dir;
    private String work_program;
    private int enable_pd;
    private String clound_1; // 自定义组
    private String clound_2;
    private String clound_3;
    private int group_id; // 远程桌面分组
    private String group_name;

    // 绑定的应用(aapp_list 的第一项)及用户自己的账号密码
    public String bind_app_pkgname;
    public String bind_app_sign;
    public String bind_username;
    public String bind_password;
    public List<int[]> portList;     // 解析后的端口 {起始, 结束}
    public String ports_str;
    public int access_agent;
    public int groupid;              // 所属服务组，0 表示不属于任何组
    public List<Integer> in_groups = new ArrayList<Integer>();
    public boolean its_sso_enable;   // 是否启用单点登录
    public int vid;

    public int getAccess_type() {
        return access_type;
    }

    public void setAccess_type(int access_type) {
        this.access_type = access_type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setService_from(int service_from) {
        this.service_from = service_from;
    }

    public void setThru_value(int thru_value) {
        this.thru_value = thru_value;
    }

    public void setThru_yn(int thru_yn) {
        this.thru_yn = thru_yn;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setSdcard_use(int sdcard_use) {
        this.sdcard_use = sdcard_use;
    }

    public void setAccount_type(int account_type) {
        this.account_type = account_type;
    }

    public void setWindow_size(int window_size) {
        this.window_size = window_size;
    }

    public void setWork_dir(String work_dir) {
        this.work_dir = work_dir;
    }

    public void setWork_program(String work_program) {
        this.work_program = work_program;
    }

    public void setEnable_pd(int enable_pd) {
        this.enable_pd = enable_pd;
    }

    public void setClound_1(String clound_1) {
        this.clound_1 = clound_1;
    }

    public void setClound_2(String clound_2) {
        this.clound_2 = clound_2;
    }

    public void setClound_3(String clound_3) {
        this.clound_3 = clound_3;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    /**
     * 转成 SPCore 会话使用的服务信息。地址取 ip_list 的第一项，端口取 portList 第一项的起始端口。
     * rdpOptimize 只对远程桌面服务(access_type 4)置 flag。
     */
    public SPServiceInfo toSPServiceInfo(boolean rdpOptimize) {
        SPServiceInfo info = new SPServiceInfo();
        info.id = getId();
        info.groupid = groupid;
        info.groupids.addAll(in_groups);
        info.name = service_name;
        info.type = getType();
        info.access = access_type;
        info.access_agent = access_agent;
        info.flag = (rdpOptimize && access_type == SPServiceInfo.ACCESS_RDP) ? 1 : 0;
        info.hidden = hide;
        info.hostname = getServer_name();
        info.ipaddr = GatewayMsgParser.parseServiceIP(access_type, getServer_name(), getIp_list()).ip;
        info.port = (portList == null || portList.isEmpty()) ? 0 : portList.get(0)[0];
        info.path = path;
        info.orig_servername = getServer_name();
        info.orig_serverip = getIp_list();
        info.orig_typeport = getPort_list();
        return info;
    }
}
