package com.garmedor.talktime.entity;

import android.common.Guid;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.Date;

/**
 * One message of a talk. AttachmentsJson holds its attachments as {"Attachments":[..]} and
 * MetadataJson what the message says about itself, such as the users it mentions. read, index and
 * attachment are kept on this device only: whether the user has seen it, its place in the local
 * store (the OrderId column) and its first attachment once parsed.
 */
public class MessageEntity {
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
}
