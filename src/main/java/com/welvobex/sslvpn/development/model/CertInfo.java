package com.welvobex.sslvpn.development.model;

/**
 * 保存在 CertsDB 中的客户端证书：文件名(路径)与证书密码。
 */
public class CertInfo {
    private int id;
    private String filename;
    private String password;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
