package collaboration.infrastructure.directory.models;

import android.common.Guid;

/**
 * A group of the corporation's users, such as its administrators.
 */
public class DirectoryGroup {
	public Guid id = Guid.empty;
	public Guid corporationId = Guid.empty;
	public int type;
	public String alias = "";
	public String name = "";
	public String description = "";
}
