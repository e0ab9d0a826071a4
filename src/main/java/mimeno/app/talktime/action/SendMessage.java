/*
 * Sends chat messages and manages the talks they belong to, with every server call made
 * asynchronously through the shared HttpEngine. Each send path builds a MessageEntity with a new
 * Guid, stores it locally as Sending, hands it to OnSendingCompleted.onPreview, then posts it with
 * CreateMessage, uploading a file attachment first when one is needed. A successful post is
 * reconciled by fetching messages newer than the talk's last stored message, while failures mark
 * the talk and message SendFailed. The same class recalls a sent message and resolves a one-to-one
 * talk id, creating the talk on the server when lookup reports no page.
 */
package mimeno.app.talktime.action;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.PageNotFoundListener;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.app.talktime.callbacks.OnGettingTalk;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.attachment.upload.UploadAttachment;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.at.AtInformationEntity;
import collaboration.infrastructure.ui.at.AtUsersEntity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.database.GroupOperationDBUtil;
import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.database.TalkParticipantDB;
import com.garmedor.talktime.entity.GroupMessageParam;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageRecallStatus;
import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.MessageType;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkParticipantRole;
import com.garmedor.talktime.entity.TalkType;
import com.garmedor.talktime.invokeitems.message.CreateMessage;
import com.garmedor.talktime.invokeitems.message.GetGroupMessages;
import com.garmedor.talktime.invokeitems.message.MessageMarkRead;
import com.garmedor.talktime.invokeitems.message.MessageRecall;
import com.garmedor.talktime.invokeitems.talk.CreateTalk;
import com.garmedor.talktime.invokeitems.talk.GetTalk;
import com.garmedor.talktime.invokeitems.talk.QueryTalk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * 发送信息
 */
public class SendMessage {
    /**
     * Convenience overload that forwards to the full variant with width and height both 0.
     */
    public static void generateMessageAndSend(final Context context, final Guid talkId, final Guid userId, final String messageText, final String attJson, final File targetAttFile
            , final OnSendingCompleted onSendingCompleted) {
        generateMessageAndSend(context, talkId, userId, messageText, attJson, targetAttFile, onSendingCompleted, 0, 0);
    }

    /**
     * Local state is written before any network work: the talk's last-message fields and the
     * message row are set to Sending, and onPreview runs synchronously on the caller's thread so
     * the message can be shown at once. What follows depends on attJson: empty sends text only, a
     * null list from Attachment.deserialize sends the JSON unchanged, and otherwise the first
     * attachment's type decides between posting the JSON directly and uploading targetAttFile
     * first.
     */
    public static void generateMessageAndSend(final Context context, final Guid talkId, final Guid userId, final String messageText, final String attJson, final File targetAttFile
            , final OnSendingCompleted onSendingCompleted, final int width, final int height) {
        // The message is final so the upload and HTTP callbacks below can update AttachmentsJson
        // on the same object that was previewed and stored.
        final MessageEntity message = new MessageEntity();
        message.Id = Guid.newGuid();
        message.TalkId = talkId;
        message.CreatorUserId = userId;
        message.Type = MessageType.Normal;
        message.RecallStatus = MessageRecallStatus.Normal;
        message.CreatedDate = new Date();
        message.Text = messageText;
        message.AttachmentsJson = attJson;
        message.broadcast = false;

        //Update talk and insert message before message send to server
        TalkDB.updateTalkLastMessage(context, talkId, message.Id, message.Text, null, MessageSendStatus.Sending);
        // The row is keyed by the client-side message.Id; every later update in this class locates
        // it by that id.
        MessageDB.insertMessage(context, message, MessageSendStatus.Sending, true);
        //Set message to preview
        onSendingCompleted.onPreview(message);

        // TextUtils.isEmpty treats both null and an empty string as no attachment, so either goes
        // straight to createMessage.
        if (!TextUtils.isEmpty(attJson)) {
            final ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(attJson));

            if (attachments != null) {
                // Only the first attachment is inspected; its type alone decides the path for the
                // whole message.
                Attachment attachment = attachments.get(0);
                // These five types are posted without any upload, with attJson unchanged; any
                // other type, such as IMAGE, needs targetAttFile to exist.
                if(attachment.type == AttachmentType.LOCATION || attachment.type == AttachmentType.SKYPE || attachment.type == AttachmentType.SKYPEVIDEOSDK
                        ||attachment.type == AttachmentType.SKYPEAUDIOSDK|| attachment.type == AttachmentType.CARD) {
                    message.AttachmentsJson = attJson;
                    createMessage(context, talkId, message, onSendingCompleted);
                } else {
                    // A null or missing file for an upload type fails the send immediately, with
                    // no server call.
                    if(targetAttFile != null && targetAttFile.exists())
                    {
                        // upload attachment
                        new UploadAttachment(TalkTimeApplication.getUploadAttachmentUrl(talkId, attachment.mimeType),
                                targetAttFile,
                                attachment,
                                context,
                                new AttachmentStatusListener() {
                                    // Progress updates are ignored; the send waits only for the
                                    // two-argument completed callback.
                                    @Override
                                    public void onPublishProgress(int progress, Attachment attachment) {
                                    }

                                    @Override
                                    public void completed(final Attachment attachment, final boolean success) {
                                        // On success the attachment returned by the upload
                                        // replaces the original JSON. It is serialized as a
                                        // one-element list, so the stored and posted
                                        // AttachmentsJson hold only this attachment, and the row
                                        // is updated before the message is posted.
                                        if (success) {
                                            JsonWriter json = new JsonWriter();
                                            final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                                            attachments.add(attachment);
                                            Attachment.serialize(json, attachments);
                                            message.AttachmentsJson = json.close();
                                            MessageDB.updateMessageAttachment(context, message.Id, message.AttachmentsJson);
                                            try {

                                                // The local copy is named by the uploaded
                                                // attachment's id inside the talk's attachment
                                                // directory; the source file is deleted only after
                                                // copyFile returns without throwing.
                                                String targetFile = AttachmentDirectory.getTalkTimeAttachmentPath(talkId, attachment.id.toString());
                                                File toFile = new File(targetFile);
                                                //copy uploaded file to the talk attachment directory
                                                StorageUtility.copyFile(targetAttFile, toFile);
                                                targetAttFile.delete();

                                                // Images may have a sibling preview file at the
                                                // source path plus "_preview"; it is moved the same
                                                // way, to the target path plus "_preview", and
                                                // skipped when absent.
                                                if (attachment.type == AttachmentType.IMAGE) {
                                                    String previewTargetFile = targetAttFile.getPath() + "_preview";

                                                    File previewFile = new File(previewTargetFile);

                                                    if (previewFile.exists()) {
                                                        String previewToFilePath = targetFile + "_preview";
                                                        StorageUtility.copyFile(previewFile, new File(previewToFilePath));
                                                        previewFile.delete();
                                                    }
                                                }
                                            } catch (IOException e) {
                                                // A copy failure is only printed; the upload already
                                                // succeeded, so the message is still posted below.
                                                e.printStackTrace();
                                            }
                                            createMessage(context, talkId, message, onSendingCompleted);
                                        } else {
                                            // Upload failure marks the talk and message SendFailed
                                            // and reports onSendFailed without posting.
                                            markSendFailed(context, talkId, message, onSendingCompleted);
                                        }
                                    }

                                    // This overload, which also carries an uploaded date, is left
                                    // empty, so only the two-argument completed drives the send.
                                    @Override
                                    public void completed(final Attachment attachment, final boolean success, Date uploadedDate) {
                                    }
                                });
                    } else {
                        markSendFailed(context, talkId, message, onSendingCompleted);
                    }

                }
            } else{
                // A null attachment list still posts the message, with AttachmentsJson left as the
                // raw attJson.
                createMessage(context, talkId, message, onSendingCompleted);}
        } else

        {
            // create message
            createMessage(context, talkId, message, onSendingCompleted);
        }
}

    /**
     * Same local setup as generateMessageAndSend, but attJson is posted exactly as given: it is
     * never parsed and no file is uploaded.
     */
    public static void generateMessageAndSendNoFile(final Context context, final Guid talkId, final Guid userId, final String messageText, final String attJson
            ,final OnSendingCompleted onSendingCompleted) {
        final MessageEntity message = new MessageEntity();
        message.Id = Guid.newGuid();
        message.TalkId = talkId;
        message.CreatorUserId = userId;
        message.Type = MessageType.Normal;
        message.RecallStatus = MessageRecallStatus.Normal;
        message.CreatedDate = new Date();
        message.Text = messageText;
        message.AttachmentsJson = attJson;
        message.broadcast = false;

        //Update talk and insert message before message send to server
        TalkDB.updateTalkLastMessage(context, talkId, message.Id, message.Text, null, MessageSendStatus.Sending);
        MessageDB.insertMessage(context, message, MessageSendStatus.Sending, true);
        //Set message to preview
        onSendingCompleted.onPreview(message);
        createMessage(context, talkId, message, onSendingCompleted);
    }
    /**
     * Sends a text message that mentions users; the mention list travels in MetadataJson while
     * AttachmentsJson stays unset. The local write, preview and post follow the same order as the
     * other send paths.
     */
    public static void atMessageAndSend(final Context context, final Guid talkId, final Guid userId, final String messageText,final ArrayList<AtUsersEntity> atList
            ,final OnSendingCompleted onSendingCompleted) {

        final MessageEntity message = new MessageEntity();
        message.Id = Guid.newGuid();
        message.TalkId = talkId;
        message.CreatorUserId = userId;
        message.Type = MessageType.Normal;
        message.RecallStatus = MessageRecallStatus.Normal;
        message.CreatedDate = new Date();
        message.Text = messageText;

        AtInformationEntity atInformationEntity = new AtInformationEntity();
        JsonWriter metaDataJsonWriter = new JsonWriter();
        // MetadataJson is an AtInformationEntity serialized with this mime type, Type 1 and the
        // target users; the writer's close() yields the JSON string.
        atInformationEntity.MimeType = "application/collaboration.at";
        atInformationEntity.Type = 1;
        atInformationEntity.TargetUsers = atList;
        AtInformationEntity.serialize(metaDataJsonWriter, atInformationEntity);
        message.MetadataJson = metaDataJsonWriter.close();

        message.broadcast = false;

        //Update talk and insert message before message send to server
        TalkDB.updateTalkLastMessage(context, talkId, message.Id, message.Text, null, MessageSendStatus.Sending);
        MessageDB.insertMessage(context, message, MessageSendStatus.Sending, true);
        //Set message to preview
        onSendingCompleted.onPreview(message);
        createMessage(context, talkId, message, onSendingCompleted);
    }

    /**
     * Posts the message to the server. Code 0 hands off to syncMessageAfterCreateMessage; codes
     * -30, -31 or -32 go through markSendFailed; a null output is marked failed inline; with no
     * engine only onSendFailed is called and the local rows stay Sending. Any other non-zero code
     * takes no branch, so the rows keep Sending and the listener gets no final callback.
     */
    private static void createMessage(final Context context, final Guid talkId, final MessageEntity message, final OnSendingCompleted listener) {
        final CreateMessage messageItem = new CreateMessage(talkId, message);
        final HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();

        if (httpEngine != null) {
            httpEngine.invokeAsync(messageItem, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    CreateMessage.Result result = ((CreateMessage) item).getOutput();
                    if (result != null) {
                        if (result.code == 0) {
                            syncMessageAfterCreateMessage(context, talkId, message, result, listener);
                        } else if (result.code == -30 || result.code == -31 || result.code == -32) {
                            markSendFailed(context, talkId, message, listener);
                        }
                    } else {
                        // Unlike markSendFailed, this passes the message's CreatedDate formatted
                        // as yyyy-MM-dd HH:mm:ss.SSS instead of null to updateTalkLastMessage.
                        TalkDB.updateTalkLastMessage(context,talkId, message.Id,message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS"), MessageSendStatus.SendFailed);
                        MessageDB.updateMessage(context,message.Id, message.Id, MessageSendStatus.SendFailed, true);
                       listener.onSendFailed(talkId, message);
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    markSendFailed(context, talkId, message, listener);
                }
            });
        } else {
            listener.onSendFailed(talkId, message);
        }
    }

    /**
     * Shared failure path: the talk summary and the message row both move to SendFailed, then the
     * listener is told. message.Id is passed as both the old and the new id, so the row keeps its
     * client id, while the success path passes the server's messageId in that position.
     */
    private static void markSendFailed(final Context context, final Guid talkId, final MessageEntity message, final OnSendingCompleted listener) {
        TalkDB.updateTalkLastMessage(context, talkId, message.Id, message.Text, null, MessageSendStatus.SendFailed);
        MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
        listener.onSendFailed(talkId, message);
    }

    /**
     * Runs after the server accepted the message with code 0. If the talk is not in the local
     * database nothing is updated and the listener is not called. A talk with no lastMessageDate
     * is marked Sent under the server's messageId directly. Otherwise the talk's messages after
     * the stored last-message date are fetched and stored; every branch of that fetch ends in
     * onSendSuccessful, even when the fetch itself fails, because the server already holds the
     * message.
     */
    private static void syncMessageAfterCreateMessage(final Context context, final Guid talkId, final MessageEntity message, final CreateMessage.Result createResult, final OnSendingCompleted listener) {
        TalkEntity talk = TalkDB.getTalk(context, talkId);

        if (talk != null) {
            Date lastSyncDate = null;

            if (talk.lastMessageDate != null) {
                lastSyncDate = talk.lastMessageDate;
            }

            if (lastSyncDate == null) {
                TalkDB.updateTalkLastMessage(context, talkId, message.Id, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS"), MessageSendStatus.Sent);
                MessageDB.updateMessage(context, message.Id, createResult.messageId, MessageSendStatus.Sent, true);
                listener.onSendSuccessful(message.TalkId, new Date(), message);
            } else {
                // The stored date goes through convertLocalToUtc before being formatted with
                // yyyy-MM-dd HH:mm:ss.SSS; the mark-read timestamp below is built the same way, so
                // both share one form.
                final String timestamp = DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(lastSyncDate), "yyyy-MM-dd HH:mm:ss.SSS");
                final HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();

                if (httpEngine != null) {
                    // Exactly one GroupMessageParam is sent, which is why only the first entry of
                    // groupMessagesList is read in the callback.
                    final ArrayList<GroupMessageParam> groupMessageParams = new ArrayList<>();
                    GroupMessageParam groupMessageParam = new GroupMessageParam();
                    groupMessageParam.talkId = talkId;
                    groupMessageParam.timestamp = timestamp;
                    groupMessageParams.add(groupMessageParam);
                    GetGroupMessages getGroupMessages = new GetGroupMessages(DirectoryConfiguration.getUserId(context), groupMessageParams);
                    httpEngine.invokeAsync(getGroupMessages, 3, true, new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                            // Only code 0 with a non-empty group list counts as a sync; every
                            // other case falls back to updateAfterCreateMessage with a null
                            // created time and still reports success.
                            GetGroupMessages.Result result = (GetGroupMessages.Result) item.getResultObject();

                            if (result != null && result.code == 0) {
                                ArrayList<GetGroupMessages.GroupMessages> groupMessagesList = result.groupMessagesList;

                                if (groupMessagesList != null && !groupMessagesList.isEmpty()) {
                                    ArrayList<MessageEntity> messages = groupMessagesList.get(0).messages;
                                    if (context != null && messages != null && !messages.isEmpty()) {
                                        // The fetched list is stored together with the client id,
                                        // the server's messageId and the server's createdTime of
                                        // the sent message.
                                        GroupOperationDBUtil.insertAllNewMessageAndUpdateTalkLastMessageForCreateMessage(context, messages, message.Id, createResult.messageId, createResult.createdTime);
                                        boolean isNeedRequestParticipants = false;
                                        // Inside this loop message names each fetched entry,
                                        // shadowing the captured parameter; after the loop message
                                        // again refers to the message being sent, which the
                                        // success callback below relies on.
                                        for (MessageEntity message : messages) {
                                            // Any System-type message sets the flag that triggers
                                            // GetTalk below; one is enough, so the loop stops at
                                            // the first.
                                            if ( message.Type == MessageType.System){
                                                isNeedRequestParticipants = true;
                                                break;
                                            }

                                        }
                                        // The last element of the fetched list supplies the
                                        // mark-read timestamp, converted and formatted like the
                                        // request timestamp and kept on result.timestamp for
                                        // MessageMarkRead.
                                        MessageEntity msg = messages.get(messages.size()-1) ;
                                        result.timestamp = DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(msg.CreatedDate), "yyyy-MM-dd HH:mm:ss.SSS");
                                        // The server's unread count for this talk overwrites the
                                        // local one before the optional mark-read call may clear
                                        // it.
                                        TalkDB.updateTalkUnreadCount(context,talkId,groupMessagesList.get(0).unreadCount);
                                        if (isNeedRequestParticipants) {
                                            // The refreshed talk is written with its participants
                                            // and messages, then notification 521 is posted with
                                            // an empty string; a failed GetTalk is ignored.
                                            GetTalk getTalk = new GetTalk(talkId);
                                            httpEngine.invokeAsync(getTalk, 3, true, new HttpEngineCallback() {
                                                @Override
                                                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                                                    TalkEntity talk = ((GetTalk) item).getOutput();
                                                    ArrayList<TalkEntity> talks = new ArrayList<TalkEntity>();
                                                    talks.add(talk);
                                                    GroupOperationDBUtil.insertTalkListAndMessageAndParticipant(context, talks);
                                                    NotificationCenter.getInstance().postNotification(521,"");
                                                }

                                                @Override
                                                public void handleFailure(HttpInvokeItem item, boolean isCache) {

                                                }
                                            });
                                        }

                                        // Mark-read is requested only when something is unread;
                                        // the local unread count and at-flags are cleared only
                                        // when the server answers code 0, so a failed call leaves
                                        // the count set by updateTalkUnreadCount.
                                        if (groupMessagesList.get(0).unreadCount > 0){
                                            MessageMarkRead messageMarkRead = new MessageMarkRead(DirectoryConfiguration.getUserId(context), talkId, result.timestamp);
                                            httpEngine.invokeAsync(messageMarkRead, 3, true, new HttpEngineCallback() {
                                                @Override
                                                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                                                    HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();

                                                    if (result != null && result.code == 0){
                                                        TalkDB.clearTalkUnreadCountAndAt(context, talkId);
                                                    }
                                                }

                                                @Override
                                                public void handleFailure(HttpInvokeItem item, boolean isCache) {

                                                }
                                            });
                                        }
                                        // Success is reported right away; the GetTalk and
                                        // MessageMarkRead calls may still be running and never
                                        // reach the listener.
                                        listener.onSendSuccessful(message.TalkId, new Date(), message);
                                    } else {
                                        // A group with no messages, or a null context, finalizes
                                        // the message with the server's createdTime.
                                        GroupOperationDBUtil.updateAfterCreateMessage(context, talkId, message, createResult.messageId, createResult.createdTime);
                                        listener.onSendSuccessful(message.TalkId, new Date(), message);
                                    }
                                } else {
                                    // No groups returned: the message is finalized with a null
                                    // created time, as in the error and failure branches.
                                    GroupOperationDBUtil.updateAfterCreateMessage(context, talkId, message, createResult.messageId, null);
                                    listener.onSendSuccessful(message.TalkId, new Date(), message);
                                }
                            } else {
                                GroupOperationDBUtil.updateAfterCreateMessage(context, talkId, message, createResult.messageId, null);
                                listener.onSendSuccessful(message.TalkId, new Date(), message);
                            }
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean isCache) {
                            // A network failure of the sync still counts as a successful send.
                            GroupOperationDBUtil.updateAfterCreateMessage(context, talkId, message, createResult.messageId, null);
                            listener.onSendSuccessful(message.TalkId, new Date(), message);
                        }
                    });
                } else {
                    // Without an engine the sync is skipped and the message is finalized the same
                    // way.
                    GroupOperationDBUtil.updateAfterCreateMessage(context, talkId, message, createResult.messageId, null);
                    listener.onSendSuccessful(message.TalkId, new Date(), message);
                }
            }
        }
    }

    /**
     * Asks the server to recall a message. The loading view is shown only when an engine exists
     * and is dismissed in both callbacks. Code 0 marks the local row Recall and reports through
     * onSendSuccessful, reusing the send listener; code -1 shows a toast with the server's
     * limitMinutes formatted into message_can_not_recall_by_time; any other code, a failure or a
     * missing engine shows operation_http_error. Only code 0 reaches the listener.
     */
    public static void recallMessage(final Activity context, final Guid talkId, final MessageEntity message, final OnSendingCompleted listener){
        HttpEngine engine = TalkTimeApplication.getTalkTimeEngine();
        if (engine != null) {
            LoadingView.show(context, context);
            MessageRecall messageRecall = new MessageRecall(talkId, message.Id);
            engine.invokeAsync(messageRecall, 3, true, new HttpEngineHandleStatusCallBack(context, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    MessageRecall.Result result = ((MessageRecall) item).getOutput();

                    if (result.code == 0) {
                        MessageDB.updateMessageRecall(context, message.Id, MessageRecallStatus.Recall);
                        listener.onSendSuccessful(message.TalkId, new Date(), message);
                    } else if(result.code == -1) {
                        Toast.makeText(context, context.getResources().getString(R.string.message_can_not_recall_by_time, result.limitMinutes), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.operation_http_error), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    Toast.makeText(context, context.getResources().getString(R.string.operation_http_error), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.operation_http_error), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * 根据targetUserId 从本地或者从服务端获得talkID
     * @param context
     * @param targetUserId
     * @param onGettingTalk
     */
    public static void queryTalk(final Context context,final String talkName, final Guid targetUserId, final OnGettingTalk onGettingTalk){
        // A locally stored talk id for the target user is returned at once, with no network call.
        final Guid talkId = TalkDB.QueryMessageTalkId(context, targetUserId);

        if (!Guid.isNullOrEmpty(talkId)) {
            onGettingTalk.onTalkGot(talkId);
        } else {
            // The pageNotFound hook is installed on the shared engine before QueryTalk is invoked;
            // when the engine calls it, a talk is created with the current user as Creator and
            // targetUserId as Attendee. It is a field on the engine, and nothing here clears it
            // afterwards.
            TalkTimeApplication.getTalkTimeEngine().pageNotFound = new PageNotFoundListener() {

                @Override
                public void onPageNotFound() {
                    ArrayList<TalkParticipantEntity> talkParticipantEntities = new ArrayList<TalkParticipantEntity>();

                    TalkParticipantEntity me = new TalkParticipantEntity();
                    me.UserId = TalkTimeApplication.getUserId(context);
                    me.Role = TalkParticipantRole.Creator;
                    talkParticipantEntities.add(me);

                    TalkParticipantEntity other = new TalkParticipantEntity();
                    other.UserId = targetUserId;
                    other.Role = TalkParticipantRole.Attendee;
                    talkParticipantEntities.add(other);

                    // With exactly these two participants createTalk picks OneToOne, since only
                    // more than two makes a Group.
                    createTalk(context,talkName, talkParticipantEntities, onGettingTalk);
                }
            };

            QueryTalk queryTalkItem = new QueryTalk(DirectoryConfiguration.getUserId(context),
                    targetUserId, TalkType.OneToOne);
            TalkTimeApplication.getTalkTimeEngine().invokeAsync(queryTalkItem, 3, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    // A talk with a non-empty id is stored with its participants before onTalkGot
                    // is called; a null talk or an empty id reports onGettingTalkFailed.
                    TalkEntity talk = ((QueryTalk) item).getOutput();

                    if (talk != null && !Guid.isNullOrEmpty(talk.Id)) {
                        TalkDB.updateOrInsertTalk(context, talk);
                        TalkParticipantDB.insertOrUpdateTalkParticipants(context, talk.Participants);
                        onGettingTalk.onTalkGot(talk.Id);
                    } else {
                        onGettingTalk.onGettingTalkFailed();
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    onGettingTalk.onGettingTalkFailed();
                }
            });
        }
    }

    /**
     * Creates a talk on the server, then fetches it with GetTalk and stores that fetched copy
     * rather than the one built here. A null or empty name becomes an empty string; a null
     * participant list returns at once with no callback; more than two participants make a Group,
     * and zero to two make OneToOne, so the two entries from queryTalk give OneToOne.
     */
    public static void createTalk(final Context context,final String name, final ArrayList<TalkParticipantEntity> participants, final OnGettingTalk onGettingTalk) {
        final TalkEntity talk = new TalkEntity();
        if(TextUtils.isEmpty(name)){
            talk.Name = "";
        }else{
            talk.Name = name;
        }

        if (participants != null && participants.size() > 2){
            talk.Type = TalkType.Group;
        }else if(participants == null){
            return;
        }else {
            talk.Type = TalkType.OneToOne;
        }

        talk.Participants = participants;
        talk.CreatedDate = new Date(System.currentTimeMillis());
        CreateTalk talkItem = new CreateTalk(talk);
        TalkTimeApplication.getTalkTimeEngine().invokeAsync(talkItem, 3, false, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                CreateTalk.Result result = ((CreateTalk) item).getOutput();
                // The server's talkId and image id are written into the locally built TalkEntity
                // and its participants, but only the GetTalk result below is stored.
                talk.Id = result.talkId;
                talk.UserTalk.Image = result.talkImageId;

                for (TalkParticipantEntity participantEntity : talk.Participants) {
                    participantEntity.TalkId = result.talkId;
                }
                GetTalk getTalk = new GetTalk(result.talkId);
                TalkTimeApplication.getTalkTimeEngine().invokeAsync(getTalk, 3, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        TalkEntity gotTalkEntity = ((GetTalk) item).getOutput();

                        TalkDB.updateOrInsertTalk(context, gotTalkEntity);
                        TalkParticipantDB.insertOrUpdateTalkParticipants(context, gotTalkEntity.Participants);

                        // The talk's lastMessage is inserted as Sent only when unreadCount is 0 or
                        // 1; with more unread it is not inserted here.
                        if (gotTalkEntity.unreadCount <= 1) {
                            if (gotTalkEntity.lastMessage != null) {
                                MessageDB.insertMessage(context, gotTalkEntity.lastMessage, MessageSendStatus.Sent, true);
                                TalkDB.updateTalkLastMessage(context, gotTalkEntity.Id, gotTalkEntity.lastMessage.Id,
                                        gotTalkEntity.lastMessage.Text,
                                        DateTimeUtility.getDateTimeString(gotTalkEntity.lastMessage.CreatedDate, "yyyy-MM-dd HH:mm:ss.SSS"), MessageSendStatus.Sent);
                            }
                        }
                        // onTalkGot is called only after the fetched talk is stored; if GetTalk
                        // fails only a warning is logged and onGettingTalk receives no callback.
                        onGettingTalk.onTalkGot(result.talkId);
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        Logger.warning("SendMessage", "Failed to update talk info");
                    }
                });
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                // A failed CreateTalk request reports onGettingTalkFailed.
                onGettingTalk.onGettingTalkFailed();
            }
        });
    }
}
