/*
 * Stores talk search keywords in a one-table SQLite database whose columns are Id, Key and
 * LastDate. LastDate holds Unix seconds. addKey refreshes the date of a stored key or inserts a
 * new row. Both loadTopTenKey overloads return at most ten keys, newest first; one of them keeps
 * only keys that contain a given substring. Every method opens the database, holds the static lock
 * while working, and closes the database before it returns.
 */
package mimeno.app.search.talk;

import android.common.log.Logger;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import collaboration.infrastructure.ui.search.historydb.SearchHistoryHelperInterface;

import java.util.ArrayList;
import java.util.List;

public class TalkSearchHistoryHelper extends SQLiteOpenHelper implements SearchHistoryHelperInterface {
    private static final String DATABASE_NAME = "TalkSearchHistory.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "TalkKeys";
    /**
     * The query methods read column index 1 of this projection, which is Key, so the order here
     * matters.
     */
    public static final String[] SESSION_COLS = new String[]{"Id", "Key", "LastDate"};
    private static final Object sync = new Object();

    private static TalkSearchHistoryHelper helper = null;

    /**
     * Lazy singleton with a second null check under the lock. The first caller's context builds
     * the instance; contexts passed later are ignored.
     */
    public static TalkSearchHistoryHelper getInstance(Context context) {
        if (helper == null) {
            synchronized (sync) {
                if (helper == null) {
                    helper = new TalkSearchHistoryHelper(context);
                }
            }
        }

        return helper;
    }

    public TalkSearchHistoryHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE `TalkKeys` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`Key` VARCHAR," +
                "`LastDate` INTEGER) ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //删掉上次的表
        String removeTable = "drop table TalkKeys";
        db.execSQL(removeTable);
        onCreate(db);
    }

    public List<String> loadTopTenKey(String keyContains) {
        // A null or empty filter returns an empty list without opening the database.
        if (TextUtils.isEmpty(keyContains)) {
            return new ArrayList<String>();
        }
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            List<String> keyList = new ArrayList<String>();

            Cursor cursor = null;
            try {
                // Wraps the filter in % for a substring match: "ab" matches "cabin". A % or _
                // inside the filter also acts as a LIKE wildcard.
                cursor = db.query(TABLE_NAME, SESSION_COLS, "Key LIKE ?", new String[]{"%" + keyContains + "%"}, null, null, "LastDate DESC", "10");
                while (cursor.moveToNext()) {
                    keyList.add(cursor.getString(1));
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Closing here means every call reopens the database; the lock keeps one call from
                // closing it while another is using it.
                db.close();
            }
            return keyList;
        }
    }

    public List<String> loadTopTenKey() {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            List<String> keyList = new ArrayList<String>();

            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_NAME, SESSION_COLS, null, null, null, null, "LastDate DESC", "10");
                while (cursor.moveToNext()) {
                    keyList.add(cursor.getString(1));
                }
            } catch (Exception e) {
                // Unlike the filtered overload, a failure here is logged; the list is still
                // returned, possibly partial or empty.
                Logger.error("TalkSearchHistoryHelper", "loadTopTenKey faile : " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            }
            return keyList;
        }
    }

    public void addKey(String key) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Key", key);
            // Seconds, not milliseconds, are stored, and sorting by LastDate DESC puts the most
            // recently searched keys first.
            values.put("LastDate", System.currentTimeMillis() / 1000);

            // Refresh the date of an existing key, otherwise insert it
            String sql = "Key=?";
            // Every row whose Key equals the argument gets the new date. Adding "foo" twice leaves
            // one row with the later time, not two rows.
            int cnt = db.update(TABLE_NAME, values, sql, new String[]{key});

            if (cnt <= 0) {
                // Inserts only when no row matched, which is how each key stays stored once.
                db.insert(TABLE_NAME, null, values);
            }

            db.close();
        }
    }
}
