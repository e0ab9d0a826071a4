/*
 * Orders report templates by the first letter of the upper-cased pinyin sort key of their names.
 */
package mimeno.datacube.ui.utils;

import android.common.ChinesePinyinUtility;
import android.text.TextUtils;

import mimeno.datacube.entity.UserReportTemplate;

import java.util.Comparator;

public class DCReportSortRule implements Comparator<UserReportTemplate> {
	private static ChinesePinyinUtility	chinesePinyinUtility	= new ChinesePinyinUtility();

	@Override
	public int compare(UserReportTemplate reportTemplate1,
			UserReportTemplate reportTemplate2) {
		// Upper-casing makes lower- and upper-case initials sort together.
		String user1String = chinesePinyinUtility.getSortKey(
				reportTemplate1.getReportTemplate().getName()).toUpperCase();
		String user2String = chinesePinyinUtility.getSortKey(
				reportTemplate2.getReportTemplate().getName()).toUpperCase();
		if (!TextUtils.isEmpty(user1String) && !TextUtils.isEmpty(user2String)) {
			// Only the first character is compared. Keys such as "APPLE" and "AXE" give 0, so a
			// stable sort keeps templates that share an initial in their incoming order.
			if (user1String.charAt(0) != user2String.charAt(0)) {
				return user1String.charAt(0) > user2String.charAt(0) ? 1 : -1;
			}
		} else {
			// An empty key sorts before a non-empty one; two empty keys compare equal.
			boolean empty1 = TextUtils.isEmpty(user1String);
			boolean empty2 = TextUtils.isEmpty(user2String);
			return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
		}
		return 0;
	}

}
