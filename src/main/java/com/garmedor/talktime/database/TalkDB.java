package com.garmedor.talktime.database;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.log.Logger;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.Date;

/**
 * The stored talks: each with its participants, the summary of its newest message (text, time,
 * send status and id), its unread count, whether the user pinned it and wants notifications, and
 * the earliest unread message that mentions the user. Times are kept as local
 * "yyyy-MM-dd HH:mm:ss.SSS" text.
 */
public class TalkDB {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Every stored talk, the pinned ones first (latest pinned on top), then by the time of their
     * newest message or, without one, of their creation, newest first. Empty when there are none.
     */
    public static ArrayList<TalkEntity> getTalks(Context context) {
        ArrayList<TalkEntity> talks = new ArrayList<TalkEntity>();
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.query("Talk", null, null, null, null, null,
                        "PinnedTime DESC, ifnull(nullif(LastMessageDate, ''), CreatedDate) DESC");
                while (cursor.moveToNext()) {
                    TalkEntity talk = readTalk(cursor);
                    talk.Participants = TalkParticipantDB.readParticipants(database, talk.Id);
                    talks.add(talk);
                }
            } catch (Exception ex) {
                Logger.error("TalkDB", "Failed to read the talks", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }
        return talks;
    }

    /**
     * The stored talk with its participants, or null when it is not stored.
     */
    public static TalkEntity getTalk(Context context, Guid talkId) {
        if (Guid.isNullOrEmpty(talkId)) {
            return null;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.query("Talk", null, "Id=?", new String[]{talkId.toString()}, null, null, null);
                if (!cursor.moveToFirst()) {
                    return null;
                }
                TalkEntity talk = readTalk(cursor);
                talk.Participants = TalkParticipantDB.readParticipants(database, talk.Id);
                return talk;
            } catch (Exception ex) {
                Logger.error("TalkDB", "Failed to read a talk", ex);
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }
    }

    /**
     * Stores the talk's own fields (name, type, picture, creation time, unread count, pinned time,
     * notifications, earliest mention), adding the talk when it is new. The newest-message summary
     * is kept as stored: updateTalkLastMessage writes it. Participants are stored by
     * TalkParticipantDB.
     */
    public static void updateOrInsertTalk(Context context, TalkEntity talk) {
        if (talk == null || Guid.isNullOrEmpty(talk.Id)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Name", talk.Name == null ? "" : talk.Name);
        values.put("Type", (talk.Type == null ? TalkType.OneToOne : talk.Type).toInt());
        values.put("Image", (talk.UserTalk == null || talk.UserTalk.Image == null ? Guid.empty : talk.UserTalk.Image).toString());
        values.put("CreatedDate", DateTimeUtility.getDateTimeString(talk.CreatedDate == null ? new Date() : talk.CreatedDate, DATE_FORMAT));
        values.put("UnReadCount", talk.unreadCount);
        values.put("NeedNotification", talk.isNeedNotifications ? 1 : 0);
        values.put("PinnedTime", talk.pinnedTime == null ? TalkTimeDatabaseHelper.NOT_PINNED_TIME
                : DateTimeUtility.getDateTimeString(talk.pinnedTime, DATE_FORMAT));
        values.put("EarliestAtMeMessageId", talk.earliestAtMeMessageId == null ? "" : talk.earliestAtMeMessageId.toString());
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                if (database.update("Talk", values, "Id=?", new String[]{talk.Id.toString()}) == 0) {
                    values.put("Id", talk.Id.toString());
                    database.insert("Talk", null, values);
                }
            } catch (Exception ex) {
                Logger.error("TalkDB", "Failed to store a talk", ex);
            } finally {
                database.close();
            }
        }
    }

    /**
     * Sets the talk's newest-message summary. A null or empty date keeps the stored time, as for a
     * message still being sent. Returns the number of talks changed.
     */
    public static int updateTalkLastMessage(Context context, Guid talkId, Guid messageId, String text, String date,
                                            MessageSendStatus sendStatus) {
        ContentValues values = new ContentValues();
        values.put("LastMessageId", messageId == null ? "" : messageId.toString());
        values.put("LastMessageText", text == null ? "" : text);
        values.put("SendStatus", sendStatus.toInt());
        if (!TextUtils.isEmpty(date)) {
            values.put("LastMessageDate", date);
        }
        return update(context, talkId, values);
    }

    /**
     * Returns the number of talks changed: 0 when the talk is not stored.
     */
    public static int updateTalkUnreadCount(Context context, Guid talkId, int unreadCount) {
        ContentValues values = new ContentValues();
        values.put("UnReadCount", unreadCount);
        return update(context, talkId, values);
    }

    /**
     * The talk is read: no unread messages and no unread mention of the user.
     */
    public static void clearTalkUnreadCountAndAt(Context context, Guid talkId) {
        ContentValues values = new ContentValues();
        values.put("UnReadCount", 0);
        values.put("EarliestAtMeMessageId", "");
        update(context, talkId, values);
    }

    /**
     * The unread messages of the talks the user wants notifications of, the number the app's badge
     * shows.
     */
    public static int getAllUnreadMessageNumber(Context context) {
        int count = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT ifnull(sum(UnReadCount), 0) FROM Talk WHERE NeedNotification=?",
                        new String[]{"1"});
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception ex) {
                Logger.error("TalkDB", "Failed to count the unread messages", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }
        return count;
    }

    /**
     * Whether the user pinned the talk: its pinned time is later than that of a talk never pinned.
     */
    public static boolean getIsTop(Context context, Guid talkId) {
        String pinnedTime = readText(context, talkId, "PinnedTime");
        return isPinned(DateTimeUtility.covertStringToDate(pinnedTime));
    }

    /**
     * Stores the pinned time the service gave ("yyyy-MM-dd HH:mm:ss.SSS"); the time of a talk never
     * pinned unpins it.
     */
    public static void updatePinnedTime(Context context, Guid talkId, String pinnedTime) {
        Date date = DateTimeUtility.covertStringToDate(pinnedTime);
        ContentValues values = new ContentValues();
        values.put("PinnedTime", isPinned(date) ? DateTimeUtility.getDateTimeString(date, DATE_FORMAT)
                : TalkTimeDatabaseHelper.NOT_PINNED_TIME);
        update(context, talkId, values);
    }

    /**
     * A talk that is not stored counts as one with notifications.
     */
    public static boolean getIsNeedNotification(Context context, Guid talkId) {
        return !"0".equals(readText(context, talkId, "NeedNotification"));
    }

    public static void needNotification(Context context, Guid talkId) {
        ContentValues values = new ContentValues();
        values.put("NeedNotification", 1);
        update(context, talkId, values);
    }

    public static void cancelNeedNotification(Context context, Guid talkId) {
        ContentValues values = new ContentValues();
        values.put("NeedNotification", 0);
        update(context, talkId, values);
    }

    /**
     * Removes the talk; its participants and messages are removed by TalkParticipantDB and
     * MessageDB.
     */
    public static void delete(Context context, Guid talkId) {
        if (Guid.isNullOrEmpty(talkId)) {
            return;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                database.delete("Talk", "Id=?", new String[]{talkId.toString()});
            } catch (Exception ex) {
                Logger.error("TalkDB", "Failed to delete a talk", ex);
            } finally {
                database.close();
            }
        }
    }

    /**
     * The stored one-to-one talk with the user, or Guid.empty when there is none.
     */
    public static Guid QueryMessageTalkId(Context context, Guid targetUserId) {
        if (Guid.isNullOrEmpty(targetUserId)) {
            return Guid.empty;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT Talk.Id FROM Talk JOIN TalkParticipant ON TalkParticipant.TalkId=Talk.Id"
                                + " WHERE Talk.Type=? AND TalkParticipant.UserId=? LIMIT 1",
                        new String[]{String.valueOf(TalkType.OneToOne.toInt()), targetUserId.toString()});
                if (cursor.moveToFirst()) {
                    return Guid.parse(cursor.getString(0));
                }
            } catch (Exception ex) {
                Logger.error("TalkDB", "Failed to find the talk with a user", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }
        return Guid.empty;
    }

    private static boolean isPinned(Date pinnedTime) {
        return pinnedTime != null && TalkEntity.isPinnedTime(DateTimeUtility.getDateTimeString(pinnedTime, DATE_FORMAT));
    }

    private static int update(Context context, Guid talkId, ContentValues values) {
        if (Guid.isNullOrEmpty(talkId)) {
            return 0;
        }
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                result = database.update("Talk", values, "Id=?", new String[]{talkId.toString()});
            } catch (Exception ex) {
                Logger.error("TalkDB", "Failed to update a talk", ex);
            } finally {
                database.close();
            }
        }
        return result;
    }

    private static String readText(Context context, Guid talkId, String column) {
        if (Guid.isNullOrEmpty(talkId)) {
            return null;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.query("Talk", new String[]{column}, "Id=?", new String[]{talkId.toString()}, null, null, null);
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception ex) {
                Logger.error("TalkDB", "Failed to read a talk", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }
        return null;
    }

    private static TalkEntity readTalk(Cursor cursor) {
        TalkEntity talk = new TalkEntity();
        talk.Id = Guid.parse(cursor.getString(cursor.getColumnIndex("Id")));
        talk.Name = cursor.getString(cursor.getColumnIndex("Name"));
        talk.Type = TalkType.valueOf(cursor.getInt(cursor.getColumnIndex("Type")));
        String image = cursor.getString(cursor.getColumnIndex("Image"));
        talk.UserTalk.Image = TextUtils.isEmpty(image) ? Guid.empty : Guid.parse(image);
        talk.CreatedDate = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
        talk.unreadCount = cursor.getInt(cursor.getColumnIndex("UnReadCount"));
        talk.lastMessageText = cursor.getString(cursor.getColumnIndex("LastMessageText"));
        talk.lastMessageDate = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("LastMessageDate")));
        talk.lastMessageSendStatus = MessageSendStatus.valueOf(cursor.getInt(cursor.getColumnIndex("SendStatus")));
        String lastMessageId = cursor.getString(cursor.getColumnIndex("LastMessageId"));
        talk.lastMessageId = TextUtils.isEmpty(lastMessageId) ? null : Guid.parse(lastMessageId);
        talk.isNeedNotifications = cursor.getInt(cursor.getColumnIndex("NeedNotification")) != 0;
        Date pinnedTime = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("PinnedTime")));
        talk.pinnedTime = isPinned(pinnedTime) ? pinnedTime : null;
        String earliestAtMeMessageId = cursor.getString(cursor.getColumnIndex("EarliestAtMeMessageId"));
        talk.earliestAtMeMessageId = TextUtils.isEmpty(earliestAtMeMessageId) ? null : Guid.parse(earliestAtMeMessageId);
        return talk;
    }
}
