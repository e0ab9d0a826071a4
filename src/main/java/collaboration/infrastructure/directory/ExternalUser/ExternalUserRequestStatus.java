package collaboration.infrastructure.directory.ExternalUser;

import android.common.exception.NotSupportedException;

/**
 * The state of a request to become external contacts; on the wire 0, 1 and 2.
 */
public enum ExternalUserRequestStatus {
	Waiting, Approved, Rejected;

	public static int toInt(ExternalUserRequestStatus status) {
		switch (status) {
			case Waiting:
				return 0;
			case Approved:
				return 1;
			case Rejected:
				return 2;
			default:
				throw new NotSupportedException("ExternalUserRequestStatus.toInt", status.toString());
		}
	}

	public static ExternalUserRequestStatus valueOf(int status) {
		switch (status) {
			case 0:
				return Waiting;
			case 1:
				return Approved;
			case 2:
				return Rejected;
			default:
				throw new NotSupportedException("ExternalUserRequestStatus.valueOf", status + " is an illegal status.");
		}
	}
}
