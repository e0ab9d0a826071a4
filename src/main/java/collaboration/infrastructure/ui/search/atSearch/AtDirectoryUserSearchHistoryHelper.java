/*
 * Stores user search keys in a SQLite table of id, key text and LastDate in seconds. addKey
 * refreshes LastDate on rows with a matching key, or inserts a new row when none match. The two
 * loads return up to 10 keys, newest LastDate first, and the one-argument load also filters by
 * substring. getInstance and every database method lock the same static object, and each method
 * opens and closes the database within one call.
 */
package collaboration.infrastructure.ui.search.atSearch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import collaboration.infrastructure.ui.search.historydb.SearchHistoryHelperInterface;

import java.util.ArrayList;
import java.util.List;

public class AtDirectoryUserSearchHistoryHelper extends SQLiteOpenHelper implements SearchHistoryHelperInterface {
	private static final String DATABASE_NAME = "DirectoryUserSearchHistory.db";
	private static final int DATABASE_VERSION = 1;
	private static AtDirectoryUserSearchHistoryHelper helper;
	/**
	 * getInstance and all three database methods share this lock, so reads and writes on the
	 * singleton run one at a time.
	 */
	private static final Object sync = new Object();

	/**
	 * Both loads read column index 1, so Key must stay second in this array.
	 */
	public static final String[] SESSION_COLS = { "Id", "Key", "LastDate" };

	/**
	 * Double-checked creation: the outer test skips locking once built, and the inner test stops
	 * two racing callers from each constructing one. Only the context from the first call is kept.
	 */
	public static AtDirectoryUserSearchHistoryHelper getInstance(Context context) {
		if (helper == null) {
			synchronized (sync) {
				if (helper == null) {
					helper = new AtDirectoryUserSearchHistoryHelper(context);
				}
			}
		}
		return helper;
	}

	public AtDirectoryUserSearchHistoryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		String CREATE_SESSION_TABLE = "CREATE TABLE `AtDirectoryUserKeys` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `Key` VARCHAR,`LastDate` INTEGER) ";
		db.execSQL(CREATE_SESSION_TABLE);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and every stored key, then rebuilds it empty.
		db.execSQL("drop table AtDirectoryUserKeys");
		onCreate(db);
	}

	public List<String> loadTopTenKey(String query) {
		List<String> result;
		// A null or empty query returns a new empty list without opening the database.
		if (TextUtils.isEmpty(query)) {
			result = new ArrayList();
			return result;
		}
		synchronized (sync) {
			SQLiteDatabase db = getReadableDatabase();

			result = new ArrayList();
			Cursor c = null;
			// Any exception during the query or read is swallowed, and the method returns whatever
			// rows were collected, possibly none.
			try {
				// Wrapping the text in % matches it anywhere, so "an" matches "plan". Any % or _
				// typed by the user acts as a LIKE wildcard, and the "10" limit caps the list.
				c = db.query("AtDirectoryUserKeys", SESSION_COLS, "Key LIKE ?", new String[] { "%" + query + "%" }, null, null, "LastDate DESC", "10");

				while (c.moveToNext())
					result.add(c.getString(1));
			} catch (Exception e) {
			} finally {
				if (c != null) {
					c.close();
				}

				// The database is closed on every call; the next call reopens it.
				db.close();
			}
			return result;
		}
	}

	public List<String> loadTopTenKey() {
		List<String> result;
		synchronized (sync) {
			SQLiteDatabase db = getReadableDatabase();

			result = new ArrayList();
			Cursor c = null;
			try {
				c = db.query("AtDirectoryUserKeys", SESSION_COLS, null, null, null, null, "LastDate DESC", "10");

				while (c.moveToNext())
					result.add(c.getString(1));
			} catch (Exception e) {
			} finally {
				if (c != null) {
					c.close();
				}

				db.close();
			}

			return result;
		}
	}

	public void addKey(String query) {
		synchronized (sync) {
			SQLiteDatabase db = getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("Key", query);

			// LastDate is in whole seconds, and both loads sort on it, so the latest addKey puts
			// its key first.
			cv.put("LastDate", Long.valueOf(System.currentTimeMillis() / 1000L));

			// Calling addKey("plan") twice inserts a row the first time. The second time, update
			// returns 1 and only LastDate changes, so no duplicate is added.
			int rows = db.update("AtDirectoryUserKeys", cv, "Key=?", new String[] { query });

			if (rows <= 0) {

				db.insert("AtDirectoryUserKeys", null, cv);
			}
			db.close();
		}
	}
}
