/*
 * Saves chat data into the local SQLite tables Talk, Message and TalkParticipant. Every method
 * locks TalkTimeDatabaseHelper.dbSync, opens the writable database through TalkTimeDatabaseHelper,
 * and closes it before returning, so callers need only a Context. The two talk-list methods add or
 * update Talk rows, rebuild participants and may store one last message. The message methods
 * insert or rename Message rows, then point the Talk row at the last list element, and the rest
 * change per-talk status columns or report which talks are already stored. Each writing method
 * runs in one transaction, and any exception is logged and rolls back the whole batch instead of
 * reaching the caller.
 */
package com.garmedor.talktime.database;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkType;
import com.garmedor.talktime.invokeitems.message.GetGroupMessages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Desc:操作对群组所有相关的DB
 */

public class GroupOperationDBUtil {

    /**
     * 更新或新增群组列表(外加最后一条消息和群组成员)
     *
     * @param context
     * @param talks   群组列表
     */
    public static void insertTalkListAndMessageAndParticipant(Context context, List<TalkEntity> talks) {
        // A null or empty list returns before the lock is taken, so no database is opened, no
        // transaction starts and nothing is closed for such a call.
        if (context == null || talks == null || talks.isEmpty()) {
            return;
        }

        // Every method in this class locks the same dbSync object for its whole body. This keeps
        // one method's transaction and its final db.close() from running while another thread is
        // between beginTransaction and endTransaction on the same helper.
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            // This UPDATE leaves LastMessageText, LastMessageDate, SendStatus,
            // EarliestAtMeMessageId and LastMessageId as they are. That is why it is chosen over
            // REPLACE when the Talk row already exists and no new last message is being written:
            // the stored summary survives.
            String updateTalkSql = "update Talk set Name=?,Type=?,Image=?,CreatedDate=?,UnReadCount=?,NeedNotification=?,PinnedTime=? where Id=?";
            // This REPLACE has thirteen placeholders, bound below in the same column order. It is
            // used only when the talk carries a last message, so the Talk row and all of its
            // summary columns are written in one statement.
            String replaceTalkSql = "replace into Talk (Id,Name,Type,Image,CreatedDate,UnReadCount,LastMessageText,LastMessageDate,SendStatus,NeedNotification,EarliestAtMeMessageId,LastMessageId,PinnedTime) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // In SQLite, REPLACE deletes any row that conflicts on a unique key and inserts a
            // fresh one, so columns missing from this list fall back to their defaults. The code
            // runs it only after a lookup found no row with this Id, so no stored summary is lost.
            String replaceNotHaveLastMessageTalkSql = "replace into Talk (Id,Name,Type,Image,CreatedDate,UnReadCount,NeedNotification,PinnedTime) values (?,?,?,?,?,?,?,?)";

            String deleteParticipantSql = "delete from TalkParticipant where TalkId = ?";
            String replaceParticipantSql = "replace into TalkParticipant (TalkId,UserId,Role) values (?,?,?)";
            // This is a plain INSERT, not REPLACE. Every use follows a lookup that found no
            // Message row with the same Id, so a message already stored locally is never
            // overwritten by this statement.
            String insertLastMessageSql = "insert into Message (Id,TalkId,CreatorUserId,Type,RecallStatus,Text,SendStatus,Read,broadcast,AttachmentsJson,CreatedDate,MetadataJson) values (?,?,?,?,?,?,?,?,?,?,?,?)";

            // The handle is opened inside the lock and closed in the finally block, so it never
            // outlives this call.
            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            // At most one query runs per loop pass. The Talk lookup happens only when no last
            // message goes into the Talk row, and the Message lookup only when it does, so the
            // close at the end of each pass releases whichever one was opened.
            Cursor cursor = null;
            // 开始事务
            db.beginTransaction();
            try {
                // Each talk goes through three steps in order: write the Talk row, rebuild its
                // participants, then store its last message when allowed. All talks share one
                // transaction, so an exception in any talk discards the work done for all of them.
                for (TalkEntity talk : talks) {
                    // Talk的未读信息大于1个时不保存Talk的最近一条消息
                    if (talk.unreadCount > 1) {

                        // 首先查询，如果本地不存在数据则新增，如果本地存在数据则更新Talk表
                        cursor = db.query("Talk", null, "Id=?", new String[]{talk.Id.toString()}, null, null, null);
                        // A count above zero means the talk is already stored, so UPDATE changes
                        // only its metadata. For example, with unreadCount 5 the server's last
                        // message is not written, and the summary saved earlier stays in place.
                        if (cursor != null && cursor.getCount() > 0) {
                            // A new statement is compiled for each talk. Bind positions follow the
                            // SET list, and the Id goes in the eighth place for the WHERE clause.
                            SQLiteStatement stmt = db.compileStatement(updateTalkSql);
                            // bindString throws IllegalArgumentException for a null value. A talk
                            // with a null Name therefore ends the loop, the catch logs the
                            // exception, and the finally rolls back every talk in the list.
                            stmt.bindString(1, talk.Name);
                            // Enum values are stored as the decimal text of their toInt() code; a
                            // code of 2, for example, is bound as the string "2".
                            stmt.bindString(2, talk.Type.toInt() + "");
                            // When the talk has no user-talk image, the Guid.empty string is
                            // stored, so the Image column is never bound to null.
                            if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                stmt.bindString(3, talk.UserTalk.Image.toString());
                            } else {
                                stmt.bindString(3, Guid.empty.toString());
                            }
                            // The current time is formatted first and replaced only when the talk
                            // has its own CreatedDate. A missing date therefore becomes the moment
                            // of this sync.
                            String talkCreatedDate = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                            if (talk.CreatedDate != null) {
                                talkCreatedDate = DateTimeUtility.getDateTimeString(talk.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(4, talkCreatedDate);
                            stmt.bindString(5, talk.unreadCount + "");
                            // Booleans are stored as the strings "1" or "0".
                            stmt.bindString(6, talk.isNeedNotifications ? "1" : "0");
                            // An unpinned talk gets TalkTimeDatabaseHelper.NOT_PINNED_TIME, so the
                            // column always receives a string. A non-null pinnedTime is formatted
                            // with the same millisecond pattern as the other date columns.
                            String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                            if (talk.pinnedTime != null) {
                                pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(7, pinnedTime);

                            // If no row had this Id, the UPDATE would change nothing, but the
                            // lookup above has already shown the row exists.
                            stmt.bindString(8, talk.Id.toString());
                            stmt.execute();
                            stmt.clearBindings();
                        } else {
                            // No stored row: the eight-column REPLACE creates one. LastMessageText
                            // and the other summary columns take their defaults, because a talk
                            // with more than one unread message does not store its last message.
                            SQLiteStatement stmt = db.compileStatement(replaceNotHaveLastMessageTalkSql);
                            stmt.bindString(1, talk.Id.toString());
                            stmt.bindString(2, talk.Name);
                            stmt.bindString(3, talk.Type.toInt() + "");

                            if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                stmt.bindString(4, talk.UserTalk.Image.toString());
                            } else {
                                stmt.bindString(4, Guid.empty.toString());
                            }

                            String talkCreatedDate = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                            if (talk.CreatedDate != null) {
                                talkCreatedDate = DateTimeUtility.getDateTimeString(talk.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(5, talkCreatedDate);

                            stmt.bindString(6, talk.unreadCount + "");

                            stmt.bindString(7, talk.isNeedNotifications ? "1" : "0");

                            String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                            if (talk.pinnedTime != null) {
                                pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(8, pinnedTime);

                            stmt.execute();
                            stmt.clearBindings();
                        }

                    } else {
                        // With unreadCount 0 or 1 and a last message present, one REPLACE writes
                        // the Talk row together with its summary whether or not the row existed.
                        // No lookup is needed, because every summary column is in the column list.
                        if (talk.lastMessage != null) {
                            SQLiteStatement stmt = db.compileStatement(replaceTalkSql);
                            stmt.bindString(1, talk.Id.toString());
                            stmt.bindString(2, talk.Name);
                            stmt.bindString(3, talk.Type.toInt() + "");

                            if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                stmt.bindString(4, talk.UserTalk.Image.toString());
                            } else {
                                stmt.bindString(4, Guid.empty.toString());
                            }

                            String talkCreatedDate = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                            if (talk.CreatedDate != null) {
                                talkCreatedDate = DateTimeUtility.getDateTimeString(talk.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(5, talkCreatedDate);

                            stmt.bindString(6, talk.unreadCount + "");

                            // The summary text comes from the last message. A null Text is
                            // rejected by bindString and rolls back the batch.
                            stmt.bindString(7, talk.lastMessage.Text);
                            String lastMessageDate;
                            // LastMessageDate uses the same "yyyy-MM-dd HH:mm:ss.SSS" pattern as
                            // the other date columns. Zero-padded values in this pattern compare
                            // as text in the same order as the times they hold.
                            lastMessageDate = DateTimeUtility.getDateTimeString(talk.lastMessage.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                            stmt.bindString(8, lastMessageDate);
                            // A last message received from the server is recorded as already sent.
                            stmt.bindString(9, MessageSendStatus.Sent.toInt() + "");
                            stmt.bindString(10, talk.isNeedNotifications ? "1" : "0");
                            // A missing id is stored as an empty string instead of null, because
                            // bindString does not accept null.
                            stmt.bindString(11, talk.earliestAtMeMessageId == null ? "" : talk.earliestAtMeMessageId.toString());
                            stmt.bindString(12, talk.lastMessage.Id == null ? "" : talk.lastMessage.Id.toString());

                            String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                            if (talk.pinnedTime != null) {
                                pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(13, pinnedTime);

                            stmt.execute();
                            stmt.clearBindings();
                        } else {
                            // 首先查询，如果本地不存在数据则新增，如果本地存在数据则更新Talk表
                            cursor = db.query("Talk", null, "Id=?", new String[]{talk.Id.toString()}, null, null, null);
                            // No last message to store: an existing row is only updated, so its
                            // saved summary survives, and a missing row is created by the shorter
                            // REPLACE with default summary columns.
                            if (cursor != null && cursor.getCount() > 0) {
                                SQLiteStatement stmt = db.compileStatement(updateTalkSql);
                                stmt.bindString(1, talk.Name);
                                stmt.bindString(2, talk.Type.toInt() + "");
                                if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                    stmt.bindString(3, talk.UserTalk.Image.toString());
                                } else {
                                    stmt.bindString(3, Guid.empty.toString());
                                }
                                String talkCreatedDate = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                                if (talk.CreatedDate != null) {
                                    talkCreatedDate = DateTimeUtility.getDateTimeString(talk.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                                }
                                stmt.bindString(4, talkCreatedDate);
                                stmt.bindString(5, talk.unreadCount + "");
                                stmt.bindString(6, talk.isNeedNotifications ? "1" : "0");
                                String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                                if (talk.pinnedTime != null) {
                                    pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                                }
                                stmt.bindString(7, pinnedTime);

                                stmt.bindString(8, talk.Id.toString());
                                stmt.execute();
                                stmt.clearBindings();
                            } else {
                                SQLiteStatement stmt = db.compileStatement(replaceNotHaveLastMessageTalkSql);
                                stmt.bindString(1, talk.Id.toString());
                                stmt.bindString(2, talk.Name);
                                stmt.bindString(3, talk.Type.toInt() + "");

                                if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                    stmt.bindString(4, talk.UserTalk.Image.toString());
                                } else {
                                    stmt.bindString(4, Guid.empty.toString());
                                }

                                String talkCreatedDate = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                                if (talk.CreatedDate != null) {
                                    talkCreatedDate = DateTimeUtility.getDateTimeString(talk.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                                }
                                stmt.bindString(5, talkCreatedDate);

                                stmt.bindString(6, talk.unreadCount + "");

                                stmt.bindString(7, talk.isNeedNotifications ? "1" : "0");

                                String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                                if (talk.pinnedTime != null) {
                                    pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                                }
                                stmt.bindString(8, pinnedTime);

                                stmt.execute();
                                stmt.clearBindings();
                            }
                        }
                    }

                    // 如果是群组，先删除以前的所有群组成员，然后再插入新的群组成员列表
                    if (talk.Type.equals(TalkType.Group)) {
                        // For a group, deleting first removes members who have left; the loop
                        // below then writes the current list. Talks of other types skip this
                        // delete, so their stored participants are only added to or overwritten
                        // where REPLACE finds a key conflict.
                        SQLiteStatement stmt = db.compileStatement(deleteParticipantSql);
                        stmt.bindString(1, talk.Id.toString());
                        stmt.execute();
                        stmt.clearBindings();
                    }

                    // If a group arrives with a null or empty participant list, the delete above
                    // has already run, so the group ends up with no stored members.
                    if (talk.Participants != null && talk.Participants.size() > 0) {
                        // One statement is compiled per talk and reused for every member, which is
                        // why clearBindings runs after each execute.
                        SQLiteStatement stmt = db.compileStatement(replaceParticipantSql);
                        for (TalkParticipantEntity item : talk.Participants) {
                            // Each row uses the participant's own TalkId rather than talk.Id, so
                            // the row is filed under whatever talk the participant entity names.
                            stmt.bindString(1, item.TalkId.toString());
                            stmt.bindString(2, item.UserId.toString());
                            stmt.bindString(3, item.Role.toInt() + "");

                            stmt.execute();
                            stmt.clearBindings();
                        }
                    }

                    // Talk的未读信息不大于1个时才保存Talk的最近一条消息
                    if (talk.unreadCount <= 1) {
                        // 更新最后一条消息,如果存在了,则不更新，如果是第一次获取的话，则插入
                        if (talk.lastMessage != null) {
                            // The last message is inserted only if no Message row has its Id; a
                            // stored copy is left exactly as it is. The ORDER BY does not affect
                            // the row count that decides this.
                            cursor = db.query("Message", null, "Id=?", new String[]{talk.lastMessage.Id.toString()}, null, null, "OrderId DESC");
                            if (cursor != null && cursor.getCount() <= 0) {
                                SQLiteStatement stmt = db.compileStatement(insertLastMessageSql);
                                MessageEntity item = talk.lastMessage;
                                // Id, TalkId and CreatorUserId are dereferenced with no null
                                // check, so a null in any of them throws and rolls back the batch.
                                stmt.bindString(1, item.Id.toString());
                                stmt.bindString(2, item.TalkId.toString());
                                stmt.bindString(3, item.CreatorUserId.toString());
                                stmt.bindString(4, item.Type.toInt() + "");
                                stmt.bindString(5, item.RecallStatus.toInt() + "");
                                stmt.bindString(6, item.Text);
                                stmt.bindString(7, MessageSendStatus.Sent.toInt() + "");
                                // Read is set to 1, so a last message saved this way counts as
                                // read locally.
                                stmt.bindString(8, "1");
                                stmt.bindString(9, item.broadcast ? "1" : "0");
                                stmt.bindString(10, item.AttachmentsJson);
                                Date date = new Date(System.currentTimeMillis());
                                String dateString;
                                // A new SimpleDateFormat is built for each message. It formats in
                                // the JVM's default time zone, and a missing CreatedDate falls
                                // back to the current time.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                if (item.CreatedDate == null) {
                                    dateString = format.format(date);
                                } else {
                                    dateString = format.format(item.CreatedDate);
                                }

                                stmt.bindString(11, dateString);
                                stmt.bindString(12, item.MetadataJson);

                                stmt.execute();
                                stmt.clearBindings();
                            }
                        }
                    }

                    // Closing at the end of each pass releases the single cursor that pass opened
                    // before the next talk reassigns the variable.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // 设置事务处理成功，不设置会自动回滚不提交
                db.setTransactionSuccessful();

                // 处理完成
                db.endTransaction();
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {
                // 关闭Cursor
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                // An exception above skips endTransaction; ending the transaction here rolls it
                // back, so the closed database holds no lock.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 更新或新增群组列表(外加最后一条消息和群组成员)
     *
     * @param context
     * @param talks   群组列表
     */
    public static void insertNewTalkListAndMessageAndParticipant(Context context, List<TalkEntity> talks) {
        // This method has the same guards, lock and transaction handling as the list method above.
        // The differences are that syncCount, not unreadCount, picks the branch, and that its
        // short REPLACE leaves out UnReadCount.
        if (context == null || talks == null || talks.isEmpty()) {
            return;
        }

        synchronized (TalkTimeDatabaseHelper.dbSync) {
            String updateTalkSql = "update Talk set Name=?,Type=?,Image=?,CreatedDate=?,UnReadCount=?,NeedNotification=?,PinnedTime=? where Id=?";
            String replaceTalkSql = "replace into Talk (Id,Name,Type,Image,CreatedDate,UnReadCount,LastMessageText,LastMessageDate,SendStatus,NeedNotification,EarliestAtMeMessageId,LastMessageId,PinnedTime) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Unlike the short REPLACE in the first list method, this one has no UnReadCount
            // column. A newly created row therefore takes that column's default instead of
            // talk.unreadCount.
            String replaceNotHaveLastMessageTalkSql = "replace into Talk (Id,Name,Type,Image,CreatedDate,NeedNotification,PinnedTime) values (?,?,?,?,?,?,?)";

            String deleteParticipantSql = "delete from TalkParticipant where TalkId = ?";
            String replaceParticipantSql = "replace into TalkParticipant (TalkId,UserId,Role) values (?,?,?)";
            // In this column list Text comes before RecallStatus, and the bindings at positions 5
            // and 6 below follow that order.
            String insertLastMessageSql = "insert into Message (Id,TalkId,CreatorUserId,Type,Text,RecallStatus,SendStatus,Read,broadcast,AttachmentsJson,CreatedDate,MetadataJson) values (?,?,?,?,?,?,?,?,?,?,?,?)";

            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            Cursor cursor = null;
            // 开始事务
            db.beginTransaction();
            try {
                for (TalkEntity talk : talks) {
                    // 首先查询，如果本地不存在数据则新增，如果本地存在数据则更新Talk表
                    cursor = db.query("Talk", null, "Id=?", new String[]{talk.Id.toString()}, null, null, null);
                    // The Talk lookup above runs for every talk before this branch, so both
                    // branches can use its row count. A syncCount above 1 writes metadata only:
                    // for example, syncCount 2 with a stored row updates it, and without one
                    // creates it with default summary columns.
                    if (talk.syncCount > 1) {
                        if (cursor != null && cursor.getCount() > 0) {
                            SQLiteStatement stmt = db.compileStatement(updateTalkSql);
                            stmt.bindString(1, talk.Name);
                            stmt.bindString(2, talk.Type.toInt() + "");
                            if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                stmt.bindString(3, talk.UserTalk.Image.toString());
                            } else {
                                stmt.bindString(3, Guid.empty.toString());
                            }
                            String talkCreatedDate = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                            if (talk.CreatedDate != null) {
                                talkCreatedDate = DateTimeUtility.getDateTimeString(talk.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(4, talkCreatedDate);
                            stmt.bindString(5, talk.unreadCount + "");
                            stmt.bindString(6, talk.isNeedNotifications ? "1" : "0");
                            String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                            if (talk.pinnedTime != null) {
                                pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(7, pinnedTime);

                            stmt.bindString(8, talk.Id.toString());
                            stmt.execute();
                            stmt.clearBindings();
                        } else {
                            SQLiteStatement stmt = db.compileStatement(replaceNotHaveLastMessageTalkSql);
                            stmt.bindString(1, talk.Id.toString());
                            stmt.bindString(2, talk.Name);
                            stmt.bindString(3, talk.Type.toInt() + "");

                            if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                stmt.bindString(4, talk.UserTalk.Image.toString());
                            } else {
                                stmt.bindString(4, Guid.empty.toString());
                            }

                            // This branch formats CreatedDate with the one-argument
                            // DateTimeUtility overload, so its pattern is set inside
                            // DateTimeUtility, not by the pattern string passed elsewhere in this
                            // method.
                            String talkCreatedDate =  DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()));
                            if (talk.CreatedDate != null) {
                                talkCreatedDate =  DateTimeUtility.getDateTimeString(talk.CreatedDate);
                            }
                            stmt.bindString(5, talkCreatedDate);
                            stmt.bindString(6, talk.isNeedNotifications ? "1" : "0");
                            String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                            if (talk.pinnedTime != null) {
                                pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(7, pinnedTime);

                            stmt.execute();
                            stmt.clearBindings();
                        }

                    } else {
                        // With syncCount 0 or 1 and a last message, the summary is written with
                        // REPLACE whatever the lookup returned. Here UnReadCount is included,
                        // taken from talk.unreadCount.
                        if (talk.lastMessage != null) {    //如果为null的话，只存Talk，不存最后一条
                            SQLiteStatement stmt = db.compileStatement(replaceTalkSql);
                            stmt.bindString(1, talk.Id.toString());
                            stmt.bindString(2, talk.Name);
                            stmt.bindString(3, talk.Type.toInt() + "");

                            if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                stmt.bindString(4, talk.UserTalk.Image.toString());
                            } else {
                                stmt.bindString(4, Guid.empty.toString());
                            }

                            String talkCreatedDate =  DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()));
                            if (talk.CreatedDate != null) {
                                talkCreatedDate =  DateTimeUtility.getDateTimeString(talk.CreatedDate);
                            }
                            stmt.bindString(5, talkCreatedDate);

                            stmt.bindString(6, talk.unreadCount + "");

                            stmt.bindString(7, talk.lastMessage.Text);
                            String lastMessageDate;
                            lastMessageDate = DateTimeUtility.getDateTimeString(talk.lastMessage.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                            stmt.bindString(8, lastMessageDate);
                            stmt.bindString(9, MessageSendStatus.Sent.toInt() + "");
                            stmt.bindString(10, talk.isNeedNotifications ? "1" : "0");
                            stmt.bindString(11, talk.earliestAtMeMessageId == null ? "" : talk.earliestAtMeMessageId.toString());
                            stmt.bindString(12, talk.lastMessage.Id == null ? "" : talk.lastMessage.Id.toString());
                            String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                            if (talk.pinnedTime != null) {
                                pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(13, pinnedTime);

                            stmt.execute();
                            stmt.clearBindings();
                        } else if (cursor != null && cursor.getCount() > 0) {
                            SQLiteStatement stmt = db.compileStatement(updateTalkSql);
                            stmt.bindString(1, talk.Name);
                            stmt.bindString(2, talk.Type.toInt() + "");
                            if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                stmt.bindString(3, talk.UserTalk.Image.toString());
                            } else {
                                stmt.bindString(3, Guid.empty.toString());
                            }
                            String talkCreatedDate = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                            if (talk.CreatedDate != null) {
                                talkCreatedDate = DateTimeUtility.getDateTimeString(talk.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(4, talkCreatedDate);
                            stmt.bindString(5, talk.unreadCount + "");
                            stmt.bindString(6, talk.isNeedNotifications ? "1" : "0");
                            String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                            if (talk.pinnedTime != null) {
                                pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(7, pinnedTime);

                            stmt.bindString(8, talk.Id.toString());
                            stmt.execute();
                            stmt.clearBindings();
                        } else {
                            // No last message and no stored row: the short REPLACE creates the
                            // row, and UnReadCount is left at its default because it is not in the
                            // column list.
                            SQLiteStatement stmt = db.compileStatement(replaceNotHaveLastMessageTalkSql);
                            stmt.bindString(1, talk.Id.toString());
                            stmt.bindString(2, talk.Name);
                            stmt.bindString(3, talk.Type.toInt() + "");

                            if (talk.UserTalk != null && talk.UserTalk.Image != null) {
                                stmt.bindString(4, talk.UserTalk.Image.toString());
                            } else {
                                stmt.bindString(4, Guid.empty.toString());
                            }

                            String talkCreatedDate =  DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()));
                            if (talk.CreatedDate != null) {
                                talkCreatedDate =  DateTimeUtility.getDateTimeString(talk.CreatedDate);
                            }
                            stmt.bindString(5, talkCreatedDate);
                            stmt.bindString(6, talk.isNeedNotifications ? "1" : "0");
                            String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                            if (talk.pinnedTime != null) {
                                pinnedTime = DateTimeUtility.getDateTimeString(talk.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                            }
                            stmt.bindString(7, pinnedTime);

                            stmt.execute();
                            stmt.clearBindings();
                        }
                    }

                    // 如果是群组，先删除以前的所有群组成员，然后再插入新的群组成员列表
                    if (talk.Type.equals(TalkType.Group)) {
                        // Participants are rebuilt the same way as in the first list method:
                        // delete for groups, then write the listed members.
                        SQLiteStatement stmt = db.compileStatement(deleteParticipantSql);
                        stmt.bindString(1, talk.Id.toString());
                        stmt.execute();
                        stmt.clearBindings();
                    }

                    if (talk.Participants != null && talk.Participants.size() > 0) {
                        SQLiteStatement stmt = db.compileStatement(replaceParticipantSql);
                        for (TalkParticipantEntity item : talk.Participants) {
                            stmt.bindString(1, item.TalkId.toString());
                            stmt.bindString(2, item.UserId.toString());
                            stmt.bindString(3, item.Role.toInt() + "");

                            stmt.execute();
                            stmt.clearBindings();
                        }
                    }

                    // This uses the same test as the branch above, so a talk whose Talk row
                    // received the summary also gets the matching Message row; with syncCount 3,
                    // neither is written.
                    if (talk.syncCount <= 1) {
                        // 更新最后一条消息,如果存在了,则不更新，如果是第一次获取的话，则插入
                        if (talk.lastMessage != null) {
                            // Looks up the last message by Id; the close just below releases this
                            // query's cursor.
                            cursor = db.query("Message", null, "Id=?", new String[]{talk.lastMessage.Id.toString()}, null, null, "OrderId DESC");
                            if (cursor != null && cursor.getCount() <= 0) {
                                SQLiteStatement stmt = db.compileStatement(insertLastMessageSql);
                                MessageEntity item = talk.lastMessage;
                                stmt.bindString(1, item.Id.toString());
                                stmt.bindString(2, item.TalkId.toString());
                                stmt.bindString(3, item.CreatorUserId.toString());
                                stmt.bindString(4, item.Type.toInt() + "");
                                stmt.bindString(5, item.Text);
                                stmt.bindString(6, item.RecallStatus.toInt() + "");
                                stmt.bindString(7, MessageSendStatus.Sent.toInt() + "");
                                stmt.bindString(8, "1");
                                stmt.bindString(9, item.broadcast ? "1" : "0");
                                stmt.bindString(10, item.AttachmentsJson);
                                Date date = new Date(System.currentTimeMillis());
                                String dateString;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                if (item.CreatedDate == null) {
                                    dateString = format.format(date);
                                } else {
                                    dateString = format.format(item.CreatedDate);
                                }

                                stmt.bindString(11, dateString);
                                stmt.bindString(12, item.MetadataJson);

                                stmt.execute();
                                stmt.clearBindings();
                            }
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }

                }
                // 设置事务处理成功，不设置会自动回滚不提交
                db.setTransactionSuccessful();
                // 处理完成
                db.endTransaction();
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {
                // 关闭Cursor
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                // An exception above skips endTransaction; ending the transaction here rolls it
                // back, so the closed database holds no lock.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 插入同步消息，并更新Talk表最新的一条消息
     *
     * @param context
     * @param groupMessagesList 群组消息列表
     */
    public static void insertAllNewMessageAndUpdateTalkLastMessage(Context context, ArrayList<GetGroupMessages.GroupMessages> groupMessagesList) {
        // A null or empty group list returns before the database is opened.
        if (context == null || groupMessagesList == null || groupMessagesList.isEmpty()) {
            return;
        }

        synchronized (TalkTimeDatabaseHelper.dbSync) {
            // UnReadCount is written together with the summary columns. Because this is an UPDATE,
            // a talk with no stored Talk row gets its messages inserted but no summary.
            String updateLastMessageSql = "update Talk set UnReadCount=?,LastMessageText=?,LastMessageDate=?,SendStatus=?,EarliestAtMeMessageId=?,LastMessageId=? where Id=?";
            String insertMessageSql = "insert into Message (Id,TalkId,CreatorUserId,Type,RecallStatus,Text,SendStatus,Read,broadcast,AttachmentsJson,CreatedDate,MetadataJson) values (?,?,?,?,?,?,?,?,?,?,?,?)";

            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            Cursor cursor = null;
            // 开始事务
            db.beginTransaction();
            try {
                for (GetGroupMessages.GroupMessages item : groupMessagesList) {
                    // item.messages is used with no null check. A null list throws here, and the
                    // catch and finally roll back the messages of every group.
                    ArrayList<MessageEntity> newMessagesList = item.messages;
                    // A group with no messages is skipped completely, so its Talk row keeps its
                    // earlier unread count and summary.
                    if (newMessagesList.isEmpty()) {
                        continue;
                    }

                    // 插入Message表
                    for (MessageEntity message : newMessagesList) {
                        // Messages are matched by Id and stored ones are skipped, so running the
                        // same sync twice inserts each message once. The Talk summary is still
                        // rewritten every time.
                        cursor = db.query("Message", null, "Id=?", new String[]{message.Id.toString()}, null, null, "OrderId DESC");
                        if (cursor != null && cursor.getCount() <= 0) {
                            SQLiteStatement stmt = db.compileStatement(insertMessageSql);
                            stmt.bindString(1, message.Id.toString());
                            stmt.bindString(2, message.TalkId.toString());
                            stmt.bindString(3, message.CreatorUserId.toString());
                            stmt.bindString(4, message.Type.toInt() + "");
                            stmt.bindString(5, message.RecallStatus.toInt() + "");
                            stmt.bindString(6, message.Text);
                            stmt.bindString(7, MessageSendStatus.Sent.toInt() + "");
                            stmt.bindString(8, "1");
                            stmt.bindString(9, message.broadcast ? "1" : "0");
                            stmt.bindString(10, message.AttachmentsJson);
                            Date date = new Date(System.currentTimeMillis());
                            String dateString;
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            if (message.CreatedDate == null) {
                                dateString = format.format(date);
                            } else {
                                dateString = format.format(message.CreatedDate);
                            }

                            stmt.bindString(11, dateString);
                            stmt.bindString(12, message.MetadataJson);

                            stmt.execute();
                            stmt.clearBindings();
                        }
                        // Each message's cursor is closed before the next query reassigns the
                        // variable.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // 更新Talk表的最后一条消息
                    MessageEntity lastMessage = newMessagesList.get(newMessagesList.size() - 1);
                    // The last list element is treated as the newest, and no dates are compared.
                    // With three messages, the one at index 2 becomes the summary even if an
                    // earlier element has a later CreatedDate.
                    SQLiteStatement stmt = db.compileStatement(updateLastMessageSql);

                    stmt.bindString(1, item.unreadCount + "");
                    stmt.bindString(2, lastMessage.Text);

                    String lastMessageDate = DateTimeUtility.getDateTimeString(lastMessage.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");

                    stmt.bindString(3, lastMessageDate);
                    stmt.bindString(4, MessageSendStatus.Sent.toInt() + "");
                    stmt.bindString(5, item.earliestAtMeMessageId == null ? "" : item.earliestAtMeMessageId.toString());
                    stmt.bindString(6, lastMessage.Id == null ? "" : lastMessage.Id.toString());
                    // The WHERE clause uses the last message's TalkId, so the updated Talk row is
                    // the one that message belongs to, not one taken from the group item.
                    stmt.bindString(7, lastMessage.TalkId.toString());

                    stmt.execute();
                    stmt.clearBindings();

                }

                // 设置事务处理成功，不设置会自动回滚不提交
                db.setTransactionSuccessful();
                // 处理完成
                db.endTransaction();
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {
                // 关闭Cursor
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                // An exception above skips endTransaction; ending the transaction here rolls it
                // back, so the closed database holds no lock.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 插入同步消息，并更新Talk表最新的一条消息
     *
     * @param context
     * @param newMessagesList       更新的消息列表
     * @param earliestAtMeMessageId
     */
    public static void insertAllNewMessageAndUpdateTalkLastMessage2(Context context, ArrayList<MessageEntity> newMessagesList, Guid earliestAtMeMessageId) {
        // Returns early on a null context or a null or empty list. The whole list is treated as
        // messages of one talk.
        if (context == null || newMessagesList == null || newMessagesList.isEmpty()) {
            return;
        }

        synchronized (TalkTimeDatabaseHelper.dbSync) {
            // This variant leaves UnReadCount unchanged and takes the mention id from the caller
            // instead of from a group item.
            String updateLastMessageSql = "update Talk set LastMessageText=?,LastMessageDate=?,SendStatus=?,EarliestAtMeMessageId=?,LastMessageId=? where Id=?";
            String insertMessageSql = "insert into Message (Id,TalkId,CreatorUserId,Type,RecallStatus,Text,SendStatus,Read,broadcast,AttachmentsJson,CreatedDate,MetadataJson) values (?,?,?,?,?,?,?,?,?,?,?,?)";
            // Setting Id to the value it is matched on keeps the row's key. The real effect is to
            // mark the message sent and read and to refresh its recall status and date.
            String updateMessageSql = "update Message set Id=?,SendStatus=?,RecallStatus=?,CreatedDate=?,Read=? where Id=?";

            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            Cursor cursor = null;
            // 开始事务
            db.beginTransaction();
            try {
                if (!newMessagesList.isEmpty()) {
                    // 插入Message表
                    for (MessageEntity message : newMessagesList) {
                        // Unlike the group sync, a message that is already stored is updated
                        // instead of skipped, so the local copy picks up the server's recall
                        // status and CreatedDate.
                        cursor = db.query("Message", null, "Id=?", new String[]{message.Id.toString()}, null, null, "OrderId DESC");
                        // If the query returns a null cursor, the message is neither inserted nor
                        // updated.
                        if (cursor != null) {
                            if (cursor.getCount() <= 0) {
                                SQLiteStatement insertMessageStm = db.compileStatement(insertMessageSql);
                                insertMessageStm.bindString(1, message.Id.toString());
                                insertMessageStm.bindString(2, message.TalkId.toString());
                                insertMessageStm.bindString(3, message.CreatorUserId.toString());
                                insertMessageStm.bindString(4, message.Type.toInt() + "");
                                insertMessageStm.bindString(5, message.RecallStatus.toInt() + "");
                                insertMessageStm.bindString(6, message.Text);
                                insertMessageStm.bindString(7, MessageSendStatus.Sent.toInt() + "");
                                insertMessageStm.bindString(8, "1");
                                insertMessageStm.bindString(9, message.broadcast ? "1" : "0");
                                insertMessageStm.bindString(10, message.AttachmentsJson);
                                Date date = new Date(System.currentTimeMillis());
                                String dateString;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                if (message.CreatedDate == null) {
                                    dateString = format.format(date);
                                } else {
                                    dateString = format.format(message.CreatedDate);
                                }

                                insertMessageStm.bindString(11, dateString);
                                insertMessageStm.bindString(12, message.MetadataJson);

                                insertMessageStm.execute();
                                insertMessageStm.clearBindings();
                            } else {
                                SQLiteStatement updateMessageStm = db.compileStatement(updateMessageSql);
                                updateMessageStm.bindString(1, message.Id.toString());
                                updateMessageStm.bindString(2, MessageSendStatus.Sent.toInt() + "");
                                updateMessageStm.bindString(3, message.RecallStatus.toInt() + "");
                                String dateString;
                                if (message.CreatedDate == null) {
                                    // A message with no CreatedDate gets the current time.
                                    dateString = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                                } else {
                                    dateString = DateTimeUtility.getDateTimeString(message.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                                }
                                updateMessageStm.bindString(4, dateString);
                                updateMessageStm.bindString(5, "1");
                                updateMessageStm.bindString(6, message.Id.toString());

                                updateMessageStm.execute();
                                updateMessageStm.clearBindings();
                            }
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // 更新Talk表的最后一条消息
                    MessageEntity lastMessage = newMessagesList.get(newMessagesList.size() - 1);
                    // As in the group version, the last list element supplies the summary; the
                    // lookup results above do not change which message that is.
                    SQLiteStatement updateLastMessageStm = db.compileStatement(updateLastMessageSql);

                    updateLastMessageStm.bindString(1, lastMessage.Text);
                    String lastMessageDate = DateTimeUtility.getDateTimeString(lastMessage.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                    updateLastMessageStm.bindString(2, lastMessageDate);
                    updateLastMessageStm.bindString(3, MessageSendStatus.Sent.toInt() + "");
                    // A null earliestAtMeMessageId overwrites the stored mention id with an empty
                    // string, so a caller that wants to keep it must pass the current value.
                    updateLastMessageStm.bindString(4, earliestAtMeMessageId == null ? "" : earliestAtMeMessageId.toString());
                    updateLastMessageStm.bindString(5, lastMessage.Id == null ? "" : lastMessage.Id.toString());
                    updateLastMessageStm.bindString(6, lastMessage.TalkId.toString());

                    updateLastMessageStm.execute();
                    updateLastMessageStm.clearBindings();
                }

                // 设置事务处理成功，不设置会自动回滚不提交
                db.setTransactionSuccessful();
                // 处理完成
                db.endTransaction();
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {
                // 关闭Cursor
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                // An exception above skips endTransaction; ending the transaction here rolls it
                // back, so the closed database holds no lock.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Matches a message created on this device with its server copy: oldMessageId names the local
     * row and createMessageId the id that came back for it. Depending on whether a row with the
     * server id exists, the local row is renamed, deleted or left alone, and other listed messages
     * that are not stored yet are inserted. The Talk summary then points at the last list element,
     * using its text, date and Id.
     */
    public static void insertAllNewMessageAndUpdateTalkLastMessageForCreateMessage(Context context, ArrayList<MessageEntity> newMessagesList, Guid oldMessageId, Guid createMessageId, Date createMessageDate) {
        if (context == null || newMessagesList == null || newMessagesList.isEmpty()) {
            return;
        }

        synchronized (TalkTimeDatabaseHelper.dbSync) {
            String updateLastMessageSql = "update Talk set LastMessageText=?,LastMessageDate=?,SendStatus=?,LastMessageId=? where Id=?";
            String insertMessageSql = "insert into Message (Id,TalkId,CreatorUserId,Type,RecallStatus,Text,SendStatus,Read,broadcast,AttachmentsJson,CreatedDate,MetadataJson) values (?,?,?,?,?,?,?,?,?,?,?,?)";
            String deleteMessageSql = "delete from Message where Id=?";
            // Renames a row by matching its old Id and writing the new one. Every other column,
            // OrderId included, stays as stored apart from the values set here.
            String updateMessageSql = "update Message set Id=?,SendStatus=?,CreatedDate=?,Read=? where Id=?";

            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            Cursor cursor = null;
            // 开始事务
            db.beginTransaction();
            try {
                // A single returned message is handled as a possible rename of the local row. A
                // longer list inserts every missing message, and for the created message it first
                // deletes the local copy.
                if (newMessagesList.size() == 1) {
                    MessageEntity message = newMessagesList.get(0);

                    cursor = db.query("Message", null, "Id=?", new String[]{message.Id.toString()}, null, null, "OrderId DESC");
                    if (cursor != null) {
                        if (cursor.getCount() <= 0) {
                            // The server id is not stored yet and this is the created message: the
                            // row under oldMessageId is rewritten in place to carry
                            // createMessageId, marked sent and read, with the server date or else
                            // the current time.
                            if (message.Id.equals(createMessageId)) {
                                SQLiteStatement updateMessageStm = db.compileStatement(updateMessageSql);
                                updateMessageStm.bindString(1, createMessageId.toString());
                                updateMessageStm.bindString(2, MessageSendStatus.Sent.toInt() + "");
                                String dateString;
                                if (message.CreatedDate == null) {
                                    dateString = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");
                                } else {
                                    dateString = DateTimeUtility.getDateTimeString(message.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                                }
                                updateMessageStm.bindString(3, dateString);
                                updateMessageStm.bindString(4, "1");
                                // If no row has oldMessageId, this UPDATE changes nothing, and no
                                // Message row is written for the server id.
                                updateMessageStm.bindString(5, oldMessageId.toString());

                                updateMessageStm.execute();
                                updateMessageStm.clearBindings();
                            } else {
                                // A missing message that is not the created one is inserted as
                                // sent and read.
                                SQLiteStatement insertMessageStm = db.compileStatement(insertMessageSql);
                                insertMessageStm.bindString(1, message.Id.toString());
                                insertMessageStm.bindString(2, message.TalkId.toString());
                                insertMessageStm.bindString(3, message.CreatorUserId.toString());
                                insertMessageStm.bindString(4, message.Type.toInt() + "");
                                insertMessageStm.bindString(5, message.RecallStatus.toInt() + "");
                                insertMessageStm.bindString(6, message.Text);
                                insertMessageStm.bindString(7, MessageSendStatus.Sent.toInt() + "");
                                insertMessageStm.bindString(8, "1");
                                insertMessageStm.bindString(9, message.broadcast ? "1" : "0");
                                insertMessageStm.bindString(10, message.AttachmentsJson);
                                Date date = new Date(System.currentTimeMillis());
                                String dateString;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                if (message.CreatedDate == null) {
                                    dateString = format.format(date);
                                } else {
                                    dateString = format.format(message.CreatedDate);
                                }

                                insertMessageStm.bindString(11, dateString);
                                insertMessageStm.bindString(12, message.MetadataJson);

                                insertMessageStm.execute();
                                insertMessageStm.clearBindings();
                            }
                        } else {
                            // The server copy is already stored, so the local row under
                            // oldMessageId is deleted to leave one copy. A stored message that is
                            // not the created one is left unchanged.
                            if (message.Id.equals(createMessageId)) {
                                SQLiteStatement deleteMessageStmt = db.compileStatement(deleteMessageSql);
                                deleteMessageStmt.bindString(1, oldMessageId.toString());

                                deleteMessageStmt.execute();
                                deleteMessageStmt.clearBindings();
                            }
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } else {
                    // 插入Message表
                    for (MessageEntity message : newMessagesList) {
                        cursor = db.query("Message", null, "Id=?", new String[]{message.Id.toString()}, null, null, "OrderId DESC");
                        if (cursor != null) {
                            if (cursor.getCount() <= 0) {
                                // In the multi-message path the local row is deleted and the
                                // server data is then inserted, so the created message's row is
                                // rebuilt from the server copy instead of renamed.
                                if (message.Id.equals(createMessageId)) {
                                    SQLiteStatement deleteMessageStmt = db.compileStatement(deleteMessageSql);
                                    deleteMessageStmt.bindString(1, oldMessageId.toString());

                                    deleteMessageStmt.execute();
                                    deleteMessageStmt.clearBindings();
                                }

                                SQLiteStatement insertMessageStm = db.compileStatement(insertMessageSql);
                                insertMessageStm.bindString(1, message.Id.toString());
                                insertMessageStm.bindString(2, message.TalkId.toString());
                                insertMessageStm.bindString(3, message.CreatorUserId.toString());
                                insertMessageStm.bindString(4, message.Type.toInt() + "");
                                insertMessageStm.bindString(5, message.RecallStatus.toInt() + "");
                                insertMessageStm.bindString(6, message.Text);
                                insertMessageStm.bindString(7, MessageSendStatus.Sent.toInt() + "");
                                insertMessageStm.bindString(8, "1");
                                insertMessageStm.bindString(9, message.broadcast ? "1" : "0");
                                insertMessageStm.bindString(10, message.AttachmentsJson);
                                Date date = new Date(System.currentTimeMillis());
                                String dateString;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                if (message.CreatedDate == null) {
                                    dateString = format.format(date);
                                } else {
                                    dateString = format.format(message.CreatedDate);
                                }

                                insertMessageStm.bindString(11, dateString);
                                insertMessageStm.bindString(12, message.MetadataJson);

                                insertMessageStm.execute();
                                insertMessageStm.clearBindings();
                            } else {
                                // The server copy exists already, so only the local row under
                                // oldMessageId is removed.
                                if (message.Id.equals(createMessageId)) {
                                    SQLiteStatement deleteMessageStmt = db.compileStatement(deleteMessageSql);
                                    deleteMessageStmt.bindString(1, oldMessageId.toString());

                                    deleteMessageStmt.execute();
                                    deleteMessageStmt.clearBindings();
                                }
                            }
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }

                // 更新Talk表的最后一条消息
                MessageEntity lastMessage = newMessagesList.get(newMessagesList.size() - 1);
                // This runs after either path: the Talk row named by the last message's TalkId
                // gets that message's text, date, sent status and id. EarliestAtMeMessageId and
                // UnReadCount are not changed.
                SQLiteStatement updateLastMessageStm = db.compileStatement(updateLastMessageSql);

                updateLastMessageStm.bindString(1, lastMessage.Text);
                String lastMessageDate = DateTimeUtility.getDateTimeString(lastMessage.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS");
                updateLastMessageStm.bindString(2, lastMessageDate);
                updateLastMessageStm.bindString(3, MessageSendStatus.Sent.toInt() + "");
                updateLastMessageStm.bindString(4, lastMessage.Id == null ? "" : lastMessage.Id.toString());
                updateLastMessageStm.bindString(5, lastMessage.TalkId.toString());

                updateLastMessageStm.execute();
                updateLastMessageStm.clearBindings();

                // 设置事务处理成功，不设置会自动回滚不提交
                db.setTransactionSuccessful();
                // 处理完成
                db.endTransaction();
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {
                // 关闭Cursor
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                // An exception above skips endTransaction; ending the transaction here rolls it
                // back, so the closed database holds no lock.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 更新数据库里面talk的Unreadcount
     *
     * @param context
     * @param talksList talk未读数
     */
    public static void updateTalksUnreadcount(Context context, ArrayList<TalkEntity> talksList) {
        // A null context or a null or empty list returns before the lock is taken.
        if (context == null || talksList == null || talksList.isEmpty()) {
            return;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            String updateTalkUnreadCount = "update Talk set UnReadCount=? where Id=?";

            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            // 开始事务
            db.beginTransaction();
            try {
                for (TalkEntity item : talksList) {
                    // Entries whose Id is null or empty are skipped; a list made only of such
                    // entries commits a transaction with no changes.
                    if (!Guid.isNullOrEmpty(item.Id)) {
                        // Each entry compiles its own statement. A talk with no stored row is not
                        // matched by the UPDATE, so no row is created for it.
                        SQLiteStatement stmt = db.compileStatement(updateTalkUnreadCount);

                        stmt.bindString(1, item.unreadCount + "");
                        stmt.bindString(2, item.Id.toString());

                        stmt.execute();
                        stmt.clearBindings();
                    }
                }

                // 设置事务处理成功，不设置会自动回滚不提交
                db.setTransactionSuccessful();
                // 处理完成
                db.endTransaction();
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {

                // An exception above skips endTransaction; ending the transaction here rolls it
                // back, so the closed database holds no lock.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 过滤出本地存在的群组
     *
     * @param context
     * @param talks   本地需要筛选的群组列表
     */
    public static ArrayList<TalkEntity> filterTalks(Context context, List<TalkEntity> talks) {
        // The result list is created before the lock and returned even if the loop fails. In that
        // case it holds the talks that matched before the exception.
        ArrayList<TalkEntity> talksList = new ArrayList<>();
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            // Only reads are made, but the writable handle is used and then closed in finally like
            // in the other methods; no transaction is started.
            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                // A null talks list throws here, inside the try, so the catch logs it and the
                // caller gets an empty list.
                for (TalkEntity talk : talks) {
                    // A talk counts as stored when its Id query returns any rows. The returned
                    // entries are the caller's own objects, kept in input order.
                    Cursor talksCursor = db.query("Talk", null, "Id=?", new String[]{talk.Id.toString()}, null, null, null);
                    if (talksCursor != null && talksCursor.getCount() > 0) {
                        talksList.add(talk);
                    }
                }
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {
                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
        return talksList;
    }

    /**
     * 更新最后一条消息和消息ID
     *
     * @param context
     * @param talkId
     * @param messageEntity 最后一条消息
     */
    public static void updateAfterCreateMessage(Context context, Guid talkId, MessageEntity messageEntity, Guid createMessageId, Date createMessageDate) {
        // messageEntity.Id names the stored row to rename or delete, and createMessageId is the id
        // it should end up with. createMessageDate may be null; that selects the shorter update
        // that leaves the stored date alone.
        if (context == null || talkId == null || messageEntity == null || createMessageId == null) {
            return;
        }

        synchronized (TalkTimeDatabaseHelper.dbSync) {
            // Used when createMessageDate is known, so LastMessageDate gets that date. The second
            // form below keeps the date already in the Talk row.
            String updateLastMessageSqlHaveDate = "update Talk set LastMessageText=?,LastMessageDate=?,SendStatus=?,LastMessageId=? where Id=?";
            String updateLastMessageSql = "update Talk set LastMessageText=?,SendStatus=?,LastMessageId=? where Id=?";
            // 新ID的消息已存在时删除旧消息，避免两条相同的消息
            String deleteMessageSql = "delete from Message where Id=?";
            // This rename differs from the one in the create-message sync above: it does not
            // change CreatedDate.
            String updateMessageSql = "update Message set Id=?,SendStatus=?,Read=? where Id=?";

            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            Cursor cursor = null;
            // 开始事务
            db.beginTransaction();
            try {
                // The Talk summary is updated before the Message row is matched up. Both steps run
                // in one transaction, so either both are kept or neither is.
                if (createMessageDate != null) {
                    SQLiteStatement updateLastMessageStm;
                    // 更新Talk表的最后一条消息
                    updateLastMessageStm = db.compileStatement(updateLastMessageSqlHaveDate);

                    updateLastMessageStm.bindString(1, messageEntity.Text);
                    String lastMessageDate = DateTimeUtility.getDateTimeString(createMessageDate, "yyyy-MM-dd HH:mm:ss.SSS");
                    updateLastMessageStm.bindString(2, lastMessageDate);
                    updateLastMessageStm.bindString(3, MessageSendStatus.Sent.toInt() + "");
                    // LastMessageId becomes the server id before the Message row is renamed; once
                    // the transaction commits, both refer to the same id.
                    updateLastMessageStm.bindString(4, createMessageId.toString());
                    updateLastMessageStm.bindString(5, talkId.toString());

                    updateLastMessageStm.execute();
                    updateLastMessageStm.clearBindings();
                } else {
                    SQLiteStatement updateLastMessageStm;
                    // 更新Talk表的最后一条消息
                    updateLastMessageStm = db.compileStatement(updateLastMessageSql);

                    updateLastMessageStm.bindString(1, messageEntity.Text);
                    updateLastMessageStm.bindString(2, MessageSendStatus.Sent.toInt() + "");
                    updateLastMessageStm.bindString(3, createMessageId.toString());
                    updateLastMessageStm.bindString(4, talkId.toString());

                    updateLastMessageStm.execute();
                    updateLastMessageStm.clearBindings();
                }

                cursor = db.query("Message", null, "Id=?", new String[]{createMessageId.toString()}, null, null, "OrderId DESC");
                // If a row with the server id is already stored, the row under messageEntity.Id is
                // deleted. Otherwise that row is renamed to the server id and marked sent and
                // read, which leaves exactly one row with that message either way.
                if (cursor != null && cursor.getCount() > 0) {
                    SQLiteStatement stmt = db.compileStatement(deleteMessageSql);
                    stmt.bindString(1, messageEntity.Id.toString());
                    stmt.execute();
                    stmt.clearBindings();
                } else {
                    SQLiteStatement stmt = db.compileStatement(updateMessageSql);
                    stmt.bindString(1, createMessageId.toString());
                    stmt.bindString(2, MessageSendStatus.Sent.toInt() + "");
                    stmt.bindString(3, "1");
                    stmt.bindString(4, messageEntity.Id.toString());
                    stmt.execute();
                    stmt.clearBindings();
                }

                // 设置事务处理成功，不设置会自动回滚不提交
                db.setTransactionSuccessful();
                // 处理完成
                db.endTransaction();
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {
                // 关闭Cursor
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                // An exception above skips endTransaction; ending the transaction here rolls it
                // back, so the closed database holds no lock.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 更新数据库里面talk的Unreadcount、置顶时间和消息提醒设置
     *
     * @param context
     * @param talksList talk未读数
     */
    public static void updateTalksUserStatus(Context context, ArrayList<TalkEntity> talksList) {
        // A null context or a null or empty list returns before the database is opened.
        if (context == null || talksList == null || talksList.isEmpty()) {
            return;
        }
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            // Writes the three per-user settings in one statement; the summary columns and
            // participants are not touched.
            String updateTalkUserStatusSql = "update Talk set UnReadCount=?,PinnedTime=?,NeedNotification=? where Id=?";

            SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            // 开始事务
            db.beginTransaction();
            try {
                for (TalkEntity item : talksList) {
                    // As in updateTalksUnreadcount, entries with a null or empty Id are skipped,
                    // and a talk with no stored row is simply not matched.
                    if (!Guid.isNullOrEmpty(item.Id)) {
                        SQLiteStatement stmt = db.compileStatement(updateTalkUserStatusSql);

                        stmt.bindString(1, item.unreadCount + "");
                        // An unpinned item writes NOT_PINNED_TIME, which overwrites any pin time
                        // stored before. A pinned one is formatted with the same millisecond
                        // pattern as the other dates.
                        String pinnedTime = TalkTimeDatabaseHelper.NOT_PINNED_TIME;
                        if (item.pinnedTime != null) {
                            pinnedTime = DateTimeUtility.getDateTimeString(item.pinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
                        }
                        stmt.bindString(2, pinnedTime);
                        stmt.bindString(3, item.isNeedNotifications ? "1" : "0");

                        stmt.bindString(4, item.Id.toString());

                        stmt.execute();
                        stmt.clearBindings();
                    }
                }

                // 设置事务处理成功，不设置会自动回滚不提交
                db.setTransactionSuccessful();
                // 处理完成
                db.endTransaction();
            } catch (Exception ex) {
                // 如果打开或者创建数据库失败
                Logger.error("TalkDB", "Failed to open or create database", ex);
            } finally {

                // An exception above skips endTransaction; ending the transaction here rolls it
                // back, so the closed database holds no lock.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                // 关闭数据库
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}
