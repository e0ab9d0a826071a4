package collaboration.infrastructure.directory.models;

import android.common.Guid;

/**
 * A frequently contacted user: count grows with each contact and fades with the days since
 * updatedTime, which is in seconds.
 */
public class FrequentUser {
	public Guid id = Guid.empty;
	public int count;
	public long updatedTime;
}
