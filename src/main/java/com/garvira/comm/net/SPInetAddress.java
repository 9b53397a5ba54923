package com.garvira.comm.net;

/**
 * 绕行地址: IP 加 TCP 端口段 [port1, port2]。
 */
public class SPInetAddress {
    public String ip;
    public int port1;
    public int port2;

    /**
     * 端口段与本段重叠或相邻时并入本段并返回 true, 否则不变并返回 false。
     */
    public boolean mergePort(int port1, int port2) {
        int p1 = Math.min(port1, port2);
        int p2 = Math.max(port1, port2);
        if (p1 > this.port2 + 1 || p2 < this.port1 - 1) {
            return false;
        }
        this.port1 = Math.min(this.port1, p1);
        this.port2 = Math.max(this.port2, p2);
        return true;
    }
}
