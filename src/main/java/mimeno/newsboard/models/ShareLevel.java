/*
 * Lists share levels with the integer codes 0, 10 and 20, in declaration order.
 */
package mimeno.newsboard.models;

import android.common.exception.NotSupportedException;

public enum ShareLevel {
	NullCode,
	MimeNoCode,
	PublicCode;

	/**
	 * Switching on a null argument throws NullPointerException before any case is tried.
	 */
	public static int toInt(ShareLevel shareLevel) {
		switch (shareLevel){
			case NullCode:
				return 0;
			case MimeNoCode:
				return 10;
			case PublicCode:
				return 20;
			default:
				throw new NotSupportedException("ShareLevel.toInt", shareLevel.toString());
		}
	}

	/**
	 * Inverse of toInt; any value other than 0, 10 or 20 throws NotSupportedException.
	 */
	public static ShareLevel valueOf(int shareLevel) {
		switch (shareLevel){
			case 0:
				return NullCode;
			case 10:
				return MimeNoCode;
			case 20:
				return PublicCode;
			default:
				throw new NotSupportedException("ShareLevel.valueOf", shareLevel + " is an illegal type.");
		}
	}
}
