package com.garvira.sportal.entry;

/**
 * 服务分组(servicegrouplist 的一项)；count 为组内服务数。
 */
public class SPServiceGroupInfo {
    public int id = 0;
    public String name = "";
    public int vid = 0;
    public int count = 0;
}
