package com.welvobex.sslvpn.development.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.development.model.LoginInfo;

import java.util.ArrayList;

/**
 * 保存的登录信息。两类记录在同一张表中：
 * vpnaddrMask=1 为网关地址记录(是否保存网关、自动连接、记住密码)，
 * vpnaddrMask=0 为某网关某认证方式下的账号记录(用户名、密码、证书)。
 * add_time 越大越新，历史列表按它倒序。
 */
public class LoginInfoDB {
    private static final String TABLE = DBHelper.TABLE_LOGIN_INFO;
    private static LoginInfoDB mInstance;

    private final Context context;

    public static synchronized LoginInfoDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LoginInfoDB(context);
        }
        return mInstance;
    }

    private LoginInfoDB(Context context) {
        this.context = context.getApplicationContext();
    }

    private SQLiteDatabase db() {
        return DBHelper.getDB(context);
    }

    private static ContentValues toValues(LoginInfo info) {
        ContentValues values = new ContentValues();
        values.put("type", info.getType());
        values.put("host", info.getHost());
        values.put("port", info.getPort());
        values.put("is_save_gatway", info.get_save_gatway());
        values.put("is_auto_connect", info.get_auto_connect());
        values.put("certs_type", info.getCerts_type());
        values.put("username", info.getUsername());
        values.put("userpwd", info.getUserpwd());
        values.put("is_auto_login", info.get_auto_login());
        values.put("is_save_pwd", info.get_save_pwd());
        values.put("cert_filename", info.getCert_filename());
        values.put("is_cert_use_pwd", info.getIs_cert_use_pwd());
        values.put("servername", info.getServername());
        values.put("add_time", info.getAdd_time());
        values.put("vpnaddrMask", info.getVpnaddrMask());
        return values;
    }

    private static LoginInfo fromCursor(Cursor c) {
        LoginInfo info = new LoginInfo();
        info.setId(c.getInt(c.getColumnIndex("id")));
        info.setType(c.getInt(c.getColumnIndex("type")));
        info.setHost(c.getString(c.getColumnIndex("host")));
        info.setPort(c.getInt(c.getColumnIndex("port")));
        info.set_save_gatway(c.getInt(c.getColumnIndex("is_save_gatway")));
        info.set_auto_connect(c.getInt(c.getColumnIndex("is_auto_connect")));
        info.setCerts_type(c.getInt(c.getColumnIndex("certs_type")));
        info.setUsername(c.getString(c.getColumnIndex("username")));
        info.setUserpwd(c.getString(c.getColumnIndex("userpwd")));
        info.set_auto_login(c.getInt(c.getColumnIndex("is_auto_login")));
        info.set_save_pwd(c.getInt(c.getColumnIndex("is_save_pwd")));
        info.setCert_filename(c.getString(c.getColumnIndex("cert_filename")));
        info.setIs_cert_use_pwd(c.getInt(c.getColumnIndex("is_cert_use_pwd")));
        info.setServername(c.getString(c.getColumnIndex("servername")));
        info.setAdd_time(c.getString(c.getColumnIndex("add_time")));
        info.setVpnaddrMask(c.getInt(c.getColumnIndex("vpnaddrMask")));
        return info;
    }

    /**
     * 取最新的一条，没有时返回 null。
     */
    private LoginInfo findFirst(String selection, String[] args) {
        Cursor cursor = db().query(TABLE, null, selection, args, null, null, "add_time desc, id desc", "1");
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public LoginInfo findByHostAndPort(String host, int port, int vpnaddrMask) {
        return findFirst("host=? and port=? and vpnaddrMask=?",
                new String[]{host, String.valueOf(port), String.valueOf(vpnaddrMask)});
    }

    /**
     * 网关地址记录
     */
    public LoginInfo findByHost(String host) {
        return findFirst("host=? and vpnaddrMask=1", new String[]{host});
    }

    /**
     * 某网关、某认证服务下保存的账号记录。username 为 null 时不按用户名过滤。
     */
    public LoginInfo findByField(String host, int port, String servername, int type,
                                 String username, int certsType) {
        String selection = "host=? and port=? and servername=? and type=? and certs_type=? and vpnaddrMask=0";
        ArrayList<String> args = new ArrayList<String>();
        args.add(host);
        args.add(String.valueOf(port));
        args.add(servername);
        args.add(String.valueOf(type));
        args.add(String.valueOf(certsType));
        if (username != null) {
            selection += " and username=?";
            args.add(username);
        }
        return findFirst(selection, args.toArray(new String[0]));
    }

    /**
     * 保存的网关地址，最近使用的在前。
     */
    public ArrayList<String> findHost(int vpnaddrMask) {
        ArrayList<String> hosts = new ArrayList<String>();
        Cursor cursor = db().rawQuery("select host from " + TABLE
                        + " where vpnaddrMask=? and is_save_gatway=1 group by host order by max(add_time) desc",
                new String[]{String.valueOf(vpnaddrMask)});
        try {
            while (cursor.moveToNext()) {
                hosts.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return hosts;
    }

    public long insert(LoginInfo info) {
        return db().insert(TABLE, null, toValues(info));
    }

    public int update(LoginInfo info) {
        return db().update(TABLE, toValues(info), "id=?", new String[]{String.valueOf(info.getId())});
    }

    /**
     * 更新该网关地址记录的保存、自动连接设置和时间，没有记录时插入。
     */
    public long updateConn(LoginInfo info) {
        ContentValues values = new ContentValues();
        values.put("is_save_gatway", info.get_save_gatway());
        values.put("is_auto_connect", info.get_auto_connect());
        values.put("is_save_pwd", info.get_save_pwd());
        values.put("vpnaddrMask", info.getVpnaddrMask());
        values.put("add_time", info.getAdd_time());
        int rows = db().update(TABLE, values, "host=? and port=? and vpnaddrMask=1",
                new String[]{info.getHost(), String.valueOf(info.getPort())});
        if (rows > 0) {
            return rows;
        }
        log.d("LoginInfoDB.updateConn: no record of " + info.getHost() + ":" + info.getPort() + ", insert");
        return db().insert(TABLE, null, toValues(info));
    }

    public int deleteAll() {
        return db().delete(TABLE, null, null);
    }

    /**
     * 删除网关下发的别名地址记录(地址形如 ip@别名)，保留 host 本身。
     */
    public int deleteAll(String host) {
        return db().delete(TABLE, "vpnaddrMask=1 and host like '%@%' and host<>?", new String[]{host});
    }

    public void close() {
        DBHelper.closeDB();
    }
}
