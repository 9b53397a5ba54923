package com.garvira.comm.entry;

/**
 * 从TF卡/SKF设备读出的证书信息, notBefore/notAfter 为毫秒。
 */
public class SPX509Info {
    public String key_serial;
    public String pem;
    public int version;
    public long notBefore;
    public long notAfter;
    public String subject;
    public String issuer;
    public String sn;
    public String signature;
    public String subject_cn;
}
