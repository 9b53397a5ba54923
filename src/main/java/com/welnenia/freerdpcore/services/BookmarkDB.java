package com.welnenia.freerdpcore.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of manually created RDP bookmarks (bookmarks.db), read through
 * ManualBookmarkGateway.
 */
public class BookmarkDB extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "bookmarks.db";

    public static final String DB_TABLE_BOOKMARK = "tbl_manual_bookmarks";

    public BookmarkDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_BOOKMARK + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "label TEXT NOT NULL, "
                + "hostname TEXT NOT NULL, "
                + "port INTEGER DEFAULT 3389, "
                + "username TEXT, "
                + "domain TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
