/*
 * Keeps the search history in a one-table SQLite database, where each row holds a key and the time
 * it was last used, in seconds. One shared instance comes from getInstance. Every read and write
 * locks the same static sync object, opens the database and closes it when done. addKey refreshes
 * or inserts a key, and the two loadTopTenKey methods return at most ten keys, newest first.
 */
package mimeno.wishingwell.ui.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WWSearchHistoryHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "WWSearchHistory.db";
	private static final int DATABASE_VERSION = 1;
	private static final Object sync = new Object();
	private static WWSearchHistoryHelper helper;

	public static final String[] SESSION_COLS = { "Id", "Key", "LastDate" };

	public WWSearchHistoryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static WWSearchHistoryHelper getInstance(Context context) {
		// Double-checked creation: only the first caller's context builds the helper, and later
		// contexts are ignored.
		if (helper == null) {
			synchronized (sync) {
				if (helper == null) {
					helper = new WWSearchHistoryHelper(context);
				}
			}
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE `WWKeys` (" + "`Id` INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "`Key` VARCHAR," + "`LastDate` INTEGER) ";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table WWKeys");
		onCreate(db);
	}

	/**
	 * Returns keys containing the given text anywhere, through LIKE '%text%'. An empty or null
	 * text returns an empty list without touching the database.
	 */
	public List<String> loadTopTenKey(String key){
		if(TextUtils.isEmpty(key)){
			return new ArrayList<String>();
		}
		synchronized (sync){
			SQLiteDatabase db = this.getReadableDatabase();
			List<String> result = new ArrayList<String>();
			Cursor cursor = null;
			// Any query failure is swallowed, so the caller gets whatever rows were read before
			// it, possibly none.
			try{
				cursor = db.query("WWKeys", SESSION_COLS, "Key LIKE ?",new String[] { "%"+key+"%" }, null, null, "LastDate DESC", "10");
				while (cursor.moveToNext()) {
					// Column 1 is Key, following the order of SESSION_COLS.
					result.add(cursor.getString(1));
				}
			}catch(Exception ex){}
			finally{
				if (cursor != null){
					cursor.close();
				}
				db.close();
			}
			return result;
		}
	}
	
	public List<String> loadTopTenKey() {
	
		synchronized (sync) {
			SQLiteDatabase db = this.getReadableDatabase();
			List<String> result = new ArrayList<String>();

			Cursor cursor = null;
			try {
				cursor = db.query("WWKeys", SESSION_COLS, null, null, null, null,
						"LastDate DESC" ,"10");
				while (cursor.moveToNext()) {
					result.add(cursor.getString(1));
				}
			} catch (Exception ex) {

			} finally {
				if (cursor != null)
					cursor.close();
				db.close();
			}
			return result;

		}

	}
	
	
	public void addKey(String key){
		synchronized (sync) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues con = new ContentValues();
			con.put("Key", key);
			// Stored in seconds; for example, 5,250 ms becomes 5, so keys used within the same
			// second tie on LastDate.
			con.put("LastDate",System.currentTimeMillis() / 1000);
			// Update first, and insert only when no row matched. Reusing a key therefore moves it
			// to the top by its new LastDate instead of adding a duplicate row.
			int result = db.update("WWKeys", con, "Key=?",new String[] { key });
			if(result<=0){
				db.insert("WWKeys", null, con);
			}
			db.close();
		}
	}
	
	public void clean() {
		synchronized (sync) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("DELETE FROM WWKeys ");
			db.close();
		}
	}

}
