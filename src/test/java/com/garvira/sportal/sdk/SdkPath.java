package com.garvira.sportal.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Properties;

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

    /** Lets answers already on their way reach the main looper. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
