package android.common;

import android.common.log.Logger;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the program writes and reads them: "yyyy-MM-dd HH:mm:ss.SSS" by default, and the
 * conversions between the local time zone and UTC, in which the services keep their times.
 */
public class DateTimeUtility {

	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Patterns the default reader tries, longest first, after a 'T' separator and a trailing 'Z'
	 * are turned into the plain form.
	 */
	private static final String[] READ_FORMATS = {DEFAULT_FORMAT, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	public static String getDateTimeString(Date date) {
		return getDateTimeString(date, DEFAULT_FORMAT);
	}

	public static String getDateTimeString(Date date, String format) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(format, Locale.US).format(date);
	}

	/**
	 * Reads a date in the default form; "2015-03-04T05:06:07.1234567Z" and shorter forms down to
	 * the day are read too. Returns null when the text is empty or not a date.
	 */
	public static Date covertStringToDate(String dateString) {
		if (TextUtils.isEmpty(dateString)) {
			return null;
		}
		String text = dateString.trim().replace('T', ' ');
		if (text.endsWith("Z")) {
			text = text.substring(0, text.length() - 1);
		}
		int dot = text.lastIndexOf('.');
		if (dot > 0 && text.indexOf(':') > 0) {
			// Fractions of any length are cut or padded to milliseconds.
			String fraction = (text.substring(dot + 1) + "000").substring(0, 3);
			text = text.substring(0, dot + 1) + fraction;
		}
		for (String format : READ_FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			try {
				Date date = parser.parse(text);
				if (date != null) {
					return date;
				}
			} catch (ParseException e) {
				// try the next, shorter form
			}
		}
		Logger.warning("DateTimeUtility", "Not a date: " + dateString);
		return null;
	}

	/**
	 * Reads a date in the given form. Returns null when the text is empty or does not match.
	 */
	public static Date covertStringToDate(String dateString, String format) {
		if (TextUtils.isEmpty(dateString)) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.US).parse(dateString.trim());
		} catch (ParseException e) {
			Logger.warning("DateTimeUtility", "Not a date of form " + format + ": " + dateString);
			return null;
		}
	}

	public static Date convertUtcToLocal(Date utcDate) {
		if (utcDate == null) {
			return null;
		}
		long time = utcDate.getTime();
		return new Date(time + TimeZone.getDefault().getOffset(time));
	}

	public static Date convertLocalToUtc(Date localDate) {
		if (localDate == null) {
			return null;
		}
		long time = localDate.getTime();
		return new Date(time - TimeZone.getDefault().getOffset(time));
	}

	public static Calendar convertDateToCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		return calendar;
	}

	public static int getDaysOfCurrentMonth() {
		return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Milliseconds from the second date to the first (positive when the first is later).
	 */
	public static long getDateDiffInMilliSeconds(Date date1, Date date2) {
		return date1.getTime() - date2.getTime();
	}
}
