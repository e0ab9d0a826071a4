package com.garmedor.moss.mossfiledb;

import android.common.Storage;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import collaboration.infrastructure.CollaborationHeart;

import com.garmedor.moss.module.MossFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of the drive the app has seen, in the signed-in user's storage: for each file (by its
 * id) its name, the version last seen, and whether the service holds a newer version than the copy
 * on the device (IsToUpdate 1).
 */
public class MossFileDB {

    private final static String DATABASE_NAME = "MossFile.db";
    private final static int DATABASE_VERSION = 1;
    private final static String MOSS_FILES = "MossFiles";

    private static final Object _sync = new Object();

    /** Every file kept, in no particular order. */
    public static List<MossFile> getMossfiles(Context context) {
        List<MossFile> mossFiles = new ArrayList<MossFile>();
        synchronized (_sync) {
            SQLiteDatabase db = open(context).getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT BaseId, Name, ETag, IsToUpdate FROM " + MOSS_FILES, null);
                while (cursor.moveToNext()) {
                    MossFile mossFile = new MossFile();
                    mossFile.baseId = cursor.getString(0);
                    mossFile.name = cursor.getString(1);
                    mossFile.eTag = cursor.getInt(2);
                    mossFile.isToUpdate = cursor.getInt(3);
                    mossFiles.add(mossFile);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
        return mossFiles;
    }

    /** Keeps the file, replacing what was kept under its id. A file without an id is not kept. */
    public static void insertMossfile(Context context, MossFile mossFile) {
        if (TextUtils.isEmpty(mossFile.baseId)) {
            return;
        }
        ContentValues values = values(mossFile);
        values.put("BaseId", mossFile.baseId);
        synchronized (_sync) {
            SQLiteDatabase db = open(context).getWritableDatabase();
            try {
                db.insertWithOnConflict(MOSS_FILES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } finally {
                db.close();
            }
        }
    }

    /** Writes the file's name, version and update mark over those kept under its id, if any. */
    public static void updateMossfile(Context context, MossFile mossFile) {
        if (TextUtils.isEmpty(mossFile.baseId)) {
            return;
        }
        synchronized (_sync) {
            SQLiteDatabase db = open(context).getWritableDatabase();
            try {
                db.update(MOSS_FILES, values(mossFile), "BaseId = ?", new String[]{mossFile.baseId});
            } finally {
                db.close();
            }
        }
    }

    private static ContentValues values(MossFile mossFile) {
        ContentValues values = new ContentValues();
        values.put("Name", mossFile.name);
        values.put("ETag", mossFile.eTag);
        values.put("IsToUpdate", mossFile.isToUpdate);
        return values;
    }

    /**
     * The database lies in the signed-in user's storage, or among the app's databases when no user
     * storage is set up.
     */
    private static DatabaseHelper open(Context context) {
        Storage storage = CollaborationHeart.getUserStorage();
        File databaseFile = storage != null
                ? new File(storage.getInternalPath(DATABASE_NAME))
                : context.getDatabasePath(DATABASE_NAME);
        return new DatabaseHelper(context, databaseFile.getAbsolutePath());
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String path) {
            super(context, path, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + MOSS_FILES + " (BaseId TEXT PRIMARY KEY, Name TEXT, ETag INTEGER, IsToUpdate INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + MOSS_FILES);
            onCreate(db);
        }
    }
}
