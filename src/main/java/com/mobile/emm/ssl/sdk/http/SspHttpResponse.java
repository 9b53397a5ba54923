/*
 * Holds one response's status code, status message and body, with defaults (code -1, empty
 * message, null body) marking unfilled values.
 */
package com.mobile.emm.ssl.sdk.http;

public class SspHttpResponse {
    public int code = -1;
    public String message = "";
    public byte[] data = null;
    public String dataStr = "";

    public SspHttpResponse() {}

    public SspHttpResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns -1 for a missing body, unlike an empty body's 0.
     */
    public int getDataLength() {
        return data != null ? data.length : -1;
    }

    @Override
    public String toString() {
        return "SspHttpResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", dataLength=" + getDataLength() +
                ", dataStr='" + dataStr + '\'' +
                '}';
    }
}
