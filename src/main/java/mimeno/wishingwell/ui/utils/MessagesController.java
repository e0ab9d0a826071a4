/*
 * Sends chat messages (wish logs) for a wish and keeps each outgoing one in a local SQLite send
 * box table until the server accepts it. The public send methods build a WishLog in the sending
 * state and hand it to sendMessage. sendMessage stores the row and announces it through
 * WWNotificationCenter. It then either posts the log directly, or uploads its file first and posts
 * once the upload finishes. A successful post removes the row and gives the log the server's id
 * and timestamp, while a failed upload or post leaves the row marked as a send error.
 */
package mimeno.wishingwell.ui.utils;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import mimeno.wishingwell.invokeitems.AddWishLogInvokeItem;
import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.model.WishLogType;
import mimeno.wishingwell.ui.WishingWellApplication;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no per-instance fields; the only shared state is the static singleton reference and the
 * static _sync lock that guards the send box database.
 */
public class MessagesController {

    private static volatile MessagesController Instance = null;
    /**
     * Double-checked locking: the volatile field is copied into a local so the common non-null
     * path costs one volatile read, and the null check is repeated under the class lock so two
     * racing first callers still end up with a single instance.
     */
    public static MessagesController getInstance() {
        MessagesController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MessagesController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MessagesController();
                }
            }
        }
        return localInstance;
    }

    /**
     * Resends an existing log under its current id, so sendMessage's delete-then-insert replaces
     * the stored row instead of adding a second one. When the attachment is not held in memory it
     * is rebuilt from the log's attachments JSON. The file is then expected at the path derived
     * from the wish id and that attachment's id.
     */
    public void sendRetryMessage(final Context mContext,final WishLog log) {
        String filePath = "";
        Attachment attachment = log.getAttachment();
        if(attachment==null){
            attachment=WishLog.deserializeAttachment(log);
        }
        if(attachment!=null){
            filePath = AttachmentDirectory.getWishingWishAttachmentPath(log.getWishId(),attachment.id.toString());
        }
        log.setSendState(WishLog.MESSAGE_SEND_STATE_SENDING);
        // Passing true makes the thumbnail notification carry the retry flag, so listeners can
        // tell a resend from a new message.
        sendMessage(mContext, log, filePath,true);
    }

    public void sendMessageViaAttachment(final Context context,
                                         Guid wishId,
                                         final Attachment attachment,
                                         final String filePath){
        // Only still images lacking a size are measured from the file. For example, image/png with
        // width 0 is read from disk, while image/gif is never measured, even with zero sizes.
        if (attachment.mimeType.startsWith("image/")
                && !attachment.mimeType.equals("image/gif")
                && (attachment.width==0 || attachment.height==0)) {
            int[] params = Attachment.getBitmapWidthAndHeight(filePath);
            attachment.width = params[0];
            attachment.height = params[1];
        }
        final WishLog log=new WishLog();
        log.setId(Guid.newGuid());
        log.setWishId(wishId);
        log.setCreatorUserId(DirectoryConfiguration.getUserId(context));
        log.setType(WishLogType.User);
        log.setText("");
        log.setSendState(WishLog.MESSAGE_SEND_STATE_SENDING);
        log.setAttachment(attachment);

        // The JSON always holds a one-element list. sendMessage treats non-empty JSON as the
        // signal to take the attachment route.
        ArrayList<Attachment> attachments=new ArrayList<Attachment>();
        attachments.add(attachment);
        JsonWriter jwWishAttachments=new JsonWriter();
        Attachment.serialize(jwWishAttachments,attachments);
        log.setAttachmentsJson(jwWishAttachments.close());

        // Both timestamps are converted to UTC from separate clock reads, so they can differ by a
        // few milliseconds.
        log.setCreatedTime(DateTimeUtility.convertLocalToUtc(new Date(System.currentTimeMillis())));
        attachment.CreatedDate=DateTimeUtility.convertLocalToUtc(new Date((System.currentTimeMillis())));

        sendMessage(context, log, filePath,false);
    }

    public void sendMessageTextOnly(Context context,Guid wishId,String msg){
        final WishLog log=new WishLog();
        log.setId(Guid.newGuid());
        log.setWishId(wishId);
        log.setCreatorUserId(DirectoryConfiguration.getUserId(context));
        log.setType(WishLogType.User);
        log.setText(msg);
        log.setSendState(WishLog.MESSAGE_SEND_STATE_SENDING);
        log.setCreatedTime(DateTimeUtility.convertLocalToUtc(new Date(System.currentTimeMillis())));

        // The file path is empty because a text-only log has no file to upload.
        sendMessage(context,log,"",false);
    }

    /**
     * Location logs carry attachment JSON but skip the upload in sendMessage when the attachment
     * type is LOCATION, so the empty file path passed here is never used.
     */
    public void sendMessageLocation(Context context,Guid wishId,Attachment attachment){
        final WishLog log=new WishLog();
        log.setId(Guid.newGuid());
        log.setWishId(wishId);
        log.setCreatorUserId(DirectoryConfiguration.getUserId(context));
        log.setType(WishLogType.User);
        log.setText("");
        log.setSendState(WishLog.MESSAGE_SEND_STATE_SENDING);
        log.setCreatedTime(DateTimeUtility.convertLocalToUtc(new Date(System.currentTimeMillis())));

        ArrayList<Attachment> attachments=new ArrayList<Attachment>();
        attachments.add(attachment);
        JsonWriter jwWishAttachments=new JsonWriter();
        Attachment.serialize(jwWishAttachments,attachments);
        log.setAttachmentsJson(jwWishAttachments.close());
        log.setAttachment(attachment);

        sendMessage(context,log,"",false);
    }

    /**
     * Deleting before inserting makes the store act like an upsert keyed on logId. The table's
     * logId column has no unique constraint, so without the delete a retried log would gain a
     * duplicate row.
     */
    private void sendMessage(final Context context,final WishLog log,final String filePath,final boolean isRetry){
        //store wish log in DB first
        deleteWishLogFromDb(context,log.getId());
        addWishLogInDb(context, log);

        //send notification to display message with thumbnail
        WWNotificationCenter.getInstance().postNotificationName(WWNotificationCenter.messageThumbGenerated, log,isRetry);

        // TextUtils.isEmpty is true for both null and "", so a log with no attachment JSON at all
        // is posted as text.
        if(TextUtils.isEmpty(log.getAttachmentsJson())){//text only message
            postMessage(context, log);
        }
        else{//has attachment related to message
            Attachment attachment = log.getAttachment();
            // The deserialized attachment is cached on the log because the upload callbacks read
            // log.getAttachment() and dereference it.
            if(attachment==null){
                attachment=WishLog.deserializeAttachment(log);
                log.setAttachment(attachment);
            }
            if(attachment.type== AttachmentType.LOCATION){
                postMessage(context, log);
            }
            else{
                // Only the upload callbacks do work; the three load callbacks are empty because
                // this call never downloads.
                AttachmentManager.getInstance().uploadFile(context, log.getWishId(), filePath, attachment.mimeType, new AttachmentManager.FileLoaderDelegate() {
                    @Override
                    public void fileLoadProgressChanged(String filePath, float progress){}

                    @Override
                    public void fileDidLoaded(Guid wishId, String filePath, File file, int state){}

                    @Override
                    public void fileDidFailedLoad(Guid wishId, String filePath, int state){}

                    @Override
                    public void fileUploadProgressChanged(String thumbFilePath, float progress) {
                        //fire event of file upload progress change
                        WWNotificationCenter.getInstance().postNotificationName(WWNotificationCenter.FileUploadProgressChanged, log, progress);
                    }

                    @Override
                    public void fileDidUploaded(String location, Guid attachmentId) {
                        //update attachmentId
                        Attachment attachment = log.getAttachment();
                        // The server-issued attachment id replaces the local one. The JSON is then
                        // rebuilt and the row rewritten, so the stored copy and the later post
                        // both carry the server id.
                        attachment.id = attachmentId;
                        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                        attachments.add(attachment);
                        JsonWriter jwWishAttachments = new JsonWriter();
                        Attachment.serialize(jwWishAttachments, attachments);
                        log.setAttachmentsJson(jwWishAttachments.close());
                        log.setAttachment(attachment);
                        deleteWishLogFromDb(context, log.getId());
                        addWishLogInDb(context, log);

                        //move the uploaded file and its preview to the path of the attachment id
                        try {
                            // The uploaded file is moved from the local path to the path named
                            // after the new attachment id by copying and then deleting. For
                            // images, a preview at "<old path>_preview" is moved to "<new
                            // path>_preview" if it exists. An IOException is only printed; the
                            // upload notification and the post still happen.
                            String path = AttachmentDirectory.getWishingWishAttachmentPath(log.getWishId(), attachment.id.toString());
                            File oldFile = new File(filePath);
                            File newFile = new File(path);
                            StorageUtility.copyFile(oldFile, newFile);
                            oldFile.delete();
                            if (attachment.type == AttachmentType.IMAGE) {
                                String thumbFilePath = oldFile.getPath() + "_preview";
                                File oldThumb = new File(thumbFilePath);
                                if (oldThumb.exists()) {
                                    thumbFilePath = path + "_preview";
                                    File newThumb = new File(thumbFilePath);
                                    StorageUtility.copyFile(oldThumb, newThumb);
                                    oldThumb.delete();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        WWNotificationCenter.getInstance().postNotificationName(WWNotificationCenter.FileDidUpload, log);

                        postMessage(context, log);
                    }

                    @Override
                    public void fileDidFailedUpload(String filePath) {
                        // The error state is written to the database first, so the stored row
                        // already shows the failure when listeners handle the notification.
                        updateWishLogStatusInDb(context, log.getId(), WishLog.MESSAGE_SEND_STATE_SEND_ERROR);
                        log.setSendState(WishLog.MESSAGE_SEND_STATE_SEND_ERROR);
                        WWNotificationCenter.getInstance().postNotificationName(WWNotificationCenter.FileDidFailUpload, log);
                    }

                });
            }
        }
    }

    private void postMessage(final Context context,final WishLog log){
        AddWishLogInvokeItem item=new AddWishLogInvokeItem(log.getWishId(),log);
        WishingWellApplication.getWishingWellEngine().invokeAsync(item, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                AddWishLogInvokeItem addWishLogItem=(AddWishLogInvokeItem)item;
                AddWishLogInvokeItem.Result result= addWishLogItem.getOutput();
                // The local id is captured before being overwritten with the server's id, so
                // messageReceivedByAck listeners can match the pending entry they showed to the
                // confirmed log.
                Guid oldLogId = log.getId();
                // On success the row is removed rather than updated, because the send box only
                // holds logs the server has not yet accepted.
                deleteWishLogFromDb(context,log.getId());
                log.setSendState(WishLog.MESSAGE_SEND_STATE_SENT);
                log.setCreatedTime(DateTimeUtility.convertLocalToUtc(result.getWishTimestamp()));
                log.setId(result.getWishLogId());
                WWNotificationCenter.getInstance().postNotificationName(WWNotificationCenter.messageReceivedByAck, oldLogId, log);
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                // On failure the row is kept with SEND_ERROR status, so getWishLogsFromDb still
                // returns it and it can be passed to sendRetryMessage.
                updateWishLogStatusInDb(context, log.getId(), WishLog.MESSAGE_SEND_STATE_SEND_ERROR);
                log.setSendState(WishLog.MESSAGE_SEND_STATE_SEND_ERROR);
                WWNotificationCenter.getInstance().postNotificationName(WWNotificationCenter.messageSendError, log.getId(), log);
            }
        });
    }

    /**
     * Lock taken around every send box access, including the lazy creation of the helper.
     */
    private static Object _sync = new Object();
    /**
     * Schema version 1 for the WWSendBox database, holding one row per pending log with the status
     * column mirroring the log's send state.
     */
    private static class SendBoxDatabaseHelper extends SQLiteOpenHelper {

        private static SendBoxDatabaseHelper helper = null;

        /**
         * Has no lock of its own. Every call in this class is made while holding _sync, which
         * keeps a single helper from being created twice.
         */
        public static SendBoxDatabaseHelper getInstanceSendBoxDatabaseHelper(Context context) {
            if (helper == null) {
                helper = new SendBoxDatabaseHelper(context);
            }
            return helper;
        }

        public SendBoxDatabaseHelper(Context context) {
            super(context, "WWSendBox", null, 1);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE WWSendBox (_id INTEGER PRIMARY KEY, wishId TEXT, logId TEXT, createdDate TEXT, creatorUserId TEXT, isFromSystem INT, text TEXT, attachmentJsonString TEXT, status INT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table, discarding any pending logs before recreating it empty.
            db.execSQL("DROP TABLE IF EXISTS WWSendBox");
            onCreate(db);
        }

        @Override
        public synchronized void close() {
            super.close();
        }
    }

    /**
     * Updates every row whose logId matches. An id with no row leaves the table unchanged.
     */
    public void updateWishLogStatusInDb(Context context,Guid logId,int status){
        ContentValues values = new ContentValues();
        values.put("status", status);
        synchronized(_sync){
            SendBoxDatabaseHelper helper = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context);
            SQLiteDatabase database = helper.getWritableDatabase();
            database.update("WWSendBox", values, "logId=?", new String[]{logId.toString()});
            // The database is closed after each operation; the next getWritableDatabase call
            // reopens it.
            database.close();
        }
    }


    private void addWishLogInDb(Context context,WishLog log){
        ContentValues values = new ContentValues();

        values.put("logId", log.getId().toString());
        values.put("wishId", log.getWishId().toString());
        values.put("creatorUserId", log.getCreatorUserId().toString());
        // The date is stored as text and parsed back with DateTimeUtility.covertStringToDate when
        // read.
        values.put("createdDate", DateTimeUtility.getDateTimeString(log.getCreatedTime()));
        // System logs are stored as 0 and all others as 10. Reading maps 0 back to System and any
        // other value to User, so a stored 10 becomes User.
        values.put("isFromSystem", log.getType().equals(WishLogType.System) ? 0 : 10);
        values.put("text",log.getText());
        values.put("attachmentJsonString",log.getAttachmentsJson());
        values.put("status",log.getSendState());

        synchronized(_sync){
            SendBoxDatabaseHelper helper = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context);
            SQLiteDatabase database = helper.getWritableDatabase();
            database.insert("WWSendBox", null, values);
            database.close();
        }
    }

    public void deleteWishLogFromDb(Context context,Guid logId){
        synchronized(_sync){
            SendBoxDatabaseHelper helper = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context);
            SQLiteDatabase database = helper.getWritableDatabase();
            database.delete("WWSendBox", "logId=?", new String[]{logId.toString()});
            database.close();
        }
    }

    /**
     * Returns the pending and failed logs stored for a wish, or an empty list when the database is
     * not open or has no rows. Rows carry only the attachments JSON, with no Attachment object,
     * which sendRetryMessage and sendMessage deserialize on demand. If reading fails partway, the
     * exception is printed and the logs read so far are returned.
     */
    public ArrayList<WishLog> getWishLogsFromDb(Context context,Guid wishId){
        synchronized(_sync){

            ArrayList<WishLog> result=new ArrayList<WishLog>();
            SendBoxDatabaseHelper helper = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context);
            SQLiteDatabase database = helper.getReadableDatabase();
            if( !database.isOpen()) {
                return result;
            }

            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT * FROM WWSendBox WHERE wishId=?", new String[]{wishId.toString()});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        WishLog log = new WishLog();

                        // Ids were stored with toString, so Guid.parse turns them back into the
                        // same Guid values.
                        Guid logId = Guid.parse(cursor.getString(cursor.getColumnIndex("logId")));
                        log.setId(logId);

                        Guid logWishId = Guid.parse(cursor.getString(cursor.getColumnIndex("wishId")));
                        log.setWishId(logWishId);

                        Guid creatorUserId = Guid.parse(cursor.getString(cursor.getColumnIndex("creatorUserId")));
                        log.setCreatorUserId(creatorUserId);

                        Date createdTime = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("createdDate")));
                        log.setCreatedTime(createdTime);

                        int type = cursor.getInt(cursor.getColumnIndex("isFromSystem"));
                        log.setType(type==0 ? WishLogType.System:WishLogType.User);

                        String text = cursor.getString(cursor.getColumnIndex("text"));
                        log.setText(text);

                        int logStatus = cursor.getInt(cursor.getColumnIndex("status"));
                        log.setSendState(logStatus);

                        String attachmentJsonstring =cursor.getString(cursor.getColumnIndex("attachmentJsonString"));
                        log.setAttachmentsJson(attachmentJsonstring);

                        result.add(log);
                        Log.d("-->>","query db -->task id : "+log.getId().toString() +" attachment json : "+log.getAttachmentsJson()+" log.status : "+log.getSendState());
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor and database are released in finally, so they close even when parsing
                // a row throws.
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }

            return result;

        }
    }
}
