package com.garmedor.talktime.database;

import android.common.Storage;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmedor.talktime.entity.TalkEntity;

import collaboration.infrastructure.CollaborationHeart;

import java.io.File;

/**
 * The signed-in user's talk database: the talks (Talk), who takes part in each (TalkParticipant)
 * and their messages (Message, in the order they were stored: OrderId). One helper serves the
 * process; every reader and writer holds dbSync while it opens, uses and closes the database.
 * resetHelper drops the helper when the user signs out or changes, so the next user opens a file
 * of their own.
 */
public class TalkTimeDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "TalkTime.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The stored PinnedTime of a talk that is not pinned.
     */
    public static final String NOT_PINNED_TIME = TalkEntity.NOT_PINNED_TIME;

    public static final Object dbSync = new Object();

    private static TalkTimeDatabaseHelper helper = null;

    /**
     * The file lies in the signed-in user's storage, or among the app's databases when there is no
     * storage.
     */
    public static TalkTimeDatabaseHelper getInstance(Context context) {
        synchronized (dbSync) {
            if (helper == null) {
                Storage storage = CollaborationHeart.getUserStorage();
                File databaseFile = storage != null
                        ? new File(storage.getInternalPath(DATABASE_NAME))
                        : context.getDatabasePath(DATABASE_NAME);
                helper = new TalkTimeDatabaseHelper(context.getApplicationContext(), databaseFile.getAbsolutePath());
            }
            return helper;
        }
    }

    public static void resetHelper(Context context) {
        synchronized (dbSync) {
            if (helper != null) {
                helper.close();
                helper = null;
            }
        }
    }

    private TalkTimeDatabaseHelper(Context context, String path) {
        super(context, path, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Talk (Id TEXT PRIMARY KEY, Name TEXT DEFAULT '', Type INTEGER DEFAULT 0, "
                + "Image TEXT, CreatedDate TEXT, UnReadCount INTEGER DEFAULT 0, LastMessageText TEXT DEFAULT '', "
                + "LastMessageDate TEXT, SendStatus INTEGER DEFAULT 1, NeedNotification INTEGER DEFAULT 1, "
                + "EarliestAtMeMessageId TEXT DEFAULT '', LastMessageId TEXT DEFAULT '', "
                + "PinnedTime TEXT DEFAULT '" + NOT_PINNED_TIME + "')");
        db.execSQL("CREATE TABLE TalkParticipant (TalkId TEXT, UserId TEXT, Role INTEGER DEFAULT 1, "
                + "PRIMARY KEY (TalkId, UserId))");
        db.execSQL("CREATE TABLE Message (OrderId INTEGER PRIMARY KEY AUTOINCREMENT, Id TEXT, TalkId TEXT, "
                + "CreatorUserId TEXT, Type INTEGER DEFAULT 0, RecallStatus INTEGER DEFAULT 0, Text TEXT DEFAULT '', "
                + "SendStatus INTEGER DEFAULT 1, Read INTEGER DEFAULT 0, broadcast INTEGER DEFAULT 0, "
                + "AttachmentsJson TEXT, MetadataJson TEXT, CreatedDate TEXT)");
        db.execSQL("CREATE INDEX MessageTalkIndex ON Message (TalkId)");
        db.execSQL("CREATE INDEX MessageIdIndex ON Message (Id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Talk");
        db.execSQL("DROP TABLE IF EXISTS TalkParticipant");
        db.execSQL("DROP TABLE IF EXISTS Message");
        onCreate(db);
    }
}
