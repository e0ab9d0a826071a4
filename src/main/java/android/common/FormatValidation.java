package android.common;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Checks of what a user types as an email address or a phone number.
 */
public class FormatValidation {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * Anything that looks like a phone number: digits with an optional leading +.
	 */
	private static final Pattern PHONE_LOW = Pattern.compile("^\\+?\\d{5,20}$");

	public static boolean isEmail(String text) {
		return !TextUtils.isEmpty(text) && EMAIL.matcher(text.trim()).matches();
	}

	public static boolean isMobile(String text) {
		return !TextUtils.isEmpty(text) && MOBILE.matcher(normalizePhone(text)).matches();
	}

	public static boolean isPhoneNumberLowMatchingDegree(String text) {
		return getPhoneNumberLowMatchingDegree(text) != null;
	}

	/**
	 * The phone-like number in its plain form, or null when the text is not one.
	 */
	public static String getPhoneNumberLowMatchingDegree(String text) {
		return getPhoneNumber(text, false);
	}

	/**
	 * Returns the number in its plain form (separators and the +86 prefix taken away), or null when
	 * the text is not a number: a mobile number when strict, any phone-like number otherwise.
	 */
	public static String getPhoneNumber(String text, boolean strict) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		String phone = normalizePhone(text);
		if (strict) {
			return MOBILE.matcher(phone).matches() ? phone : null;
		}
		return PHONE_LOW.matcher(phone).matches() ? phone : null;
	}

	private static String stripSeparators(String text) {
		return text.trim().replaceAll("[\\s\\-()]", "");
	}

	private static String normalizePhone(String text) {
		String phone = stripSeparators(text);
		if (phone.startsWith("+86")) {
			phone = phone.substring(3);
		} else if (phone.startsWith("0086")) {
			phone = phone.substring(4);
		}
		return phone;
	}
}
