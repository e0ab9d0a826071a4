package collaboration.infrastructure.directory.ExternalUser;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.Comparator;

/**
 * Orders external users by the index string of their names, names without one ('#') last.
 */
public class ExternalUserSortRule implements Comparator<DirectoryExternalUser> {

	@Override
	public int compare(DirectoryExternalUser user1, DirectoryExternalUser user2) {
		return compareIndexStrings(DirectoryUser.getIndexString(user1.name), DirectoryUser.getIndexString(user2.name));
	}

	/**
	 * Empty index strings sort after all others; two empty ones are equal.
	 */
	private static int compareIndexStrings(String index1, String index2) {
		boolean empty1 = index1.length() == 0;
		boolean empty2 = index2.length() == 0;
		if (empty1 || empty2) {
			return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);
		}
		return index1.compareTo(index2);
	}
}
