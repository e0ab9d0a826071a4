package collaboration.infrastructure.ui.searchhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import collaboration.infrastructure.ui.search.historydb.SearchHistoryHelperInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory's search history: each key searched for, once, with the time it was last used.
 * Suggestions are the ten most recent keys, optionally those containing the text typed so far.
 */
public class DirectorySearchHistoryHelper extends SQLiteOpenHelper implements SearchHistoryHelperInterface {
    private static final String DATABASE_NAME = "DirectorySearchHistory.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "DirectoryKeys";
    private static final String[] COLUMNS = {"Id", "Key", "LastDate"};
    private static final Object sync = new Object();
    private static DirectorySearchHistoryHelper helper;

    public static DirectorySearchHistoryHelper getInstance(Context context) {
        if (helper == null) {
            synchronized (sync) {
                if (helper == null) {
                    helper = new DirectorySearchHistoryHelper(context.getApplicationContext());
                }
            }
        }
        return helper;
    }

    private DirectorySearchHistoryHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE `" + TABLE + "` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `Key` VARCHAR, `LastDate` INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS `" + TABLE + "`");
        onCreate(db);
    }

    /**
     * Empty text gives no suggestions.
     */
    @Override
    public List<String> loadTopTenKey(String query) {
        if (TextUtils.isEmpty(query)) {
            return new ArrayList<String>();
        }
        return load("Key LIKE ?", new String[]{"%" + query + "%"});
    }

    @Override
    public List<String> loadTopTenKey() {
        return load(null, null);
    }

    private List<String> load(String selection, String[] selectionArgs) {
        List<String> result = new ArrayList<String>();
        synchronized (sync) {
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null,
                        "LastDate DESC, Id DESC", "10");
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(1));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * A key searched again moves to the top instead of being stored twice. Empty keys are not kept.
     */
    @Override
    public void addKey(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        synchronized (sync) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Key", query);
            values.put("LastDate", System.currentTimeMillis());
            if (db.update(TABLE, values, "Key=?", new String[]{query}) <= 0) {
                db.insert(TABLE, null, values);
            }
        }
    }
}
