package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

/**
 * IPv4 地址段 [start, end], 均含端点, 无符号32位值。
 */
public class SPIPRange {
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
