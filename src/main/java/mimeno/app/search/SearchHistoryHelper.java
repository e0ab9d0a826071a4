/*
 * Stores search keywords in the SQLite table WWKeys, one row per distinct key, with the time it
 * was last used in seconds. addKey refreshes or inserts a row, and clean empties the table. The
 * two loadTopTenKey methods return up to ten keys newest first, optionally filtered by substring.
 * Every read and write locks the shared sync object and closes the database when done.
 */
package mimeno.app.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import collaboration.infrastructure.ui.search.historydb.SearchHistoryHelperInterface;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryHelper extends SQLiteOpenHelper implements SearchHistoryHelperInterface {
	private static SearchHistoryHelper helper;
	private static final Object sync = new Object();

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "SearchHistory.db";
	public static final String[] SESSION_COLS = { "Id" ,"Key","LastDate"};

	public SearchHistoryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public SearchHistoryHelper(Context context, String dataBaseName) {
		super(context, dataBaseName, null, DATABASE_VERSION);
	}
	
	/**
	 * Lazy singleton: the first call fixes the context and database name, and names passed on
	 * later calls are ignored.
	 */
	public static SearchHistoryHelper getInstance(Context context, String dataBaseName) {
		if (helper == null) {
			synchronized (sync) {
				if (helper == null) {
					helper = new SearchHistoryHelper(context, dataBaseName);
				}
			}
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createSessionTable = "CREATE TABLE `WWKeys` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `Key` VARCHAR,`LastDate` INTEGER) ";
		db.execSQL(createSessionTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version bump discards all stored history rather than migrating it.
		db.execSQL("drop table WWKeys");
		onCreate(db);
	}
	
	
	/**
	 * 加载key
	 */
	public List<String> loadTopTenKey(String key) {
		// An empty filter returns an empty list without opening the database.
		if(TextUtils.isEmpty(key))
			return new ArrayList<String>();
		synchronized (sync) {

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = null;
			List<String> data = new ArrayList<String>();
			// Any query error is swallowed, and the rows read so far are returned, possibly none.
			try {
				// Substring match, newest first, at most ten rows; a key containing % or _ acts as
				// a LIKE wildcard.
				cursor = db.query("WWKeys", SESSION_COLS, "Key LIKE ?",  new String[]{ "%" + key + "%" }, null, null, "LastDate DESC", "10");
				while (cursor.moveToNext()) {
					// Index 1 is the Key column in SESSION_COLS.
					data.add(cursor.getString(1));
				}
			} catch (Exception exception) {
			} finally {
				if (cursor != null)
					cursor.close();
				db.close();
			}
			return data;
		}
	}
	
	
	/**
	 * 加载key
	 */
	public List<String> loadTopTenKey() {

		synchronized (sync) {

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = null;
			List<String> data = new ArrayList<String>();
			try {
				cursor = db.query("WWKeys", SESSION_COLS, null, null, null, null, "LastDate DESC", "10");
				while (cursor.moveToNext()) {
					data.add(cursor.getString(1));
				}
			} catch (Exception exception) {
			} finally {
				if (cursor != null)
					cursor.close();
				db.close();
			}
			return data;
		}
	}

	
	/**
	 * 添加key记录到历史中
	 */
	public void addKey(String key) {
		synchronized (sync) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("Key", key);
			// LastDate holds whole seconds; for example, 1700000123456 ms is stored as 1700000123.
			values.put("LastDate", System.currentTimeMillis() / 1000);
			// Updating first keeps keys unique, so searching the same key twice bumps its LastDate
			// instead of adding a row.
			int rows = db.update("WWKeys", values, "Key=?", new String[] { key });
			if (rows <= 0) {
				db.insert("WWKeys", null, values);
			}
			db.close();
		}
	}
	
	
	/**
	 * 清空所有历史
	 */
	public void clean() {
		synchronized (sync) {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("DELETE FROM WWKeys ");
			db.close();
		}
	}
}
