package com.pribevel.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * 用于文件名的当前时间, 例如 "20250116111005"
     */
    public static String getCurrentTimeFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * 带毫秒的当前时间, 例如 "2025-01-16 11:10:05.123"
     */
    public static String getCurrentTimeSSS() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }
}
