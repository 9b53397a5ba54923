package com.garvira.comm.utils;

import android.text.TextUtils;

import java.net.URL;

public class SPUriUtil {

    /**
     * 接受完整 URL 或不带协议的 "host[:port][/path]"(按 https 补全); 为空或无法解析时返回 null。
     */
    public static URL parseURL(String hostOrUrl) {
        if (TextUtils.isEmpty(hostOrUrl)) {
            return null;
        }
        String s = hostOrUrl.trim();
        if (s.indexOf("://") < 0) {
            s = "https://" + s;
        }
        try {
            return new URL(s);
        } catch (Exception e) {
            return null;
        }
    }
}
