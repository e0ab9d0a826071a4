package collaboration.infrastructure.sort;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.Comparator;

/**
 * Orders users by the index string of their names (pinyin for Chinese names), names without one
 * ('#') last.
 */
public class UserSortRule implements Comparator<DirectoryUser> {

	@Override
	public int compare(DirectoryUser user1, DirectoryUser user2) {
		String index1 = DirectoryUser.getIndexString(user1.name);
		String index2 = DirectoryUser.getIndexString(user2.name);
		boolean empty1 = index1.length() == 0;
		boolean empty2 = index2.length() == 0;
		if (empty1 || empty2) {
			return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);
		}
		return index1.compareTo(index2);
	}
}
