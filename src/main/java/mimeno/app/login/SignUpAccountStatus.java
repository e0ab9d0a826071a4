package mimeno.app.login;

import android.common.exception.NotSupportedException;

/**
 * Where a sign-up account stands; on the wire 0 to 4. A reply without a status reads 0, an account
 * that does not exist yet.
 */
public enum SignUpAccountStatus {
	SignUpAccountStatusNotExist,
	SignUpAccountStatusVerifying,
	SignUpAccountStatusVerified,
	SignUpAccountStatusWaitingForApproval,
	SignUpAccountStatusAssociatedCorporation;

	public static int toInt(SignUpAccountStatus status) {
		switch (status) {
			case SignUpAccountStatusNotExist:
				return 0;
			case SignUpAccountStatusVerifying:
				return 1;
			case SignUpAccountStatusVerified:
				return 2;
			case SignUpAccountStatusWaitingForApproval:
				return 3;
			case SignUpAccountStatusAssociatedCorporation:
				return 4;
			default:
				throw new NotSupportedException("SignUpAccountStatus.toInt", status.toString());
		}
	}

	public static SignUpAccountStatus valueOf(int status) {
		switch (status) {
			case 0:
				return SignUpAccountStatusNotExist;
			case 1:
				return SignUpAccountStatusVerifying;
			case 2:
				return SignUpAccountStatusVerified;
			case 3:
				return SignUpAccountStatusWaitingForApproval;
			case 4:
				return SignUpAccountStatusAssociatedCorporation;
			default:
				throw new NotSupportedException("SignUpAccountStatus.valueOf", status + " is an illegal status.");
		}
	}
}
