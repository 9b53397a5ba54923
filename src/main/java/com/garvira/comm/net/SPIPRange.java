package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.io.Serializable;

/**
 * IPv4 地址段 [start, end], 均含端点, 无符号32位值。随 SPUserPolicy/SPNCDataInfo 序列化(NC 服务的 Intent 参数)。
 */
public class SPIPRange implements Serializable {
    private static final long serialVersionUID = 1L;

    public long start;
    public long end;

    public SPIPRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return SPIPUtil.longToIP(start) + "-" + SPIPUtil.longToIP(end);
    }
}
