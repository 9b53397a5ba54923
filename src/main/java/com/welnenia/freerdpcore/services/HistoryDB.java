package com.welnenia.freerdpcore.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of quick-connect history (history.db), read through QuickConnectHistoryGateway.
 */
public class HistoryDB extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "history.db";

    public static final String QUICK_CONNECT_TABLE_NAME = "quick_connect_history";

    public HistoryDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + QUICK_CONNECT_TABLE_NAME + " ("
                + "item TEXT PRIMARY KEY, "
                + "timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
