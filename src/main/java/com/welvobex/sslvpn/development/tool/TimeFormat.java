package com.welvobex.sslvpn.development.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 当前时间的文本，用作 LoginInfo.add_time；按字符串倒序即最近的在前。
 */
public class TimeFormat {
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_TIME_MS = "yyyy-MM-dd HH:mm:ss.SSS";

    private TimeFormat() {
    }

    public static String GetDateTime() {
        return format(DATE_TIME);
    }

    /**
     * mode 1：只有日期；mode 2：精确到毫秒，同一秒内保存的记录中排在前面；其他同 GetDateTime()。
     */
    public static String GetDateTime(int mode) {
        if (mode == 1) {
            return format(DATE);
        } else if (mode == 2) {
            return format(DATE_TIME_MS);
        }
        return format(DATE_TIME);
    }

    private static String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }
}
