package collaboration.infrastructure.directory;

import android.common.Guid;
import android.common.Storage;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The directory's SQLite database in the signed-in user's storage: users, organizations and
 * external users as the service sent them (JSON) with the time each was stored, and the
 * frequent contacts with their counts.
 */
public class DirectoryDB {

	private final static String DATABASE_NAME = "Directory.db";
	private final static int DATABASE_VERSION = 1;

	private final static String USERS = "Users";
	private final static String ORGANIZATIONS = "Organizations";
	private final static String EXTERNAL_USERS = "ExternalUsers";
	private final static String FREQUENT_CONTACTS = "FrequentContacts";

	/** a frequent contact loses this much of its count for each whole day without contact */
	private final static int FREQUENT_COUNT_LOST_PER_DAY = 10;
	private final static long SECONDS_PER_DAY = 24 * 60 * 60;

	private static final DirectoryUser.Format _userFormat = new DirectoryUser.Format();

	static {
		_userFormat.id = true;
		_userFormat.organizationId = true;
		_userFormat.name = true;
		_userFormat.englishName = true;
		_userFormat.portraitId = true;
		_userFormat.gender = true;
		_userFormat.title = true;
		_userFormat.position = true;
		_userFormat.email = true;
		_userFormat.mobile = true;
		_userFormat.emotionSignature = true;
		_userFormat.techLevel = true;
		_userFormat.emotionImagesJson = true;
		_userFormat.officeTel = true;
		_userFormat.homeTel = true;
		_userFormat.officeAddress = true;
		_userFormat.citizenIdNumber = true;
		_userFormat.disabled = true;
	}

	public static class UserRow {
		public DirectoryUser user;
		public Date updatedTime;
	}

	public static class OrganizationRow {
		public DirectoryOrganization organization;
		public Date updatedTime;
	}

	public static class ExternalUserRow {
		public DirectoryExternalUser externalUser;
		public Date updatedTime;
	}

	private final Object _sync = new Object();
	private final DatabaseHelper _openHelper;
	private final File _databaseFile;

	/**
	 * The database file lies in the storage's internal root, or among the app's databases when
	 * there is no storage.
	 */
	public DirectoryDB(Context context, Storage storage) {
		_databaseFile = storage != null
				? new File(storage.getInternalPath(DATABASE_NAME))
				: context.getDatabasePath(DATABASE_NAME);
		_openHelper = new DatabaseHelper(context, _databaseFile.getAbsolutePath());
	}

	public File getCacheFile() {
		return _databaseFile;
	}

	public long getCacheSize() {
		synchronized (_sync) {
			return _databaseFile.exists() ? _databaseFile.length() : 0;
		}
	}

	/**
	 * Forgets the stored users, organizations and external users; the frequent contacts stay.
	 */
	public void clearCacheDb() {
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			try {
				db.delete(USERS, null, null);
				db.delete(ORGANIZATIONS, null, null);
				db.delete(EXTERNAL_USERS, null, null);
			} finally {
				db.close();
			}
		}
	}

	//region users
	public List<DirectoryUser> getUser() {
		List<DirectoryUser> users = new ArrayList<DirectoryUser>();
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getReadableDatabase();
			Cursor c = db.rawQuery("select Json from " + USERS, null);
			try {
				while (c.moveToNext()) {
					users.add(DirectoryUser.deserialize(new JSONObject(c.getString(0))));
				}
			} catch (Exception e) {
				Logger.error("DirectoryDB", "Failed to read users.", e);
			} finally {
				c.close();
				db.close();
			}
		}
		return users;
	}

	public UserRow getUser(Guid userId) {
		String[] row = getJsonRow(USERS, userId);
		if (row == null) {
			return null;
		}
		try {
			UserRow userRow = new UserRow();
			userRow.user = DirectoryUser.deserialize(new JSONObject(row[0]));
			userRow.updatedTime = new Date(Long.parseLong(row[1]));
			return userRow;
		} catch (Exception e) {
			Logger.error("DirectoryDB", "Failed to read user " + userId, e);
			return null;
		}
	}

	public void setUser(DirectoryUser user) {
		if (user == null || user.id == null) {
			return;
		}
		JsonWriter jsonWriter = new JsonWriter();
		DirectoryUser.serialize(jsonWriter, user, _userFormat);
		setJsonRow(USERS, user.id, jsonWriter.close());
	}

	public int deleteUser(Guid userId) {
		return deleteRow(USERS, userId);
	}
	//endregion

	//region organizations
	public OrganizationRow getOrganization(Guid organizationId) {
		String[] row = getJsonRow(ORGANIZATIONS, organizationId);
		if (row == null) {
			return null;
		}
		try {
			OrganizationRow organizationRow = new OrganizationRow();
			organizationRow.organization = DirectoryOrganization.deserialize(new JSONObject(row[0]));
			organizationRow.updatedTime = new Date(Long.parseLong(row[1]));
			return organizationRow;
		} catch (Exception e) {
			Logger.error("DirectoryDB", "Failed to read organization " + organizationId, e);
			return null;
		}
	}

	public void setOrganization(DirectoryOrganization organization) {
		if (organization == null || organization.id == null) {
			return;
		}
		JsonWriter jsonWriter = new JsonWriter();
		DirectoryOrganization.serialize(jsonWriter, organization);
		setJsonRow(ORGANIZATIONS, organization.id, jsonWriter.close());
	}
	//endregion

	//region external users
	public ExternalUserRow getExternalUser(Guid externalUserId) {
		String[] row = getJsonRow(EXTERNAL_USERS, externalUserId);
		if (row == null) {
			return null;
		}
		try {
			ExternalUserRow externalUserRow = new ExternalUserRow();
			externalUserRow.externalUser = DirectoryExternalUser.deserialize(new JSONObject(row[0]));
			externalUserRow.updatedTime = new Date(Long.parseLong(row[1]));
			return externalUserRow;
		} catch (Exception e) {
			Logger.error("DirectoryDB", "Failed to read external user " + externalUserId, e);
			return null;
		}
	}

	public void setExternalUser(DirectoryExternalUser externalUser) {
		if (externalUser == null || externalUser.id == null) {
			return;
		}
		JsonWriter jsonWriter = new JsonWriter();
		DirectoryExternalUser.serialize(jsonWriter, externalUser, _userFormat);
		setJsonRow(EXTERNAL_USERS, externalUser.id, jsonWriter.close());
	}

	public int deleteExternalUser(Guid externalUserId) {
		return deleteRow(EXTERNAL_USERS, externalUserId);
	}
	//endregion

	//region frequent contacts
	/**
	 * All frequent contacts, the highest count first.
	 */
	public ArrayList<FrequentUser> getFrequentContacts() {
		ArrayList<FrequentUser> users = new ArrayList<FrequentUser>();
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getReadableDatabase();
			Cursor c = db.rawQuery(
					"select Id, Count, UpdatedTime from " + FREQUENT_CONTACTS + " order by Count desc, UpdatedTime desc", null);
			try {
				while (c.moveToNext()) {
					users.add(readFrequentUser(c));
				}
			} finally {
				c.close();
				db.close();
			}
		}
		return users;
	}

	public FrequentUser getFrequentContacts(Guid userId) {
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getReadableDatabase();
			Cursor c = db.rawQuery(
					"select Id, Count, UpdatedTime from " + FREQUENT_CONTACTS + " where Id = ?", new String[]{userId.toString()});
			try {
				return c.moveToFirst() ? readFrequentUser(c) : null;
			} finally {
				c.close();
				db.close();
			}
		}
	}

	public void setFrequentContacts(FrequentUser user) {
		ContentValues values = new ContentValues();
		values.put("Id", user.id.toString());
		values.put("Count", user.count);
		values.put("UpdatedTime", user.updatedTime);
		insertOrReplace(FREQUENT_CONTACTS, values);
	}

	public int deleteFrequentContacts(Guid userId) {
		return deleteRow(FREQUENT_CONTACTS, userId);
	}

	/**
	 * Ages the counts: each whole day since a contact's last update takes
	 * FREQUENT_COUNT_LOST_PER_DAY off its count and moves its time on by that day, so running this
	 * again the same day changes nothing. A contact whose count reaches 0 is removed.
	 */
	public void updateFrequentContacts() {
		long now = System.currentTimeMillis() / 1000;
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			try {
				ArrayList<FrequentUser> users = new ArrayList<FrequentUser>();
				Cursor c = db.rawQuery("select Id, Count, UpdatedTime from " + FREQUENT_CONTACTS, null);
				try {
					while (c.moveToNext()) {
						users.add(readFrequentUser(c));
					}
				} finally {
					c.close();
				}
				for (FrequentUser user : users) {
					long days = (now - user.updatedTime) / SECONDS_PER_DAY;
					if (days <= 0) {
						continue;
					}
					long count = user.count - days * FREQUENT_COUNT_LOST_PER_DAY;
					String[] whereArgs = new String[]{user.id.toString()};
					if (count <= 0) {
						db.delete(FREQUENT_CONTACTS, "Id = ?", whereArgs);
					} else {
						ContentValues values = new ContentValues();
						values.put("Count", count);
						values.put("UpdatedTime", user.updatedTime + days * SECONDS_PER_DAY);
						db.update(FREQUENT_CONTACTS, values, "Id = ?", whereArgs);
					}
				}
			} finally {
				db.close();
			}
		}
	}

	private static FrequentUser readFrequentUser(Cursor c) {
		FrequentUser user = new FrequentUser();
		user.id = Guid.parse(c.getString(0));
		user.count = c.getInt(1);
		user.updatedTime = c.getLong(2);
		return user;
	}
	//endregion

	/**
	 * The stored JSON and the time it was stored (milliseconds, as text), or null.
	 */
	private String[] getJsonRow(String table, Guid id) {
		if (id == null) {
			return null;
		}
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getReadableDatabase();
			Cursor c = db.rawQuery(
					"select Json, UpdatedTime from " + table + " where Id = ?", new String[]{id.toString()});
			try {
				if (c.moveToFirst() && !c.isNull(0)) {
					return new String[]{c.getString(0), String.valueOf(c.getLong(1))};
				}
				return null;
			} finally {
				c.close();
				db.close();
			}
		}
	}

	private void setJsonRow(String table, Guid id, String json) {
		ContentValues values = new ContentValues();
		values.put("Id", id.toString());
		values.put("Json", json);
		values.put("UpdatedTime", System.currentTimeMillis());
		insertOrReplace(table, values);
	}

	private void insertOrReplace(String table, ContentValues values) {
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			try {
				db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} finally {
				db.close();
			}
		}
	}

	private int deleteRow(String table, Guid id) {
		if (id == null) {
			return 0;
		}
		synchronized (_sync) {
			SQLiteDatabase db = _openHelper.getWritableDatabase();
			try {
				return db.delete(table, "Id = ?", new String[]{id.toString()});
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
			db.execSQL("CREATE TABLE " + USERS + " (Id TEXT PRIMARY KEY, Json TEXT, UpdatedTime INTEGER);");
			db.execSQL("CREATE TABLE " + ORGANIZATIONS + " (Id TEXT PRIMARY KEY, Json TEXT, UpdatedTime INTEGER);");
			db.execSQL("CREATE TABLE " + EXTERNAL_USERS + " (Id TEXT PRIMARY KEY, Json TEXT, UpdatedTime INTEGER);");
			db.execSQL("CREATE TABLE " + FREQUENT_CONTACTS + " (Id TEXT PRIMARY KEY, Count INTEGER, UpdatedTime INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + USERS);
			db.execSQL("DROP TABLE IF EXISTS " + ORGANIZATIONS);
			db.execSQL("DROP TABLE IF EXISTS " + EXTERNAL_USERS);
			db.execSQL("DROP TABLE IF EXISTS " + FREQUENT_CONTACTS);
			onCreate(db);
		}
	}
}
