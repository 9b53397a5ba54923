package com.pribevel.common.utils;

import com.mobile.emm.ssl.sdk.util.InetAddressUtils;

public class NetUtil {

    /**
     * 只认IPv6字面地址(至少两个冒号, 仅含十六进制数字、冒号和点), 例如 "fe80::1";
     * 主机名和 "1.2.3.4:443" 为false, 因此不会触发域名解析
     */
    public static boolean isValidIPv6(String ip) {
        if (ip == null || !ip.matches("[0-9a-fA-F:.]+")) {
            return false;
        }
        if (ip.indexOf(':') == ip.lastIndexOf(':')) {
            return false;
        }
        return InetAddressUtils.isIPv6(ip);
    }

    /**
     * IPv6地址放入url时需要加方括号, 例如 "fe80::1" 变为 "[fe80::1]"
     */
    public static String toIPv6format(String ip) {
        return "[" + ip + "]";
    }
}
