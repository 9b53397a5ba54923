package com.welvobex.sslvpn.development.model;

/**
 * 网关上 sslvpn-version.xml 描述的客户端版本信息(XMLParserUtil 解析)。
 */
public class VersionInfo {
    private int versionCode;
    private int isUpdate; // 0 不需要更新, 1 强制更新, 2 可选更新
    private String updateMessage; // 升级说明(Base64)
    private String apkName; // 安装包文件名
    public String package_name_gateway; // 网关上安装包的包名

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(int isUpdate) {
        this.isUpdate = isUpdate;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }
}
