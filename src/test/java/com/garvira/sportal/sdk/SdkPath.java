package com.garvira.sportal.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Test helper for the SDK's calls: login properties as a host app gives them, waiting, worker threads. */
final class SdkPath {
    static final String HOST = "127.0.0.1";

    private SdkPath() {
    }

    static Properties loginParams(int port, String user, String password) {
        Properties p = new Properties();
        p.setProperty(SPVPNClient.PARAM_VPN_HOST, HOST);
        p.setProperty(SPVPNClient.PARAM_VPN_PORT, String.valueOf(port));
        p.setProperty(SPVPNClient.PARAM_AUTH_SERVER, "本地认证");
        p.setProperty(SPVPNClient.PARAM_AUTH_USERNAME, user);
        p.setProperty(SPVPNClient.PARAM_AUTH_PASSWORD, password);
        return p;
    }

    /** The second login call of a two-step login: no gateway address, only the code. */
    static Properties codeParams(String code) {
        Properties p = new Properties();
        p.setProperty(SPVPNClient.PARAM_VERIFY_CODE, code);
        return p;
    }

    /** Runs the main looper and lets the SDK's worker threads work until the condition holds. */
    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets answers already on their way reach the main looper. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs a blocking gateway call off the main thread (the SDK refuses network on it). */
    static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            return ex.submit(call).get(30, TimeUnit.SECONDS);
        } finally {
            ex.shutdown();
        }
    }

    /** A port where no gateway answers: every connection is dropped at once. */
    static ServerSocket deadGateway() throws Exception {
        ServerSocket s = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    s.accept().close();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return s;
    }
}
