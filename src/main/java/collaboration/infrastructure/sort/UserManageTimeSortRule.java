package collaboration.infrastructure.sort;

import collaboration.infrastructure.entity.DisableUser;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders the managed users by the time they joined, the newest first; users without a time last.
 */
public class UserManageTimeSortRule implements Comparator<DisableUser> {

	@Override
	public int compare(DisableUser user1, DisableUser user2) {
		Date time1 = user1.getCreatedTime();
		Date time2 = user2.getCreatedTime();
		if (time1 == null || time2 == null) {
			return time1 == time2 ? 0 : (time1 == null ? 1 : -1);
		}
		return time2.compareTo(time1);
	}
}
