/*
 * Keeps an outgoing queue of task logs in a local SQLite table and sends them to the server.
 * sendTaskLog first rewrites the log's row. If the log has a non-location attachment, it uploads
 * the file, moves it into the task's attachment directory, stores the uploaded attachment's JSON
 * and then posts the log. Otherwise it posts the log at once. All table access runs under one
 * static lock on a lazily created singleton helper, and the database is closed once each operation
 * is done. Results reach the caller only through OnSendingCompleted.
 */
package mimeno.taskforce.ui.action;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import mimeno.taskforce.ui.TaskForceApplication;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.attachment.upload.UploadAttachment;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.download.AttachmentDirectory;

import com.garmedor.taskforce.entity.TaskLog;
import com.garmedor.taskforce.entity.TaskLogSendStatus;
import com.garmedor.taskforce.entity.TaskLogType;
import com.garmedor.taskforce.httpinvokeitems.AddTaskLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SendBox {

    /**
     * Returns true in every case; it reads no state and has no side effects.
     */
    public boolean sendTaskLogCompleted()
    {
        return true;
    }

    /**
     * Lock shared by every table operation in this class. Each operation closes the database it
     * got from the single shared helper, so without this lock one call could close the connection
     * while another call is still using it.
     */
    private static Object _sync = new Object();

    /**
     * Rewrites the status of every row with this logId; if no row matches, nothing changes. The
     * status is stored as the enum's toString text, which getTaskLogsFromDb turns back with
     * valueOf, so the two forms must stay the same.
     */
    public static void updateTaskLogStatusInDb(Context context, Guid logId, TaskLogSendStatus status)
    {
        ContentValues values = new ContentValues();
        values.put("status", status.toString());
        synchronized (_sync)
        {
            SQLiteDatabase sqLiteDatabase = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context).getWritableDatabase();
            sqLiteDatabase.update("TFSendBox", values,"logId=?", new String[] { logId.toString() });

            sqLiteDatabase.close();
        }
    }

    /**
     * Inserts one row for the log without checking for an existing one. The schema has no unique
     * key on logId, so callers delete the old row first to avoid duplicates.
     */
    private static void addTaskLogInDb(Context context, TaskLog taskLog)
    {
        ContentValues values = new ContentValues();
        values.put("logId", taskLog.id.toString());
        values.put("taskId", taskLog.taskId.toString());
        values.put("creatorUserId", taskLog.creatorUserId.toString());
        values.put("createdDate", DateTimeUtility.getDateTimeString(taskLog.createdDate));

        // The log type is stored as an int: SYSTEM becomes 1 and any other type 0. On reading, 0
        // becomes USER and any other value SYSTEM, so a USER log survives a round trip as USER.
        int systemLog = 0;
        if (taskLog.type.equals(TaskLogType.SYSTEM))
        {
            systemLog = 1;
        }
        values.put("isFromSystem", systemLog);
        values.put("text", taskLog.text);
        values.put("attachmentJsonString", taskLog.attachmentsJson);
        values.put("status", taskLog.status.toString());

        synchronized (_sync)
        {
            SQLiteDatabase sqLiteDatabase = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context).getWritableDatabase();
            sqLiteDatabase.insert("TFSendBox",null,values);

            sqLiteDatabase.close();
        }
    }

    /**
     * Removes every row with this logId; a logId with no row is a no-op.
     */
    public static void deleteTaskLogFromDb(Context context, Guid logId)
    {


        synchronized (_sync)
        {
            SQLiteDatabase sqLiteDatabase = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper( context).getWritableDatabase();
            sqLiteDatabase.delete("TFSendBox", "logId=?", new String[] { logId.toString() });

            sqLiteDatabase.close();
        }
    }

    /**
     * Returns the queued logs for one task in cursor order. If the database is not open, it
     * returns an empty list and skips the close in the finally block.
     */
    public static ArrayList<TaskLog> getTaskLogsFromDb(Context context, Guid taskId) throws Exception {
        synchronized (_sync)
        {
            Cursor cursor = null ;
            ArrayList<TaskLog> taskLogs = new ArrayList<TaskLog>();
            SQLiteDatabase sqLiteDatabase = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context).getReadableDatabase();

            if (sqLiteDatabase.isOpen())
            {
                try
                {
                    cursor = sqLiteDatabase.rawQuery("SELECT * FROM TFSendBox WHERE taskId=?",
                            new String[] { taskId.toString() });
                    // A query with no matching rows fails moveToFirst, so the result is an empty
                    // list rather than null.
                    if (cursor!=null&&cursor.moveToFirst()) {

                        do
                        {
                            TaskLog taskLog = new TaskLog();
                            taskLog.id = Guid.parse(cursor.getString(cursor.getColumnIndex("logId")));
                            taskLog.taskId = Guid.parse(cursor.getString(cursor.getColumnIndex("taskId")));
                            taskLog.creatorUserId = Guid.parse(cursor.getString(cursor.getColumnIndex("creatorUserId")));
                            taskLog.createdDate = DateTimeUtility.covertStringToDate(cursor.getString(cursor.getColumnIndex("createdDate")));
                            taskLog.type = cursor.getInt(cursor.getColumnIndex("isFromSystem")) == 0 ? TaskLogType.USER : TaskLogType.SYSTEM;
                            taskLog.text = cursor.getString(cursor.getColumnIndex("text"));
                            // valueOf throws for text that is not a constant name; the catch below
                            // then returns only the rows already read.
                            taskLog.status = TaskLogSendStatus.valueOf(cursor.getString(cursor.getColumnIndex("status")));
                            taskLog.attachmentsJson = cursor.getString(cursor.getColumnIndex("attachmentJsonString"));
                            taskLogs.add(taskLog);
                            Log.d("-->>","query db -->task id : " + taskLog.taskId.toString() + " attachment json : " + taskLog.attachmentsJson +" log.status : " +
                                            taskLog.status.toString()
                            );
                        }
                        while(cursor.moveToNext());
                    }

                }
                catch (Exception e)
                {
                    // Logs read before the failure are still returned
                    return taskLogs;
                }
                finally {
                    // Runs on normal exit and on the early return from the catch, so the cursor
                    // and database are released either way.
                    if (cursor != null) {
                        cursor.close();
                    }
                    sqLiteDatabase.close();
                }

            }

            return taskLogs;
        }

    }

    /**
     * Marks every row of one task as SENDFAILED, whatever each row's current status.
     */
    public static void markTaskLogUnsend(Context context,Guid taskId)
    {

        synchronized (_sync){
            SQLiteDatabase sqLiteDatabase = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", TaskLogSendStatus.SENDFAILED.toString());
            sqLiteDatabase.update("TFSendBox",cv, "taskId=?", new String[]{taskId.toString()});

            sqLiteDatabase.close();
        }
    }

    /**
     * Passing null as the where clause updates every row in the table, marking all queued logs of
     * all tasks as SENDFAILED.
     */
    public static void markAllTaskLogUnsend(Context context)
    {

        synchronized (_sync){
            SQLiteDatabase sqLiteDatabase = SendBoxDatabaseHelper.getInstanceSendBoxDatabaseHelper(context).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", TaskLogSendStatus.SENDFAILED.toString());
            sqLiteDatabase.update("TFSendBox", cv,null,null);

            sqLiteDatabase.close();
        }
    }

    /**
     * Stores the log locally, then sends it. An attachmentUri is needed only for non-location
     * attachments. onSendFailed or onSendSuccessful is called asynchronously from the upload or
     * HTTP callbacks, or at once if reading the file throws.
     */
    public static void sendTaskLog(final Context context, final Guid taskId, final TaskLog taskLog, final String attachmentUri,
                                   final OnSendingCompleted onSendingCompleted)
    {
        // Delete then insert, so resending an existing log replaces its row instead of adding a
        // second one.
        deleteTaskLogFromDb(context,taskLog.id);
        addTaskLogInDb(context, taskLog);

        // Null, empty or "{}" JSON counts as no attachment; that branch clears the JSON to ""
        // before posting. Valid JSON that yields no attachments falls through with no callback.
        if (!TextUtils.isEmpty(taskLog.attachmentsJson) && !"{}".equals(taskLog.attachmentsJson))
        {
            ArrayList<Attachment> attachmentArrayList = Attachment.deserialize(JsonUtility.parseJsonObject(taskLog.attachmentsJson));
            if (attachmentArrayList != null && !attachmentArrayList.isEmpty()) {
                // Only the first attachment is uploaded; any others in the JSON are ignored.
                final Attachment attachment = attachmentArrayList.get(0);
                // Location attachments have no file, so the log is posted with its JSON as stored.
                if (attachment.type == AttachmentType.LOCATION) {
                    addTextTaskLog(context, taskId, taskLog, onSendingCompleted);
                } else {
                    try {
                        // The whole file is read just to set the size. A missing or unreadable
                        // file throws and ends in onSendFailed through the catch below.
                        byte[] bytes = StorageUtility.getFileBytes(attachmentUri);
                        attachment.size = bytes.length;

                        // Width and height are measured for images other than GIF. For example,
                        // image/png is measured, while image/gif and video types keep their
                        // existing dimensions.
                        if (attachment.mimeType.startsWith("image/") && !attachment.mimeType.equals("image/gif")) {
                            int[] dimensions = Attachment.getBitmapWidthAndHeight(attachmentUri);
                            attachment.width = dimensions[0];
                            attachment.height = dimensions[1];
                        }

                        File file = new File(attachmentUri);
                        // The upload URL is built from the task id and MIME type. Only the
                        // two-argument completed callback drives the flow; progress and the
                        // three-argument overload have empty bodies here.
                        new UploadAttachment(TaskForceApplication.getUploadAttachmentUrl(taskId, attachment.mimeType), file,
                                attachment, context,new AttachmentStatusListener() {
                            @Override
                            public void onPublishProgress(int progress, Attachment attachment) {

                            }

                            @Override
                            public void completed(Attachment uploadedAttachment, boolean success) {
                                if (success) {
                                    String filePath = null;
                                    try {
                                        // Moves the local file to the task's attachment path named
                                        // by the uploaded attachment's id by copying and then
                                        // deleting it. An IOException is only printed, and the log
                                        // is still posted.
                                        filePath = AttachmentDirectory.getTaskForceAttachmentPath(taskId, uploadedAttachment.id.toString());
                                        File sourceFile = new File(attachmentUri);
                                        File destFile = new File(filePath);
                                        StorageUtility.copyFile(sourceFile, destFile);
                                        sourceFile.delete();

                                        if (attachment.type == AttachmentType.IMAGE) {
                                            // Images may have a sibling file with the same path
                                            // plus "_preview"; it is moved to the matching
                                            // destination path if it exists.
                                            String sourcePreviewPath = sourceFile.getPath() + "_preview";
                                            File sourcePreviewFile = new File(sourcePreviewPath);
                                            if (sourcePreviewFile.exists()) {
                                                String destPreviewPath = filePath + "_preview";
                                                destFile = new File(destPreviewPath);
                                                StorageUtility.copyFile(sourcePreviewFile, destFile);
                                                sourcePreviewFile.delete();
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // Replaces the stored JSON with a one-item list holding the
                                    // uploaded attachment, so the rewritten row and the posted log
                                    // carry what the upload returned.
                                    JsonWriter writer = new JsonWriter();
                                    ArrayList<Attachment> list = new ArrayList<Attachment>();
                                    list.add(uploadedAttachment);
                                    Attachment.serialize(writer, list);
                                    taskLog.attachment = uploadedAttachment;
                                    taskLog.attachmentsJson = writer.close();
                                    // Rewrites the row with the new JSON, again by delete then
                                    // insert.
                                    deleteTaskLogFromDb(context, taskLog.id);
                                    addTaskLogInDb(context, taskLog);

                                    addTextTaskLog(context, taskId, taskLog, onSendingCompleted);
                                } else {
                                    // On upload failure the row stays as first stored, with the
                                    // original local JSON.
                                    onSendingCompleted.onSendFailed(taskId, taskLog);
                                }
                            }

                            @Override
                            public void completed(Attachment attachment, boolean isSucceeded, Date realUploadTime) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        onSendingCompleted.onSendFailed(taskId, taskLog);
                    }
                }
            }
        }
        else
        {
            taskLog.attachmentsJson = "";
            addTextTaskLog(context, taskId, taskLog, onSendingCompleted);
        }



    }

    /**
     * Posts the log through the shared engine. It counts as sent only when the output is non-null
     * and its code is 0; then the server's task timestamp is passed to onSendSuccessful. Any other
     * result, or a transport failure, calls onSendFailed.
     */
    public static void addTextTaskLog(Context context, final Guid taskId, final TaskLog taskLog, final OnSendingCompleted onSendingCompleted) {
        AddTaskLog item = new AddTaskLog(taskId, taskLog);
        TaskForceApplication.getTaskForceEngine().invokeAsync(item, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
                AddTaskLog.Result output = ((AddTaskLog) item).getOutput();
                if (output != null) {
                    if (output.code == 0) {
                        onSendingCompleted.onSendSuccessful(taskId, output.taskTimestamp, taskLog);
                    } else {
                        onSendingCompleted.onSendFailed(taskId, taskLog);
                    }
                } else {
                    onSendingCompleted.onSendFailed(taskId, taskLog);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean fromCache) {
                onSendingCompleted.onSendFailed(taskId, taskLog);
            }
        });
    }


    /**
     * Opens the send box database file and creates its single table. One instance is shared for
     * the whole process.
     */
    private static class SendBoxDatabaseHelper extends SQLiteOpenHelper {


        private static SendBoxDatabaseHelper helper;
        /**
         * Raising this version makes onUpgrade drop and recreate the table on existing installs.
         */
        private final static int TAVIGATESYSTEMDATABASE_VERSION = 2;
        private final static String TAVIGATESYSTEMDATABASE_NAME = "TFSendBox";

        public static SendBoxDatabaseHelper getInstanceSendBoxDatabaseHelper(Context context){

            // Created with the first context passed in, and later contexts are ignored. The check
            // is not synchronized itself; every call shown runs inside _sync.
            if (helper == null){
                helper = new SendBoxDatabaseHelper(context);
            }
            return helper;
        }


        public SendBoxDatabaseHelper(Context context) {
            super(context, TAVIGATESYSTEMDATABASE_NAME, null, TAVIGATESYSTEMDATABASE_VERSION);

        }



        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

            // _id is the only key. Nothing in the schema stops two rows from sharing a logId.
            sqLiteDatabase.execSQL("CREATE TABLE " + TAVIGATESYSTEMDATABASE_NAME  +" ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "taskId TEXT, "
                    + "logId TEXT, "
                    + "createdDate TEXT, "
                    + "creatorUserId TEXT, "
                    + "isFromSystem INT, "
                    + "text TEXT, "
                    + "attachmentJsonString TEXT, "
                    + "status TEXT);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

            // Upgrading discards every queued row, including unsent logs, before the empty table
            // is recreated.
            sqLiteDatabase.execSQL( "DROP TABLE IF EXISTS " + TAVIGATESYSTEMDATABASE_NAME);
            onCreate(sqLiteDatabase);
        }

        public synchronized void close() {
            super.close();
        }
    }
}
