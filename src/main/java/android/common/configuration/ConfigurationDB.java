package android.common.configuration;

import android.common.Guid;
import android.common.log.Logger;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The database behind Configuration: one row a key, within a scope and a life cycle, holding the
 * value as text with its type and the date after which it no longer counts (0 for never).
 */
class ConfigurationDB {

    private static final String DATABASE_NAME = "Configuration.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "configuration";
    private static final String SCOPE = "scope";
    private static final String SCOPE_ID = "scopeId";
    private static final String LIFE_CYCLE = "lifeCycle";
    private static final String LIFE_CYCLE_ID = "lifeCycleId";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String VALUE_TYPE = "valueType";
    private static final String EXPIRED_DATE = "expiredDate";

    private static final String WHERE_SET = SCOPE + " = ? AND " + SCOPE_ID + " = ? AND " + LIFE_CYCLE + " = ? AND " + LIFE_CYCLE_ID + " = ?";
    private static final String WHERE_KEY = WHERE_SET + " AND " + KEY + " = ?";

    private static DatabaseHelper _openHelper;
    private static final Object _sync = new Object();

    static void initialize(Context context) {
        synchronized (_sync) {
            if (_openHelper != null) {
                _openHelper.close();
            }
            _openHelper = new DatabaseHelper(context.getApplicationContext());
        }
    }

    static ConcurrentHashMap<String, Object> queryConfigurations(ConfigurationScope scope, Guid scopeId, ConfigurationLifeCycle lifeCycle, Guid lifeCycleId) {
        ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();
        long now = System.currentTimeMillis();
        synchronized (_sync) {
            SQLiteDatabase db = _openHelper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[]{KEY, VALUE, VALUE_TYPE, EXPIRED_DATE}, WHERE_SET, setArguments(scope, scopeId, lifeCycle, lifeCycleId), null, null, null);
            try {
                while (cursor.moveToNext()) {
                    long expiredDate = cursor.getLong(3);
                    if ((expiredDate > 0 && expiredDate < now) || cursor.isNull(1)) {
                        continue;
                    }
                    String key = cursor.getString(0);
                    try {
                        values.put(key, decode(ConfigurationValueType.valueOf(cursor.getString(2)), cursor.getString(1)));
                    } catch (IllegalArgumentException e) {
                        Logger.error("ConfigurationDB", "Unreadable value of " + key, e);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return values;
    }

    static void updateOrInsert(ConfigurationScope scope, Guid scopeId, ConfigurationLifeCycle lifeCycle, Guid lifeCycleId, String key, Object value, Date expiredDate, ConfigurationValueType valueType) {
        ContentValues row = new ContentValues();
        row.put(SCOPE, scope.name());
        row.put(SCOPE_ID, scopeId.toString());
        row.put(LIFE_CYCLE, lifeCycle.name());
        row.put(LIFE_CYCLE_ID, lifeCycleId.toString());
        row.put(KEY, key);
        row.put(VALUE, encode(valueType, value));
        row.put(VALUE_TYPE, valueType.name());
        row.put(EXPIRED_DATE, expiredDate == null ? 0 : expiredDate.getTime());
        synchronized (_sync) {
            _openHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    static void delete(ConfigurationScope scope, Guid scopeId, ConfigurationLifeCycle lifeCycle, Guid lifeCycleId, String key) {
        String[] arguments = {scope.name(), scopeId.toString(), lifeCycle.name(), lifeCycleId.toString(), key};
        synchronized (_sync) {
            _openHelper.getWritableDatabase().delete(TABLE_NAME, WHERE_KEY, arguments);
        }
    }

    static void clear(ConfigurationScope scope, Guid scopeId, ConfigurationLifeCycle lifeCycle, Guid lifeCycleId) {
        synchronized (_sync) {
            _openHelper.getWritableDatabase().delete(TABLE_NAME, WHERE_SET, setArguments(scope, scopeId, lifeCycle, lifeCycleId));
        }
    }

    private static String[] setArguments(ConfigurationScope scope, Guid scopeId, ConfigurationLifeCycle lifeCycle, Guid lifeCycleId) {
        return new String[]{scope.name(), scopeId.toString(), lifeCycle.name(), lifeCycleId.toString()};
    }

    private static String encode(ConfigurationValueType valueType, Object value) {
        if (value == null) {
            return null;
        }
        if (valueType == ConfigurationValueType.DATETIME) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    private static Object decode(ConfigurationValueType valueType, String text) {
        switch (valueType) {
            case INT:
                return Integer.valueOf(text);
            case LONG:
                return Long.valueOf(text);
            case BOOLEAN:
                return Boolean.valueOf(text);
            case FLOAT:
                return Float.valueOf(text);
            case DATETIME:
                return new Date(Long.parseLong(text));
            case GUID:
                return Guid.parse(text);
            default:
                return text;
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + SCOPE + " TEXT NOT NULL, " + SCOPE_ID + " TEXT NOT NULL, "
                    + LIFE_CYCLE + " TEXT NOT NULL, " + LIFE_CYCLE_ID + " TEXT NOT NULL, " + KEY + " TEXT NOT NULL, "
                    + VALUE + " TEXT, " + VALUE_TYPE + " TEXT NOT NULL, " + EXPIRED_DATE + " INTEGER NOT NULL, "
                    + "PRIMARY KEY (" + SCOPE + ", " + SCOPE_ID + ", " + LIFE_CYCLE + ", " + LIFE_CYCLE_ID + ", " + KEY + "));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
