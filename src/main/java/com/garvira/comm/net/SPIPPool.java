package com.garvira.comm.net;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * IPv4 地址段集合, 由 ip/掩码、起止段和单个 IP 组成; combine() 后有序且互不重叠。
 */
public class SPIPPool {
    private List<SPIPRange> mRanges = new ArrayList<SPIPRange>();

    /**
     * mask 可为点分掩码(255.255.255.0)或前缀长度(24)。
     */
    public void pushIPMask(String ip, String mask) {
        ip = ip.trim();
        mask = mask.trim();
        if (!SPIPUtil.isIPv4(ip)) {
            PLog.w("SPIPPool.pushIPMask: invalid ip %s/%s", ip, mask);
            return;
        }
        int len;
        if (mask.indexOf('.') >= 0) {
            if (!SPIPUtil.isIPv4(mask)) {
                PLog.w("SPIPPool.pushIPMask: invalid mask %s/%s", ip, mask);
                return;
            }
            len = SPIPUtil.maskToLen(mask);
        } else {
            try {
                len = Integer.parseInt(mask);
            } catch (NumberFormatException e) {
                len = -1;
            }
            if (len < 0 || len > 32) {
                PLog.w("SPIPPool.pushIPMask: invalid mask %s/%s", ip, mask);
                return;
            }
        }
        long addr = SPIPUtil.ipToLong(ip);
        long maskBits = SPIPUtil.ipToLong(SPIPUtil.lenToMask(len));
        mRanges.add(new SPIPRange(SPIPUtil.getStartAddress(addr, maskBits), SPIPUtil.getEndAddress(addr, maskBits)));
    }

    public void pushIPRange(String ipStart, String ipEnd) {
        ipStart = ipStart.trim();
        ipEnd = ipEnd.trim();
        if (!SPIPUtil.isIPv4(ipStart) || !SPIPUtil.isIPv4(ipEnd)) {
            PLog.w("SPIPPool.pushIPRange: invalid range %s-%s", ipStart, ipEnd);
            return;
        }
        long start = SPIPUtil.ipToLong(ipStart);
        long end = SPIPUtil.ipToLong(ipEnd);
        mRanges.add(new SPIPRange(Math.min(start, end), Math.max(start, end)));
    }

    public void pushIP(long ip) {
        mRanges.add(new SPIPRange(ip, ip));
    }

    /**
     * 按起始地址排序, 合并重叠或相邻的段, 返回自身。
     */
    public SPIPPool combine() {
        Collections.sort(mRanges, new Comparator<SPIPRange>() {
            @Override
            public int compare(SPIPRange a, SPIPRange b) {
                return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
            }
        });
        List<SPIPRange> merged = new ArrayList<SPIPRange>();
        SPIPRange cur = null;
        for (SPIPRange r : mRanges) {
            if (cur != null && r.start <= cur.end + 1) {
                cur.end = Math.max(cur.end, r.end);
            } else {
                cur = new SPIPRange(r.start, r.end);
                merged.add(cur);
            }
        }
        mRanges = merged;
        return this;
    }

    public List<SPIPRange> getIPRanges() {
        return mRanges;
    }
}
