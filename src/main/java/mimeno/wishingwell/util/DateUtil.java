package mimeno.wishingwell.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String getDateToString(long mili, String formate) {
		Date data = new Date(mili);
		// A new formatter is built on every call, using the default locale and time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formate);
		return simpleDateFormat.format(data);
	}
}
