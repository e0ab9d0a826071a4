/*
 * Formats an epoch-millisecond time as text with a SimpleDateFormat pattern, in the default time
 * zone.
 */
package mimeno.wishingwell.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String getDateToString(long milliseconds, String format) {
		Date date = new Date(milliseconds);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(date);
	}
}
