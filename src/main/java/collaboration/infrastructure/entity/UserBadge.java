package collaboration.infrastructure.entity;

import android.common.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * A badge a user holds: how often it was awarded, by whom, and the award records.
 */
public class UserBadge {
	public Badge badge;
	public int awardTimes;
	public List<Guid> presenterUserIds = new ArrayList<Guid>();
	public List<Record> records = new ArrayList<Record>();
}
