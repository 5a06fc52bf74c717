package com.altarel.pbs.mytranslation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The history table: id set by the database, the source text, the translation and star
 * (ItemHistory.STAR or ItemHistory.UNSTAR).
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        // Database name and schema version 1; a higher version number would run onUpgrade below.
        super(context, "historyDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so changing this leaves existing
        // installs as they are.
        db.execSQL("create table history (id integer primary key autoincrement, text_from text, text_to text, star integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
