package com.welvobex.sslvpn.development.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welvobex.sslvpn.development.model.CertInfo;

/**
 * 保存用户导入的客户端证书文件名和密码。
 */
public class CertsDB {
    private final Context context;

    public CertsDB(Context context) {
        this.context = context.getApplicationContext();
    }

    private static ContentValues toValues(CertInfo cert) {
        ContentValues values = new ContentValues();
        values.put("filename", cert.getFilename());
        values.put("password", cert.getPassword());
        return values;
    }

    public long insert(CertInfo cert) {
        return DBHelper.getDB(context).insert(DBHelper.TABLE_CERTS, null, toValues(cert));
    }

    public int update(CertInfo cert) {
        return DBHelper.getDB(context).update(DBHelper.TABLE_CERTS, toValues(cert),
                "id=?", new String[]{String.valueOf(cert.getId())});
    }

    public int delete(int id) {
        return DBHelper.getDB(context).delete(DBHelper.TABLE_CERTS,
                "id=?", new String[]{String.valueOf(id)});
    }

    public int deleteByName(String filename) {
        return DBHelper.getDB(context).delete(DBHelper.TABLE_CERTS,
                "filename=?", new String[]{filename});
    }

    /**
     * 没有该文件的记录时返回 null。
     */
    public CertInfo findByFilename(String filename) {
        Cursor cursor = DBHelper.getDB(context).query(DBHelper.TABLE_CERTS, null,
                "filename=?", new String[]{filename}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            CertInfo cert = new CertInfo();
            cert.setId(cursor.getInt(cursor.getColumnIndex("id")));
            cert.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
            cert.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            return cert;
        } finally {
            cursor.close();
        }
    }
}
