package com.garmedor.talktime.database;

import android.common.Guid;
import android.common.log.Logger;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkParticipantRole;

import java.util.ArrayList;
import java.util.List;

/**
 * The participants of the stored talks, one row per talk and user.
 */
public class TalkParticipantDB {

    /**
     * The talk's participants in the order they were stored; an empty list when there are none or
     * they can't be read.
     */
    public static ArrayList<TalkParticipantEntity> getTalkParticipants(Context context, Guid talkId) {
        ArrayList<TalkParticipantEntity> participants = new ArrayList<TalkParticipantEntity>();
        if (Guid.isNullOrEmpty(talkId)) {
            return participants;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            try {
                participants = readParticipants(database, talkId);
            } catch (Exception ex) {
                Logger.error("TalkParticipantDB", "Failed to read the participants of a talk", ex);
            } finally {
                database.close();
            }
        }
        return participants;
    }

    /**
     * Stores each participant under its own talk, replacing the row of the same talk and user.
     * Entries without a talk or a user are left out.
     */
    public static void insertOrUpdateTalkParticipants(Context context, List<TalkParticipantEntity> participants) {
        if (participants == null || participants.isEmpty()) {
            return;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            database.beginTransaction();
            try {
                for (TalkParticipantEntity participant : participants) {
                    if (Guid.isNullOrEmpty(participant.TalkId) || Guid.isNullOrEmpty(participant.UserId)) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("TalkId", participant.TalkId.toString());
                    values.put("UserId", participant.UserId.toString());
                    values.put("Role", (participant.Role == null ? TalkParticipantRole.Attendee : participant.Role).toInt());
                    database.replace("TalkParticipant", null, values);
                }
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                Logger.error("TalkParticipantDB", "Failed to store the participants of a talk", ex);
            } finally {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Removes every participant of the talk.
     */
    public static void delete(Context context, Guid talkId) {
        if (Guid.isNullOrEmpty(talkId)) {
            return;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                database.delete("TalkParticipant", "TalkId=?", new String[]{talkId.toString()});
            } catch (Exception ex) {
                Logger.error("TalkParticipantDB", "Failed to delete the participants of a talk", ex);
            } finally {
                database.close();
            }
        }
    }

    /**
     * Reads the participants with a database the caller holds open.
     */
    static ArrayList<TalkParticipantEntity> readParticipants(SQLiteDatabase database, Guid talkId) {
        ArrayList<TalkParticipantEntity> participants = new ArrayList<TalkParticipantEntity>();
        Cursor cursor = database.query("TalkParticipant", null, "TalkId=?", new String[]{talkId.toString()},
                null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                TalkParticipantEntity participant = new TalkParticipantEntity();
                participant.TalkId = talkId;
                participant.UserId = Guid.parse(cursor.getString(cursor.getColumnIndex("UserId")));
                participant.Role = TalkParticipantRole.valueOf(cursor.getInt(cursor.getColumnIndex("Role")));
                participants.add(participant);
            }
        } finally {
            cursor.close();
        }
        return participants;
    }
}
