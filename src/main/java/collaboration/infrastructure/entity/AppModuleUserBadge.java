package collaboration.infrastructure.entity;

import android.common.Guid;

/**
 * The badge a user received in a module's item (such as a task), and whether the user has seen
 * it.
 */
public class AppModuleUserBadge {
	public Guid userId = Guid.empty;
	public Badge badge;
	public boolean hasRead;
}
