/*
 * Stores string pairs in one SQLite table, kv, whose key column is the primary key. Every public
 * method is synchronized on the class and reaches the database through db(), which opens it lazily
 * and reopens it when the application context changes. getValue, setValue and deleteKeyValue only
 * forward to the NonEncrypted calls. Pattern queries all go through queryCursor, which turns the
 * pattern into a prefix compare ordered by rowid.
 */
package com.dralatec.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dralatec.DralatecApp;

import java.util.HashMap;

/**
 * Values kept on the device, in the app's own database, so they last across app restarts. The
 * query calls take a key pattern that ends in '*' (e.g. "event.*") and match every key that starts
 * with what stands before it; matches come in the order they were written.
 */
public class KeyValueStorage {

    private static final String DB_NAME = "dralatec.kvs.db";
    private static final String TABLE = "kv";

    private static Context sDbContext;
    private static SQLiteDatabase sDb;

    public static String getValue(String key) {
        return getNonEncryptedKeyValue(key);
    }

    public static void setValue(String key, String val) {
        setNonEncryptedKeyValue(key, val);
    }

    public static void deleteKeyValue(String key) {
        deleteNonEncryptedKeyValue(key);
    }

    public static synchronized String getNonEncryptedKeyValue(String key) {
        Cursor cursor = db().query(TABLE, new String[]{"value"}, "key = ?", new String[]{key},
                null, null, null);
        try {
            // Because key is the primary key, at most one row matches, and a missing key yields
            // null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static synchronized void setNonEncryptedKeyValue(String key, String val) {
        // Writing null deletes the key, so the table never stores a null value and a later read of
        // that key returns null.
        if (val == null) {
            deleteNonEncryptedKeyValue(key);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", val);
        // REPLACE deletes the old row and inserts a new one, so an overwritten key gets a new
        // rowid and moves to the end of the write order the queries use.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static synchronized void deleteNonEncryptedKeyValue(String key) {
        db().delete(TABLE, "key = ?", new String[]{key});
    }

    /**
     * @return the first value whose key fits the pattern, or null when none does
     */
    public static synchronized String getOneForNonEncryptedQuery(String query) {
        // Limit 1 with rowid order returns the earliest written match.
        Cursor cursor = queryCursor(query, "1");
        try {
            // Column 1 is the value, since queryCursor selects key then value.
            return cursor.moveToFirst() ? cursor.getString(1) : null;
        } finally {
            cursor.close();
        }
    }

    public static synchronized int getCountForNonEncryptedQuery(String query) {
        Cursor cursor = queryCursor(query, null);
        try {
            // A pattern without a trailing '*' is still treated as a prefix, so "event" also
            // counts a key such as "events.x".
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * @return every key that fits the pattern, with its value
     */
    public static synchronized HashMap<String, String> getNonEncryptedQueryValues(String query) {
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor cursor = queryCursor(query, null);
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the key and column 1 the value; keys are unique, so no entry is
                // overwritten in the map.
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static Cursor queryCursor(String query, String limit) {
        // For "event.*" the prefix is "event."; only a single trailing '*' is stripped.
        String prefix = query.endsWith("*") ? query.substring(0, query.length() - 1) : query;
        // substr compares characters literally, so '%' or '_' in a key pattern are not wildcards
        // as they would be with LIKE.
        return db().query(TABLE, new String[]{"key", "value"},
                "substr(key, 1, length(?)) = ?", new String[]{prefix, prefix},
                null, null, "rowid", limit);
    }

    private static SQLiteDatabase db() {
        Context context = DralatecApp.getAppContext();
        if (sDb == null || sDbContext != context) {
            sDbContext = context;
            // Version 1 with an empty onUpgrade, so the table layout is created once and never
            // migrated.
            sDb = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return sDb;
    }
}
