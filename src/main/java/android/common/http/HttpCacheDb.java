/*
 * Static string cache keyed by string, held in one SQLite table of key and value columns. init
 * must run before query, insertOrUpdate, clearCacheDb or getCacheSize. Each of these opens the
 * database from the shared helper and closes it before returning. All database work is serialized
 * on the _sync lock, so writes and reads from different threads do not interleave. Values are
 * stored as text, and the callers hold JSON, judging by how query names its result.
 */
package android.common.http;

import android.common.log.Logger;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;

public class HttpCacheDb {

    private final static String DATABASE_NAME = "HttpCache.db";
    private final static int DATABASE_VERSION = 1;

    private static DatabaseHelper _openHelper = null;
    private static final Object _sync = new Object();
    /**
     * Parameterized lookup: the key is bound to the placeholder rather than placed in the SQL
     * text.
     */
    private static final String _querySql = "select " + CacheDataTableMetaData.VALUE + " from " + CacheDataTableMetaData.TABLE_NAME + " where " + CacheDataTableMetaData.KEY + " = ?";

    public static void init(Context context) {
        _openHelper = new DatabaseHelper(context);
    }

    public static void close() {
        if (_openHelper != null) {
            _openHelper.close();
            _openHelper = null;
        }
    }

    public static String query(String key) {
        synchronized (_sync) {
            String json = null;
            SQLiteDatabase db = _openHelper.getReadableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery(_querySql, new String[]{key});
                // Only the first matching row is read, and a SQL NULL value is returned as null.
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    json = c.getString(0);
                }
            } catch (Exception e) {
                // a failed lookup is treated as a cache miss
            } finally {
                if (c != null) {
                    c.close();
                }
                // The database is closed after every lookup, so each call reopens it through the
                // helper.
                db.close();
            }
            return json;
        }
    }

    public static void insertOrUpdate(String key, String value) {
        if (value == null) {
            // A null value is only logged, and any existing entry for the key stays as it was.
            Logger.error("HttpCacheDB", "value == null");
        } else {
            synchronized (_sync) {
                int rows = 0;
                ContentValues values = new ContentValues();
                values.put(CacheDataTableMetaData.VALUE, value);
                SQLiteDatabase db = _openHelper.getWritableDatabase();
                if (db != null) {//update first
                    // Updates first and inserts only when no row matched. Repeated writes through
                    // this method for the same key therefore change one row instead of adding
                    // another, since the key column has no unique constraint.
                    rows = db.update(CacheDataTableMetaData.TABLE_NAME, values, CacheDataTableMetaData.KEY + " = ?", new String[]{key});
                    if (rows <= 0) {//insert
                        values.put(CacheDataTableMetaData.KEY, key);
                        db.insert(CacheDataTableMetaData.TABLE_NAME, null, values);
                    }
                    db.close();
                }
            }
        }
    }

    public static void remove(String key) {
        synchronized (_sync) {
            // Does nothing before init or after close, instead of opening a database.
            if (_openHelper != null) {
                SQLiteDatabase db = _openHelper.getWritableDatabase();
                db.delete(CacheDataTableMetaData.TABLE_NAME, CacheDataTableMetaData.KEY + " = ?", new String[]{key});
                db.close();
            }
        }
    }

    public static void clearCacheDb() {
        synchronized (_sync) {
            SQLiteDatabase db = _openHelper.getWritableDatabase();
            db.delete(CacheDataTableMetaData.TABLE_NAME, null, null);
            db.close();
        }
    }

    /**
     * Returns the size in bytes of the database file, or 0 when the path is empty. File.length
     * also returns 0 when the file does not exist.
     */
    public static long getCacheSize() {
        synchronized (_sync) {
            SQLiteDatabase db = _openHelper.getWritableDatabase();
            String dbPath = db.getPath();
            long size = 0;
            if (TextUtils.isEmpty(dbPath)) {
                db.close();
                return size;
            }
            File dbFile = new File(dbPath);
            size = dbFile.length();
            db.close();
            return size;
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Holds the database handed to onCreate, so that close can close it as well.
         */
        private SQLiteDatabase db;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            this.db = db;
            // The key column has no index or uniqueness rule, so lookups scan the table.
            db.execSQL("CREATE TABLE " + CacheDataTableMetaData.TABLE_NAME + " (_id INTEGER PRIMARY KEY, " + CacheDataTableMetaData.KEY + " TEXT, " + CacheDataTableMetaData.VALUE + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any schema version change drops the table, which discards every cached entry.
            db.execSQL("DROP TABLE IF EXISTS " + CacheDataTableMetaData.TABLE_NAME);
            onCreate(db);
        }

        @Override
        public synchronized void close() {
            if (db != null) db.close();
            super.close();
        }
    }

    private static final class CacheDataTableMetaData {
        public static final String TABLE_NAME = "cachedata";
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

}
