package com.garvira.sportal.service;

import android.content.Context;

import com.garvira.PLog;
import com.garvira.sportal.entry.IPHost;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录后在后台线程里逐个解析网关下发的主机名(iphosts)，预先填好进程的 DNS 缓存，
 * 使之后首次访问这些主机时不必等待解析。解析结果与网关给出的地址不同时记日志。
 * 再次启动会先停止上一次的工作线程。
 */
public class IPHostCacheDoer {
    private static Thread sWorker;

    public static synchronized void startService(Context ctx, List<IPHost> hosts) {
        stopService(ctx);
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        final List<IPHost> snapshot = new ArrayList<>(hosts);
        sWorker = new Thread("IPHostCacheDoer") {
            @Override
            public void run() {
                for (IPHost ih : snapshot) {
                    if (isInterrupted()) {
                        return;
                    }
                    try {
                        String ip = InetAddress.getByName(ih.host).getHostAddress();
                        if (!ip.equals(ih.ip)) {
                            PLog.d("IPHostCacheDoer: %s resolves to %s, gateway maps it to %s", ih.host, ip, ih.ip);
                        }
                    } catch (Exception e) {
                        PLog.d("IPHostCacheDoer: %s not resolved: %s", ih.host, e.toString());
                    }
                }
            }
        };
        sWorker.setDaemon(true);
        sWorker.start();
    }

    public static synchronized void stopService(Context ctx) {
        if (sWorker != null) {
            sWorker.interrupt();
            sWorker = null;
        }
    }
}
