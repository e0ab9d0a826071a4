package collaboration.infrastructure.sort;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.DisableUser;

import java.util.Comparator;

/**
 * Orders the managed users by the index string of their names, names without one last.
 */
public class UserManageNameSortRule implements Comparator<DisableUser> {

	@Override
	public int compare(DisableUser user1, DisableUser user2) {
		String index1 = DirectoryUser.getIndexString(user1.getName());
		String index2 = DirectoryUser.getIndexString(user2.getName());
		boolean empty1 = index1.length() == 0;
		boolean empty2 = index2.length() == 0;
		if (empty1 || empty2) {
			return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);
		}
		return index1.compareTo(index2);
	}
}
