package com.mobile.emm.ssl.sdk.util;

public class HttpUrlUtils {

    public static boolean isHttpsUrl(String url) {
        return url != null && url.trim().toLowerCase().startsWith("https://");
    }
}
