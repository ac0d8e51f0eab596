/*
 * Keeps the categories the user follows in a SQLite table keyed by category, so each one is held
 * once. Writes go through the handle that openWritable caches, while isFollowing opens a readable
 * handle on each call. The helper creates the table the first time the database file is opened.
 */
package com.garrivia.chickenfree.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: the "following" table of the categories that the user follows.
 */
public class DB_SQLite_Operations_Clearables extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "clearables.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Cached by openWritable and used by every write.
     */
    private SQLiteDatabase database;

    public DB_SQLite_Operations_Clearables(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // category is the primary key, which lets insertFollowing replace a row instead of adding
        // a second one.
        db.execSQL("CREATE TABLE following (category TEXT PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void openWritable() {
        database = getWritableDatabase();
    }

    /**
     * follow true inserts or replaces the category, false deletes it. Needs openWritable first.
     */
    public void insertFollowing(String category, String name, boolean follow) {
        if (follow) {
            ContentValues values = new ContentValues();
            values.put("category", category);
            values.put("name", name);
            // CONFLICT_REPLACE: following the same category twice keeps one row, holding the
            // latest name.
            database.insertWithOnConflict("following", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // Deleting a category that is not followed removes nothing and raises no error.
            database.delete("following", "category = ?", new String[]{category});
        }
    }

    public boolean isFollowing(String category) {
        // try-with-resources closes the cursor; moveToFirst is true when at least one row matched.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM following WHERE category = ?", new String[]{category})) {
            return cursor.moveToFirst();
        }
    }
}
