package com.welvobex.sslvpn.development.model;

/**
 * 系统设置项(参数码 → 参数值)，保存在 SettingDB。
 */
public class Setting {
    private String paramcode;
    private String paramvalue;

    public void setParamcode(String paramcode) {
        this.paramcode = paramcode;
    }

    public String getParamvalue() {
        return paramvalue;
    }

    public void setParamvalue(String paramvalue) {
        this.paramvalue = paramvalue;
    }
}
