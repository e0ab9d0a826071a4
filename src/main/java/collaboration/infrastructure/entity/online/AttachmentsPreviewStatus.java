package collaboration.infrastructure.entity.online;

/**
 * Where the server's conversion of an attachment into preview images stands; on the wire 0 to 3.
 */
public enum AttachmentsPreviewStatus {
	AttachmentsPreviewStatus_BeingConverted,
	AttachmentsPreviewStatus_Converted,
	AttachmentsPreviewStatus_ConversionFailed,
	AttachmentsPreviewStatus_CannotBeConverted;

	public int value() {
		switch (this) {
			case AttachmentsPreviewStatus_Converted:
				return 1;
			case AttachmentsPreviewStatus_ConversionFailed:
				return 2;
			case AttachmentsPreviewStatus_CannotBeConverted:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Unknown numbers read as still being converted, so the caller polls again.
	 */
	public static AttachmentsPreviewStatus valueOf(int value) {
		switch (value) {
			case 1:
				return AttachmentsPreviewStatus_Converted;
			case 2:
				return AttachmentsPreviewStatus_ConversionFailed;
			case 3:
				return AttachmentsPreviewStatus_CannotBeConverted;
			default:
				return AttachmentsPreviewStatus_BeingConverted;
		}
	}
}
