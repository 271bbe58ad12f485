/*
 * Opens the app's SQLite database with a caller-given name and version, and on first creation
 * builds three tables: one for stored messages, one for their images and one for message groups.
 */
package com.cyrabex.gametools.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {

    public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite accepts declared types such as BOOL and LONG through type affinity, so it does
        // not enforce them.
        db.execSQL("CREATE TABLE MINI_MSG(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, time TEXT, unread BOOL, packagename TEXT, icon TEXT, appicon TEXT, date LONG, groupid INTEGER, incomming INTEGER, imgpath TEXT)");
        db.execSQL("CREATE TABLE MINI_MSG_IMAGE(_id INTEGER PRIMARY KEY AUTOINCREMENT, img_id TEXT, icon TEXT, appicon TEXT)");
        db.execSQL("CREATE TABLE MINI_MSG_GROUP(_id INTEGER PRIMARY KEY AUTOINCREMENT, groupname TEXT, groupcontent TEXT, packagename TEXT, date LONG, title TEXT, unread INTEGER)");
    }

    /**
     * The body is empty, so raising the version passed to the constructor leaves the existing
     * tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
