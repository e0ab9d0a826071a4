/*
 * Stores and reads chat messages in the SQLite table "Message" through static methods that each
 * open a database from TalkTimeDatabaseHelper, run one insert, update, query or delete, and close
 * it again. Every method holds TalkTimeDatabaseHelper.dbSync for the whole open-use-close span, so
 * these calls run one at a time and one call's close cannot land in the middle of another's work.
 * Rows are keyed by the message Id string and grouped by TalkId, and the read paths sort by
 * OrderId descending and map each row back into a MessageEntity. Failures are logged and turned
 * into a zero, null, false or empty result instead of being thrown.
 */
package com.garmedor.talktime.database;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.log.Logger;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageRecallStatus;
import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.MessageType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageDB{
    /**
     * Returns the new row id from SQLiteDatabase.insert, -1 if SQLite rejects the row, or 0 when a
     * row with the same Id already exists or an exception is caught, so 0 covers both the
     * duplicate case and a caught failure.
     */
    public static long insertMessage(Context context, MessageEntity message, MessageSendStatus sendStatus,boolean read) {
        // A duplicate Id returns 0 without writing; isMessageExist does its own open and close of
        // the database before the insert below opens it again.
        if (isMessageExist(context, message.Id))
            return 0;

        // Stays 0 if the insert throws, because the catch only logs.
        long result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            // Enums are stored as their toInt codes and booleans as 1 or 0, and the read methods
            // reverse this with valueOf and a "== 1" test, so both sides must change together.
            // Read and SendStatus come from the parameters, not from the entity.
            ContentValues values = new ContentValues();
            values.put("Id", message.Id.toString());
            values.put("TalkId", message.TalkId.toString());
            values.put("CreatorUserId", message.CreatorUserId.toString());
            values.put("Type", message.Type.toInt());
            values.put("RecallStatus", message.RecallStatus.toInt());
            values.put("Text", message.Text);
            values.put("SendStatus", sendStatus.toInt());
            values.put("Read", read ? 1 : 0);
            values.put("broadcast", message.broadcast ? 1 : 0);
            values.put("AttachmentsJson", message.AttachmentsJson);
            values.put("MetadataJson", message.MetadataJson);
            Date nowTime = new Date(System.currentTimeMillis());
            // This pattern must match the one passed to covertStringToDate in the read methods;
            // the .SSS part keeps millisecond precision in the stored text.
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            // A message without a CreatedDate is stamped with the current device time, so this
            // path never stores a null CreatedDate.
            if(message.CreatedDate == null)
                values.put("CreatedDate", sdformat.format(nowTime));
            else
                values.put("CreatedDate", sdformat.format(message.CreatedDate));

            // Opening happens outside the try, so an exception from getWritableDatabase propagates
            // to the caller instead of being logged; every method in this class opens the same
            // way.
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                result = database.insert("Message", null,values);
            } catch (Exception ex) {
                // The logged text names opening the database whatever actually failed; the catch
                // only leaves result at 0.
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                // Closing after every call means the next method reopens the database through the
                // helper.
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    /**
     * Rewrites a row's Id from oldMessageId to newMessageId and sets its send status and read flag
     * in one update. Returns the number of rows changed, so 0 means no row had oldMessageId or the
     * update threw; afterwards, lookups by oldMessageId find nothing.
     */
    public static int updateMessage(Context context, Guid oldMessageId, Guid newMessageId, MessageSendStatus sendStatus,boolean read) {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("Id",newMessageId.toString());
            values.put("SendStatus",  sendStatus.toInt());
            values.put("Read",  read ? 1 : 0);
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                // The old Id's string form is bound through "?", so the GUID text is never spliced
                // into the SQL.
                result = database.update("Message",values,"Id=?",new String[]{oldMessageId.toString()});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    /**
     * Changes only RecallStatus for the row with this Id and returns the number of rows changed,
     * which is 0 if the Id is unknown or the update threw.
     */
    public static int updateMessageRecall(Context context, Guid messageId, MessageRecallStatus recallStatus)
    {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("RecallStatus",  recallStatus.toInt());
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                result = database.update("Message",values,"Id=?",new String[]{messageId.toString()});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    /**
     * Sets Read to 0 on a batch of rows chosen by the subquery below and returns how many rows
     * changed.
     */
    public static int updateUnreadCountMessage(Context context, int unreadCount) {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("Read",  0);
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                // The subquery orders by the Id string, not by OrderId, and has no TalkId filter.
                // The count is bound as text and SQLite applies it as the LIMIT: with unreadCount
                // 3 the three largest Id strings in the whole table are marked unread, and with 0
                // nothing changes. A negative value means no limit in SQLite, so every row would
                // become unread.
                result = database.update("Message",values,"Id in (select Id from Message order by Id desc limit ?)",new String[]{String.valueOf(unreadCount)});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    // 按ID索引修改消息内容
    public static int updateMessageAttachment(Context context, Guid messageId, String attachmentsJson)
    {
        // Replaces the whole AttachmentsJson text with the given value, and a null argument stores
        // SQL NULL. Returns rows changed, which is 0 when no row has this Id.
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("AttachmentsJson",  attachmentsJson);
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                result = database.update("Message",values,"Id=?",new String[]{messageId.toString()});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    //更新消息元数据
    public static int updateMessageMetadatajson(Context context, Guid messageId, String metadatajson)
    {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {

            // As with the attachment update, this overwrites the full MetadataJson column rather
            // than merging into it.
            ContentValues values = new ContentValues();
            values.put("MetadataJson",metadatajson);
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                result = database.update("Message",values,"Id=?",new String[]{messageId.toString()});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            } finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    /**
     * Sets the broadcast column to 1 or 0 for one message, matching the "== 1" test used when rows
     * are read back, and returns rows changed.
     */
    public static int updateRecorderBroadCast(Context context, Guid messageId, boolean broadCast) {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("broadcast",broadCast ? 1 : 0);
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                result = database.update("Message",values,"Id=?",new String[]{messageId.toString()});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    //获取最近一条消息
    public static MessageEntity getTopMessage(Context context, Guid talkId){
        // Stays null when the talk has no rows. The early returns inside the try still run the
        // finally block, so the cursor and database are closed on every exit.
        MessageEntity message = null;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;

            try {
                // Sorting by OrderId descending and taking the first row picks the row with the
                // largest OrderId in this talk; all columns of all rows are queried though only
                // one row is used.
                cursor = database.query("Message",
                        null,
                        "TalkId=?",
                        new String[]{talkId.toString()},
                        null,
                        null,
                        "OrderId DESC");
                // A talk with no messages returns null here.
                if (cursor == null || !cursor.moveToFirst())
                    return null;

                message = new MessageEntity();

                // Guid.parse, MessageType.valueOf and the date parser run on raw column text; if
                // any of them throws, the catch below logs it and the method returns null.
                message.Id = Guid.parse(cursor.getString(cursor.getColumnIndex("Id")));
                message.CreatorUserId = Guid.parse(cursor.getString(cursor.getColumnIndex("CreatorUserId")));
                message.AttachmentsJson = cursor.getString(cursor.getColumnIndex("AttachmentsJson"));
                message.MetadataJson = cursor.getString(cursor.getColumnIndex("MetadataJson"));
                message.Type = MessageType.valueOf(cursor.getInt(cursor.getColumnIndex("Type")));
                message.RecallStatus = MessageRecallStatus.valueOf(cursor.getInt(cursor.getColumnIndex("RecallStatus")));
                message.TalkId = Guid.parse(cursor.getString(cursor.getColumnIndex("TalkId")));
                message.CreatedDate = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("CreatedDate")), "yyyy-MM-dd HH:mm:ss.SSS");
                message.Text = cursor.getString(cursor.getColumnIndex("Text"));

                // Any stored value other than 1, including 0, maps to false.
                if (cursor.getInt(cursor.getColumnIndex("Read")) == 1)
                    message.read = true;
                else
                    message.read = false;

                if (cursor.getInt(cursor.getColumnIndex("broadcast")) == 1)
                    message.broadcast = true;
                else
                    message.broadcast = false;

            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
                return null;
            } finally {
                if ((cursor != null) && (!cursor.isClosed()))
                    cursor.close();
                if (database != null)
                    database.close();
            }

            return message;
        }
    }

    /**
     * Returns every message of the talk with the highest OrderId first, each with index set from
     * OrderId. The list is empty, never null, when the talk has no rows.
     */
    public static ArrayList<MessageEntity> getMessages(Context context, Guid talkId) {
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ArrayList<MessageEntity> messages = new ArrayList<>();
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;

            try {
                cursor = database.query("Message",
                        null,
                        "TalkId=?",
                        new String[]{talkId.toString()},
                        null,
                        null,
                        "OrderId DESC");
                if(cursor == null || !cursor.moveToFirst())
                    return messages;

                // A do-while fits here because moveToFirst above already succeeded, so the first
                // row is read before moveToNext is tested.
                do {
                    MessageEntity message = new MessageEntity();
                    message.index = cursor.getLong(cursor.getColumnIndex("OrderId"));

                    message.Id = Guid.parse(cursor.getString(cursor.getColumnIndex("Id")));
                    message.CreatorUserId = Guid.parse(cursor.getString(cursor.getColumnIndex("CreatorUserId")));
                    message.AttachmentsJson = cursor.getString(cursor.getColumnIndex("AttachmentsJson"));
                    message.MetadataJson = cursor.getString(cursor.getColumnIndex("MetadataJson"));
                    message.Type = MessageType.valueOf(cursor.getInt(cursor.getColumnIndex("Type")));
                    message.RecallStatus = MessageRecallStatus.valueOf(cursor.getInt(cursor.getColumnIndex("RecallStatus")));
                    message.TalkId = Guid.parse(cursor.getString(cursor.getColumnIndex("TalkId")));
                    message.CreatedDate = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("CreatedDate")), "yyyy-MM-dd HH:mm:ss.SSS");
                    message.Text = cursor.getString(cursor.getColumnIndex("Text"));

                    if (cursor.getInt(cursor.getColumnIndex("Read")) == 1)
                        message.read = true;
                    else
                        message.read = false;

                    if (cursor.getInt(cursor.getColumnIndex("broadcast")) == 1)
                        message.broadcast = true;
                    else
                        message.broadcast = false;

                    // If a row fails to parse, the catch ends the loop and the returned list holds
                    // only the rows added before it.
                    messages.add(message);
                }
                while (cursor.moveToNext());
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            } finally {
                if ((cursor != null) && (!cursor.isClosed()))
                    cursor.close();
                if (database != null)
                    database.close();
            }

            return messages;
        }
    }
    // 根据消息ID找到具体消息
    public static MessageEntity getMessage(Context context, Guid messageId) {
        // Returns the row with this Id, or null when none exists. The OrderId sort only decides
        // which row comes first when more than one row shares the Id.
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            MessageEntity message = null;
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.query("Message",
                        null,
                        "Id=?",
                        new String[]{messageId.toString()},
                        null,
                        null,
                        "OrderId DESC");
                if (cursor == null || !cursor.moveToFirst())
                    return message;

                message = new MessageEntity();
                // Unlike getTopMessage, this fills index from OrderId.
                message.index = cursor.getLong(cursor.getColumnIndex("OrderId"));
                message.Id = Guid.parse(cursor.getString(cursor.getColumnIndex("Id")));
                message.CreatorUserId = Guid.parse(cursor.getString(cursor.getColumnIndex("CreatorUserId")));
                message.AttachmentsJson = cursor.getString(cursor.getColumnIndex("AttachmentsJson"));
                message.MetadataJson = cursor.getString(cursor.getColumnIndex("MetadataJson"));
                message.Type = MessageType.valueOf(cursor.getInt(cursor.getColumnIndex("Type")));
                message.RecallStatus = MessageRecallStatus.valueOf(cursor.getInt(cursor.getColumnIndex("RecallStatus")));
                message.TalkId = Guid.parse(cursor.getString(cursor.getColumnIndex("TalkId")));
                message.CreatedDate = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("CreatedDate")), "yyyy-MM-dd HH:mm:ss.SSS");
                message.Text = cursor.getString(cursor.getColumnIndex("Text"));
                if (cursor.getInt(cursor.getColumnIndex("Read")) == 1)
                    message.read = true;
                else
                    message.read = false;
                if (cursor.getInt(cursor.getColumnIndex("broadcast")) == 1)
                    message.broadcast = true;
                else
                    message.broadcast = false;
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            } finally {
                if ((cursor != null) && (!cursor.isClosed()))
                    cursor.close();
                if (database != null)
                    database.close();
            }
            return message;
        }
    }

    /**
     * Loads the talk with the highest OrderId first but keeps at most messageCount + 21 entries,
     * because index starts at 0 and a row is added while index <= messageCount + 20. For example,
     * messageCount 40 keeps rows at index 0 through 60, which is 61 messages. The cursor still
     * walks the remaining rows without adding them.
     */
    public static ArrayList<MessageEntity> getMessages(Context context, Guid talkId, int messageCount) {
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            int index = 0;
            // This is the extra number of rows loaded beyond messageCount on each call; with the
            // <= test it yields count + 1 extra entries.
            int count = 20;
            ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;

            try {
                cursor = database.query("Message",
                        null,
                        "TalkId=?",
                        new String[]{talkId.toString()},
                        null,
                        null,
                        "OrderId DESC");

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (index <= messageCount + count) {
                            MessageEntity message = new MessageEntity();
                            message.index = cursor.getLong(cursor.getColumnIndex("OrderId"));
                            message.Id = Guid.parse(cursor.getString(cursor.getColumnIndex("Id")));
                            message.CreatorUserId = Guid.parse(cursor.getString(cursor.getColumnIndex("CreatorUserId")));
                            message.AttachmentsJson = cursor.getString(cursor.getColumnIndex("AttachmentsJson"));
                            message.MetadataJson = cursor.getString(cursor.getColumnIndex("MetadataJson"));
                            message.Type = MessageType.valueOf(cursor.getInt(cursor.getColumnIndex("Type")));
                            message.RecallStatus = MessageRecallStatus.valueOf(cursor.getInt(cursor.getColumnIndex("RecallStatus")));
                            message.TalkId = Guid.parse(cursor.getString(cursor.getColumnIndex("TalkId")));
                            // This date parse uses the one-argument covertStringToDate, whose
                            // pattern is set inside DateTimeUtility, not the explicit "yyyy-MM-dd
                            // HH:mm:ss.SSS" used by the other readers.
                            message.CreatedDate = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                            message.Text = cursor.getString(cursor.getColumnIndex("Text"));

                            if (cursor.getInt(cursor.getColumnIndex("Read")) == 1)
                                message.read = true;
                            else
                                message.read = false;

                            if (cursor.getInt(cursor.getColumnIndex("broadcast")) == 1)
                                message.broadcast = true;
                            else
                                message.broadcast = false;

                            messages.add(message);
                            // index only advances when a row is kept, so once the cap is reached
                            // no later row passes the test.
                            index++;
                        }

                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            } finally {
                if ((cursor != null) && (!cursor.isClosed()))
                    cursor.close();
                if (database != null)
                    database.close();
            }

            return messages;
        }
    }

    /**
     * Returns the SendStatus of the message, or null when no row has this Id or the query throws.
     */
    public static MessageSendStatus getMessageSendStatus(Context context, Guid messageId) {
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            MessageSendStatus status = null;
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;

            try {
                cursor = database.query("Message",
                        null,
                        "Id=?",
                        new String[]{messageId.toString()},
                        null,
                        null,
                        null);

                // Only the first matching row is read, and no sort order is given.
                if (cursor != null && cursor.moveToFirst()) {
                    status = MessageSendStatus.valueOf(cursor.getInt(cursor.getColumnIndex("SendStatus")));
                }
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            } finally {
                if ((cursor != null) && (!cursor.isClosed()))
                    cursor.close();
                if (database != null)
                    database.close();
            }

            return status;
        }
    }

    /**
     * insertMessage uses this to skip duplicates. Returns false both when the Id is absent and
     * when the query throws.
     */
    public static boolean isMessageExist(Context context, Guid messageId) {
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            boolean exist = false;
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;

            try {
                // 消息ID是唯一的GUID,不需要做其它查找条件
                cursor = database.query("Message",
                        null,
                        "Id=?",
                        new String[]{messageId.toString()},
                        null,
                        null,
                        "OrderId DESC");
                // getCount on the full row query decides existence, and any count above zero
                // counts as present.
                if (cursor != null && cursor.getCount() > 0)
                    exist = true;
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            } finally {
                if ((cursor != null) && (!cursor.isClosed()))
                    cursor.close();
                if (database != null)
                    database.close();
            }

            return exist;
        }
    }

    /**
     * Counts rows in this talk whose Read column is 0, and returns 0 if the query throws.
     */
    public static int getUnreadCount(Context context, Guid talkId) {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = null;
            try {
                // Rows with Read stored as anything other than 0 are not counted. The count comes
                // from loading the matching rows, not from a COUNT query.
                if (database != null) {
                    cursor = database.query("Message", null, "TalkId=? and Read=?", new String[]{talkId.toString(), String.valueOf(0)}, null, null, null);
                }
                if (cursor != null) {
                    result = cursor.getCount();
                }
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            } finally {
                if ((cursor != null) && (!cursor.isClosed()))
                    cursor.close();
                if (database != null)
                    database.close();
            }
            return result;
        }
    }

    /**
     * Sets Read to 1 on every row of the talk, including rows already read, so the return value is
     * the talk's row count, not the number newly read.
     */
    public static int setRead(Context context, Guid talkId) {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("Read",  1);
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                result = database.update("Message",values,"TalkId=?",new String[]{talkId.toString()});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    /**
     * Turns this talk's messages that are still Sending into SendFailed and returns how many
     * changed; rows in other states are left alone.
     */
    public static int updateMessagesStatus(Context context, Guid talkId) {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("SendStatus", MessageSendStatus.SendFailed.toInt());
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                // Both statuses are bound as their toInt codes in text form, matching how
                // insertMessage stored them.
                result = database.update("Message",values,"TalkId=? AND SendStatus=?",new String[]{talkId.toString(),String.valueOf(MessageSendStatus.Sending.toInt())});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    /**
     * Makes the same Sending to SendFailed change as updateMessagesStatus, but over every talk;
     * with no Sending rows it returns 0.
     */
    public static int updateAllSendingMessagesStatus(Context context) {
        int result = 0;
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("SendStatus", MessageSendStatus.SendFailed.toInt());
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                result = database.update("Message",values,"SendStatus=?",new String[]{String.valueOf(MessageSendStatus.Sending.toInt())});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
        return result;
    }

    /**
     * Deletes every row of Message and returns nothing, so callers see neither how many rows went
     * nor whether the delete failed.
     */
    public static void clear(Context context) {
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                // Passing null as the where clause makes SQLiteDatabase.delete remove all rows.
                database.delete("Message", null,null);
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
    }

    /**
     * Removes all messages of one talk and discards the row count from delete.
     */
    public static void deleteTalkMessage(Context context, Guid talkId) {
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                database.delete("Message", "TalkId=?", new String[]{talkId.toString()});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
    }

    /**
     * Removes the single row with this Id. An unknown Id deletes nothing, and like the other
     * deletes this returns no count.
     */
    public static void deleteMessage(Context context, Guid messageId) {
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                database.delete("Message", "Id=?",new String[]{messageId.toString()});
            } catch (Exception ex) {
                Logger.error("MessageDB","Failed to open or create database",ex);
            }finally {
                if (database != null)
                    database.close();
            }
        }
    }
}
