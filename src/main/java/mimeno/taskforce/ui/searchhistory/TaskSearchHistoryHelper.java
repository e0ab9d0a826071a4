/*
 * Stores search keywords in one SQLite table, each with the time it was last used, and returns up
 * to ten of them, newest first: either all of them or those containing a given text. getInstance
 * hands out one shared helper, created on first use. Every read and write takes the same static
 * lock and opens and closes the database inside it. addKey refreshes the timestamp of rows that
 * already hold the key and inserts a row only when none matched.
 */
package mimeno.taskforce.ui.searchhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskSearchHistoryHelper extends SQLiteOpenHelper {

    /**
     * Lock shared by getInstance and by every query and write, so one thread's database open and
     * close cannot interleave with another's.
     */
    private static final Object sync = new Object();

    private static final String DATABASE_NAME = "SearchHistory.db";
    private static final int DATABASE_VERSION = 1;
    private static TaskSearchHistoryHelper helper;

    /**
     * Builds the helper on the first call only; later calls return that same helper and ignore
     * their context argument.
     */
    public static TaskSearchHistoryHelper getInstance(Context context) {
        if (helper == null) {
            synchronized (sync) {
                if (helper == null) {
                    helper = new TaskSearchHistoryHelper(context);
                }
            }
        }
        return helper;
    }

    public TaskSearchHistoryHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE `TaskKeys` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `Key` VARCHAR,`LastDate` INTEGER) ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump drops the table, discarding all stored history, and then rebuilds it
        // empty through onCreate.
        String sql = "drop table TaskKeys";
        db.execSQL(sql);
        onCreate(db);
    }

    /**
     * Column order matters: both loaders read index 1, which is Key.
     */
    public static final String[] SESSION_COLS = new String[] { "Id", "Key", "LastDate" };

    public List<String> loadTopTenKey(String key) {
        // A null or empty key returns an empty list without opening the database.
        if (TextUtils.isEmpty(key)) {
            return new ArrayList<String>();
        }

        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            List<String> list = new ArrayList<String>();
            Cursor cursor = null;
            try {
                // The key is wrapped in % signs, so "app" matches "my apps"; rows come newest
                // first and at most "10" are returned.
                cursor = db.query("TaskKeys", SESSION_COLS, "Key LIKE ?", new String[] { "%" + key + "%" }, null, null, "LastDate DESC", "10");
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(1));
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Any query failure is swallowed above, so the caller gets whatever rows were read
                // before it, possibly none, and the database is still closed.
                db.close();
            }
            return list;
        }
    }

    public List<String> loadTopTenKey() {
        synchronized (sync) {
            SQLiteDatabase db = getReadableDatabase();
            List<String> list = new ArrayList<String>();
            Cursor cursor = null;
            try {
                cursor = db.query("TaskKeys", SESSION_COLS, null, null, null, null, "LastDate DESC", "10");
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(1));
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return list;
        }
    }

    public void addKey(String key) {
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Key", key);
            // Stored in whole seconds; ordering by LastDate relies only on later calls giving
            // larger values.
            cv.put("LastDate", System.currentTimeMillis() / 1000);
            // update returns the number of changed rows, so zero means the key is not stored yet
            // and a new row is inserted with the same values.
            int code = db.update("TaskKeys", cv, "Key=?", new String[] { key });
            if (code <= 0) {
                db.insert("TaskKeys", null, cv);
            }
            db.close();
        }
    }
}
