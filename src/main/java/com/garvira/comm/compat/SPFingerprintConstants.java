/*
 * Shares the fingerprint permission name and its request code.
 */
package com.garvira.comm.compat;

public interface SPFingerprintConstants {
    String USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";
    int FINGERPRINT_PERMISSION_REQUEST_CODE = 0;
}
