package collaboration.infrastructure.entity;

import android.common.Guid;

import java.util.Date;

/**
 * One award of a badge: who presented it, for what (title) and when (local time).
 */
public class Record {
	public Guid presenterUserId = Guid.empty;
	public String title = "";
	public Date createdTime;
}
