package com.garmedor.talktime.entity;

import android.common.Guid;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.Comparator;
import java.util.Date;

/**
 * One message of a talk. AttachmentsJson holds its attachments as {"Attachments":[..]} and
 * MetadataJson what the message says about itself, such as the users it mentions. read, index and
 * attachment are kept on this device only: whether the user has seen it, its place in the local
 * store (the OrderId column) and its first attachment once parsed.
 *
 * As a comparator it puts messages in the order a talk shows them: oldest first by their time, a
 * message without one (still being written) last, and messages of the same time in the order they
 * were stored.
 */
public class MessageEntity implements Comparator<MessageEntity> {
    public Guid Id;
    public Guid TalkId;
    public Guid CreatorUserId;
    public MessageType Type = MessageType.Normal;
    public MessageRecallStatus RecallStatus = MessageRecallStatus.Normal;
    public String Text = "";
    public String AttachmentsJson = "";
    public String MetadataJson = "";
    public Date CreatedDate;
    public boolean broadcast;

    public boolean read;
    public long index;
    public Attachment attachment;

    @Override
    public int compare(MessageEntity first, MessageEntity second) {
        if (first.CreatedDate == null || second.CreatedDate == null) {
            if (first.CreatedDate != second.CreatedDate) {
                return first.CreatedDate == null ? 1 : -1;
            }
        } else {
            int byDate = first.CreatedDate.compareTo(second.CreatedDate);
            if (byDate != 0) {
                return byDate;
            }
        }
        return first.index < second.index ? -1 : (first.index == second.index ? 0 : 1);
    }
}
