package com.welvobex.sslvpn.development.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pribevel.common.base.log;

/**
 * 应用共用的 SQLite 数据库：登录信息、证书、系统设置与远程桌面账号四张表。
 * LoginInfoDB、CertsDB、SettingDB、RDPUserDB 都通过 getDB 使用同一个连接。
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sslvpn.db";
    private static final int VERSION = 1;

    static final String TABLE_LOGIN_INFO = "login_info";
    static final String TABLE_CERTS = "certs";
    static final String TABLE_SETTING = "setting";
    static final String TABLE_RDP_USER = "rdp_user";

    private static DBHelper sHelper;

    public DBHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, VERSION);
    }

    static synchronized SQLiteDatabase getDB(Context context) {
        if (sHelper == null) {
            sHelper = new DBHelper(context);
        }
        return sHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.d("DBHelper create tables of " + DB_NAME);
        db.execSQL("create table " + TABLE_LOGIN_INFO + " ("
                + "id integer primary key autoincrement, "
                + "type integer, host text, port integer, "
                + "is_save_gatway integer, is_auto_connect integer, certs_type integer, "
                + "username text, userpwd text, is_auto_login integer, is_save_pwd integer, "
                + "cert_filename text, is_cert_use_pwd integer, servername text, "
                + "add_time text, vpnaddrMask integer)");
        db.execSQL("create table " + TABLE_CERTS + " ("
                + "id integer primary key autoincrement, filename text unique, password text)");
        db.execSQL("create table " + TABLE_SETTING + " ("
                + "paramcode text primary key, paramvalue text)");
        db.execSQL("create table " + TABLE_RDP_USER + " ("
                + "id integer primary key autoincrement, service_id integer, "
                + "username text, password text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static synchronized void closeDB() {
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
    }

    /**
     * 退出应用时关闭共享数据库。
     */
    public void exitCloseDB() {
        closeDB();
        close();
    }
}
