package com.garmedor.taskforce.entity;

import android.common.Guid;

/**
 * The preview of one attachment: how far its conversion is, and the ids of its page images once
 * converted.
 */
public class Previews {
	private Guid attachmentId = Guid.empty;
	private AttachmentsPreviewStatus status = AttachmentsPreviewStatus.AttachmentsPreviewStatus_BeingConverted;
	private Guid[] imageIds = new Guid[0];

	public Guid getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(Guid attachmentId) {
		this.attachmentId = attachmentId;
	}

	public AttachmentsPreviewStatus getStatus() {
		return status;
	}

	public void setStatus(AttachmentsPreviewStatus status) {
		this.status = status;
	}

	public Guid[] getImageIds() {
		return imageIds;
	}

	public void setImageIds(Guid[] imageIds) {
		this.imageIds = imageIds;
	}
}
