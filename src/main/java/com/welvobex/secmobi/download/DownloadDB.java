package com.welvobex.secmobi.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pribevel.common.base.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录表 (DownItem).
 */
public class DownloadDB extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static final String DB_NAME = "download.db";
    private static final String TABLE_NAME = "download";

    public DownloadDB(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url_media TEXT, "
                + "path_local TEXT, filesize INTEGER, progress INTEGER, downstat INTEGER, playtime INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * At app start no download runs yet: items left "downloading" by an earlier process go back
     * to "waiting", so recovery() queues them again.
     */
    public synchronized void initialize() {
        ContentValues values = new ContentValues();
        values.put("downstat", 0);
        int n = getWritableDatabase().update(TABLE_NAME, values, "downstat=?", new String[]{"1"});
        log.d("DownloadDB.initialize: reset " + n + " interrupted downloads");
    }

    public synchronized List<DownItem> queryDownloadList() {
        return query(null, null);
    }

    public synchronized List<DownItem> queryByState(int downstat) {
        return query("downstat=?", new String[]{String.valueOf(downstat)});
    }

    public synchronized DownItem findById(int id) {
        List<DownItem> list = query("id=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores a new item and gives it its row id.
     */
    public synchronized int insert(DownItem item) {
        item.id = (int) getWritableDatabase().insert(TABLE_NAME, null, toValues(item));
        return item.id;
    }

    public synchronized int update(DownItem item) {
        return getWritableDatabase().update(TABLE_NAME, toValues(item), "id=?", new String[]{String.valueOf(item.id)});
    }

    public synchronized int delete(int id) {
        return getWritableDatabase().delete(TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    private ContentValues toValues(DownItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        values.put("url_media", item.url_media);
        values.put("path_local", item.path_local);
        values.put("filesize", item.filesize);
        values.put("progress", item.progress);
        values.put("downstat", item.downstat);
        values.put("playtime", item.playtime);
        return values;
    }

    private List<DownItem> query(String selection, String[] args) {
        List<DownItem> list = new ArrayList<DownItem>();
        Cursor c = getReadableDatabase().query(TABLE_NAME, null, selection, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                DownItem item = new DownItem();
                item.id = c.getInt(c.getColumnIndex("id"));
                item.name = c.getString(c.getColumnIndex("name"));
                item.url_media = c.getString(c.getColumnIndex("url_media"));
                item.path_local = c.getString(c.getColumnIndex("path_local"));
                item.filesize = c.getLong(c.getColumnIndex("filesize"));
                item.progress = c.getInt(c.getColumnIndex("progress"));
                item.downstat = c.getInt(c.getColumnIndex("downstat"));
                item.playtime = c.getLong(c.getColumnIndex("playtime"));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
