package com.garmedor.taskforce.entity;

import android.common.Guid;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.Date;

/**
 * One entry of a task's log: a participant's comment or attachment, or a record the system wrote.
 * createdDate is UTC. attachmentsJson holds {"Attachments":[...]}; attachment is the first of them
 * once it is known. MetadataJson carries extras such as the users an entry mentions. status and
 * hasBadge are this device's own and never sent.
 */
public class TaskLog {
	public Guid id = Guid.empty;
	public Guid taskId = Guid.empty;
	public Guid creatorUserId = Guid.empty;
	public Date createdDate;
	public TaskLogType type = TaskLogType.UNKNOW;
	public String text = "";
	public String attachmentsJson = "";
	public String MetadataJson = "";
	public Attachment attachment;
	public TaskLogSendStatus status = TaskLogSendStatus.SENT;
	public boolean hasBadge;

	public String getMetadataJson() {
		return MetadataJson;
	}
}
