package com.welvobex.sslvpn.development.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.garvira.comm.utils.SPNetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    private Util() {
    }

    /**
     * 结果码的十六进制显示，例如 0x2000405 显示为 "0x02000405"。
     */
    public static String toResultHexString(int result) {
        return String.format(Locale.ENGLISH, "0x%08X", result);
    }

    /**
     * 日志用的当前时间
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
    }

    /**
     * 日志脱敏：
     * mode 0 保留前后各4个字符(票据、标识)；
     * mode 1 全部隐藏，只显示长度(参数、口令)；
     * mode 2 URL 只保留 '?' 之前的部分。
     */
    public static String dataDesensitization(String data, int mode) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        switch (mode) {
            case 0: {
                int len = data.length();
                if (len <= 8) {
                    return stars(len);
                }
                return data.substring(0, 4) + stars(len - 8) + data.substring(len - 4);
            }
            case 2: {
                int pos = data.indexOf('?');
                return pos < 0 ? data : data.substring(0, pos + 1) + "***";
            }
            default:
                return "***[" + data.length() + "]";
        }
    }

    private static String stars(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 按文件扩展名取 MIME 类型，未知时为通配类型。
     */
    public static String getMimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = TextUtils.isEmpty(ext) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ENGLISH));
        return type != null ? type : "*/*";
    }

    public static boolean isConnected(Context context) {
        return SPNetUtil.isNetConnected(context);
    }

    /**
     * URL 解码(UTF-8)，失败时原样返回。
     */
    public static String getUTF8String(String str) {
        if (str == null) {
            return null;
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return str;
        }
    }
}
