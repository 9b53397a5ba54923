/*
 * Holds the process-wide debug flag and passes each change on to the UI dispatcher, the digest
 * manager and the logger.
 */
package com.mobile.emm.ssl.sdk.core;

import com.mobile.emm.ssl.sdk.cert.CertDigestManager;
import com.mobile.emm.ssl.sdk.log.HulkLogger;
import com.mobile.emm.ssl.sdk.ui.SslUiDispatcher;

public class SslDebugHelper {

    private static boolean sDebugMode = false;

    /**
     * change debug mode
     *
     * @param debugMode Debug Log mode
     */
    public static void setDebugMode(boolean debugMode) {
        // SslCoreTrustManager copies this flag only when constructed.
        sDebugMode = debugMode;
        SslUiDispatcher.setDebugMode(debugMode);
        CertDigestManager.setDebugMode(debugMode);
        HulkLogger.setDebugMode(debugMode);
    }

    /**
     * get current debug mode
     *
     * @return if true, print Debug Info
     */
    public static boolean isDebugMode() {
        return sDebugMode;
    }
}
