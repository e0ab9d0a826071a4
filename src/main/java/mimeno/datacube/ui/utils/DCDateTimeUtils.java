/*
 * Formats and compares dates for display, passing UTC/local conversion, parsing and month-day or
 * year-month-day rendering to DateTimeUtility and YearDataTrans. The day checks convert a UTC date
 * to local time and compare its year, month and day with the device's current calendar. The
 * hand-built formatters zero-pad fields through getHH. getTitleTime picks a short or long form
 * from the years of a SelectTime range.
 */
package mimeno.datacube.ui.utils;

import android.common.DateTimeUtility;

import mimeno.datacube.entity.SelectTime;

import collaboration.infrastructure.time.YearDataTrans;

import java.util.Calendar;
import java.util.Date;

public class DCDateTimeUtils {

	public static final String	YY_MM_DD_HH_MM_SS	= "yyyy-MM-dd HH:mm:ss";
	public static final String	YY_MM_DD			= "yyyy-MM-dd";
	public static final String	MM_DD				= "MM-dd";
	public static final String	HH_MM				= "HH:mm";
	
	// Seconds between 1900-01-01 and 1970-01-01
	public static final long	time1900_1970		= 2208988800L;

	public static String convertUtcToLocal(final Date date, final String format) {
		final Date datetime = DateTimeUtility.convertUtcToLocal(date);
		return DateTimeUtility.getDateTimeString(datetime, format);
	}

	public static String convertLocalToUtc(final Date date, final String format) {
		final Date datetime = DateTimeUtility.convertLocalToUtc(date);
		return DateTimeUtility.getDateTimeString(datetime, format);
	}

	public static boolean isToday(Date beginDate) {
		Date localBeginDate = DateTimeUtility.convertUtcToLocal(beginDate);

		Calendar from = DateTimeUtility.convertDateToCalendar(localBeginDate);

		Calendar nowCal = Calendar.getInstance();

		// All three fields must match; comparing the day of month alone would also accept that day
		// in any other month.
		return from.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)
				&& from.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)
				&& from.get(Calendar.DAY_OF_MONTH) == nowCal
						.get(Calendar.DAY_OF_MONTH);
	}

	public static boolean isYesterday(Date beginDate) {
		Date localBeginDate = DateTimeUtility.convertUtcToLocal(beginDate);

		Calendar from = DateTimeUtility.convertDateToCalendar(localBeginDate);

		Calendar nowCal = Calendar.getInstance();
		// Calendar.add rolls over month and year boundaries, so on the first of a month this
		// yields the last day of the previous month.
		nowCal.add(Calendar.DAY_OF_MONTH, -1);

		return from.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)
				&& from.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)
				&& from.get(Calendar.DAY_OF_MONTH) == nowCal
						.get(Calendar.DAY_OF_MONTH);
	}

	public static String getShowTimeMMDD(Date beginDate) {
		return YearDataTrans.getMD(beginDate);

	}

	public static String getHH(int source) {
		// Pads to two digits: 7 gives "07", 12 gives "12".
		if (source < 10) {
			return "0" + source;
		} else {
			return "" + source;
		}
	}

	public static String getDateYY_MM_DD(long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		StringBuilder builder = new StringBuilder(16);
		// Calendar.MONTH is zero-based, so one is added: month index 2 is written as "03". All
		// fields are read in the device's default time zone.
		builder.append(calendar.get(Calendar.YEAR)).append("-")
				.append(getHH(calendar.get(Calendar.MONTH) + 1)).append("-")
				.append(getHH(calendar.get(Calendar.DAY_OF_MONTH)));
		return builder.toString();
	}
	public static String getTimeHH_MM(long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		
		StringBuilder builder = new StringBuilder(16);
		final int minute = calendar.get(Calendar.MINUTE);
		
		builder.append(getHH(calendar.get(Calendar.HOUR_OF_DAY))).append(":")
				.append(getHH(minute));
		
		return builder.toString();
	}

	public static String formatTime(String date) {
		Date beginDate = DateTimeUtility.covertStringToDate(date);
		return YearDataTrans.getYMD(beginDate);
	}

	public static Calendar timeStrToCal(String date) {
		Date beginDate = DateTimeUtility.covertStringToDate(date);
		Calendar cal = Calendar.getInstance();
		// Only the instant is copied, so the result carries the default time zone of
		// Calendar.getInstance.
		cal.setTimeInMillis(beginDate.getTime());
		return cal;
	}

	/**
	 * @return 11-20 - 12-13 或 2011-1-20 - 2012-1-20
	 * */
	public static String getTitleTime(SelectTime selectTime) {
		Calendar nowCal = Calendar.getInstance();
		StringBuilder builder = new StringBuilder(16);
		Date beginTempTime = new Date(selectTime.getBeginTime()
				.getTimeInMillis());
		Date endTempTime = new Date(selectTime.getEndTime().getTimeInMillis());
		// The short month-day form is used only when both ends fall in the current year; if either
		// end lies in another year, both ends show the year.
		if (selectTime.getBeginYear() == nowCal.get(Calendar.YEAR)
				&& selectTime.getEndYear() == nowCal.get(Calendar.YEAR)) {
			return builder.append(YearDataTrans.getMD(beginTempTime))
					.append(" - ").append(YearDataTrans.getMD(endTempTime))
					.toString();
		} else {
			return builder.append(YearDataTrans.getYMD(beginTempTime))
					.append(" - ").append(YearDataTrans.getYMD(endTempTime))
					.toString();
		}
	}
}
