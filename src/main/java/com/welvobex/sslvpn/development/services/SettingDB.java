package com.welvobex.sslvpn.development.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvobex.sslvpn.development.model.Setting;
import com.welvobex.sslvpn.development.tool.Constants;

/**
 * 系统设置项：参数码 → 参数值。
 */
public class SettingDB {
    private final Context context;

    public SettingDB(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 写入缺少的默认设置(版本号、帮助、背景)，已有的值不变。
     */
    public void initHelp() {
        SQLiteDatabase db = DBHelper.getDB(context);
        insertDefault(db, Constants.SETTING_VERSION_CODE, Constants.SETTING_VERSION_DEFAULT);
        insertDefault(db, Constants.SETTING_HELP_CODE, Constants.SETTING_HELP_DEFAULT_VALUE);
        insertDefault(db, Constants.SETTING_BG_CODE, Constants.SETTING_BG_DEFAULT_VALUE);
    }

    private static void insertDefault(SQLiteDatabase db, String code, String value) {
        ContentValues values = new ContentValues();
        values.put("paramcode", code);
        values.put("paramvalue", value);
        db.insertWithOnConflict(DBHelper.TABLE_SETTING, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * 没有该参数时返回 null。
     */
    public Setting findByParamcode(String paramcode) {
        Cursor cursor = DBHelper.getDB(context).query(DBHelper.TABLE_SETTING, null,
                "paramcode=?", new String[]{paramcode}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Setting setting = new Setting();
            setting.setParamcode(cursor.getString(cursor.getColumnIndex("paramcode")));
            setting.setParamvalue(cursor.getString(cursor.getColumnIndex("paramvalue")));
            return setting;
        } finally {
            cursor.close();
        }
    }
}
