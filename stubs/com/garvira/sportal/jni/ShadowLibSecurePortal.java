// Stand-in for the native library "secure_portal" (libsecure_portal.so cannot be had here).
// A Robolectric shadow of LibSecurePortal: log lines go to a file, nativeGetPort starts the local
// proxy on 127.0.0.1 (SecurePortalProxy), nativeExeCmd answers the control commands from the
// state kept in SecurePortalCommands. List it in robolectric.properties as shadows=...
package com.garvira.sportal.jni;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(LibSecurePortal.class)
public class ShadowLibSecurePortal {

    @Implementation
    protected static void loadLib() {
        // the library is this shadow
    }

    @Implementation
    public static int nativeLogWrite(byte[] log, int n) {
        return SecurePortalCommands.get().writeLog(log, n);
    }

    @Implementation
    public static int nativeGetPort(int type, String host, int port) {
        try {
            if (type == SPLibBridge.MODE_PROXY_PROXY) {
                return SecurePortalProxy.get().port();
            }
            if (type == SPLibBridge.MODE_PROXY_MAPPING) {
                return SecurePortalProxy.get().mapping(host, port);
            }
        } catch (Exception e) {
            SecurePortalCommands.get().log("nativeGetPort failed: " + e);
        }
        return 0;
    }

    @Implementation
    public static int nativeExeCmd(String cmd, String cfg, byte[] ret, int n) {
        JSONObject ans = new JSONObject();
        int code = SecurePortalCommands.get().exec(cmd, cfg, ans);
        if (ret != null) {
            // UTF-8 JSON, the rest of the caller's buffer NUL-padded (callers read the whole buffer)
            byte[] b = ans.toString().getBytes(StandardCharsets.UTF_8);
            int size = Math.min(n, ret.length);
            int len = Math.min(b.length, size);
            System.arraycopy(b, 0, ret, 0, len);
            Arrays.fill(ret, len, size, (byte) 0);
        }
        return code;
    }

    @Resetter
    public static void reset() {
        // session state ends with each test; the proxy and the log file stay for the process
        SecurePortalCommands.get().resetSession();
    }
}
