package com.welvobex.sslvpn.development.services;

import android.content.Context;

/**
 * 远程桌面服务使用的账号。
 */
public class RDPUserDB {
    private final Context context;

    public RDPUserDB(Context context) {
        this.context = context.getApplicationContext();
    }

    public int deleteAll() {
        return DBHelper.getDB(context).delete(DBHelper.TABLE_RDP_USER, null, null);
    }
}
