package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * 负载均衡线路(ha_line 的一项)。
 */
public class SPLoadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String host = "";
    public int port = 0;
    public int load = 0;

    @Override
    public String toString() {
        return "SPLoadItem[" + host + ":" + port + ", load=" + load + "]";
    }
}
