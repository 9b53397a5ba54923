package com.garvira.sportal.sdk.vpn;

import com.garvira.PLog;
import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.comm.utils.SPIntentUtil;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One connectivity probe of the network check. "ssl://host:port" is probed by a TCP connect,
 * "http(s)://..." by a GET that gets any HTTP answer. The result ("成功"/"失败") is reported on the
 * main thread as (address, status); the task that finishes last also reports ("", "") to say all
 * probes are done.
 */
public class SPToolConnectTask implements Runnable {
    public static final String STATUS_OK = "成功";
    public static final String STATUS_FAIL = "失败";

    private static final int TIMEOUT_MS = 5000;

    private final AtomicInteger mRemaining;
    private final String mAddress;
    private final SPMessageCallbackEx mCallback;

    public SPToolConnectTask(AtomicInteger remaining, String address, SPMessageCallbackEx callback) {
        mRemaining = remaining;
        mAddress = address;
        mCallback = callback;
    }

    @Override
    public void run() {
        boolean ok = probe(mAddress);
        PLog.i("SPToolConnectTask: %s -> %b", mAddress, ok);
        report(mAddress, ok ? STATUS_OK : STATUS_FAIL);
        if (mRemaining.decrementAndGet() == 0) {
            report("", "");
        }
    }

    private void report(final String address, final String status) {
        if (mCallback == null) return;
        SPIntentUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mCallback.onMessageCallback(address, status);
            }
        }, 0);
    }

    private static boolean probe(String address) {
        try {
            if (address.startsWith("ssl://")) {
                URI uri = new URI(address);
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 443), TIMEOUT_MS);
                } finally {
                    socket.close();
                }
                return true;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setInstanceFollowRedirects(false);
                return conn.getResponseCode() > 0;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            PLog.w("SPToolConnectTask.probe %s failed: %s", address, e.toString());
            return false;
        }
    }
}
