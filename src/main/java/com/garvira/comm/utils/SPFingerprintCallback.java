package com.garvira.comm.utils;

public interface SPFingerprintCallback {
    void onFPAuthBlocked(int code, CharSequence msg);

    void onFPAuthFailed(String msg);

    void onFPAuthSucceeded();
}
