package com.garmedor.mindradar;

import android.common.Guid;
import android.common.Storage;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmedor.mindradar.module.Draft;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The survey drafts in the signed-in user's storage: for each user and question sheet, the answers
 * saved so far and the question the user was on.
 */
public class MindRadarDB {

	private final static String DATABASE_NAME = "MindRadar.db";
	private final static int DATABASE_VERSION = 1;

	private final static String DRAFTS = "Drafts";

	/**
	 * The drafts of one sheet: as saved (draftList), by question id (draftsMap), and the index of
	 * the question to resume at (position).
	 */
	public static class DraftRow {
		public List<Draft> draftList;
		public Map<Guid, Draft> draftsMap;
		public int position;
	}

	private static final Object _sync = new Object();
	private final DatabaseHelper _openHelper;

	/**
	 * The database file lies in the storage's internal root, or among the app's databases when
	 * there is no storage.
	 */
	public MindRadarDB(Context context, Storage storage) {
		File databaseFile = storage != null
				? new File(storage.getInternalPath(DATABASE_NAME))
				: context.getDatabasePath(DATABASE_NAME);
		_openHelper = new DatabaseHelper(context, databaseFile.getAbsolutePath());
	}

	/**
	 * Returns the saved drafts of the sheet, or null when none were ever saved or they can't be
	 * read.
	 */
	public DraftRow getDraft(Guid userId, Guid questionSheetId) {
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT DraftsJson, Position FROM " + DRAFTS + " WHERE UserId = ? AND QuestionSheetId = ?",
						new String[]{String.valueOf(userId), String.valueOf(questionSheetId)});
				if (!cursor.moveToFirst()) {
					return null;
				}
				DraftRow draftRow = new DraftRow();
				draftRow.draftList = Draft.deserialize(JsonUtility.parseJsonArray(cursor.getString(0)));
				draftRow.draftsMap = new HashMap<Guid, Draft>();
				for (Draft draft : draftRow.draftList) {
					draftRow.draftsMap.put(draft.id, draft);
				}
				draftRow.position = cursor.getInt(1);
				return draftRow;
			} catch (Exception e) {
				Logger.error("MindRadarDB", "Failed to read the drafts of " + questionSheetId, e);
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
	}

	/**
	 * Replaces the saved drafts of the sheet and the question to resume at.
	 */
	public void setDraft(List<Draft> drafts, Guid userId, Guid questionSheetId, int position) {
		JsonWriter jsonWriter = new JsonWriter();
		Draft.serialize(jsonWriter, drafts);
		ContentValues values = new ContentValues();
		values.put("UserId", String.valueOf(userId));
		values.put("QuestionSheetId", String.valueOf(questionSheetId));
		values.put("DraftsJson", jsonWriter.close());
		values.put("Position", position);
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			try {
				db.insertWithOnConflict(DRAFTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} finally {
				db.close();
			}
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String path) {
			super(context, path, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DRAFTS + " (UserId TEXT, QuestionSheetId TEXT, DraftsJson TEXT, Position INTEGER, PRIMARY KEY (UserId, QuestionSheetId));");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DRAFTS);
			onCreate(db);
		}
	}
}
