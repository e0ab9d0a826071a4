package com.garmedor.taskforce.entity;

/**
 * How far the server is in turning a log attachment into preview images.
 */
public enum AttachmentsPreviewStatus {
	AttachmentsPreviewStatus_BeingConverted(0),
	AttachmentsPreviewStatus_Converted(1),
	AttachmentsPreviewStatus_ConversionFailed(2),
	AttachmentsPreviewStatus_CannotBeConverted(3);

	private final int value;

	private AttachmentsPreviewStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * An unknown number reads as still being converted, so the caller asks again.
	 */
	public static AttachmentsPreviewStatus fromValue(int value) {
		for (AttachmentsPreviewStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return AttachmentsPreviewStatus_BeingConverted;
	}
}
