package com.welvobex.sslvpn.development.thread;

/**
 * 网关域名解析线程(VpnAddrActivity 只保留其引用)。
 */
public class DomainNameToIPThread extends Thread {
}
