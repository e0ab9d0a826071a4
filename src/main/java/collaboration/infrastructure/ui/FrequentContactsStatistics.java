package collaboration.infrastructure.ui;

import android.common.Guid;
import android.content.Context;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.FrequentUser;

import java.util.ArrayList;

/**
 * Counts how often the user works with each colleague. Modules add the participants of what they
 * create; the directory lists the result as frequent contacts.
 */
public class FrequentContactsStatistics {

    /**
     * Each id gains one use; a null or empty list changes nothing.
     */
    public static void addFrequentUserCount(ArrayList<Guid> userIds) {
        CollaborationHeart.getDirectoryRepository().addFrequentUserCount(userIds);
    }

    /**
     * The list CollaborationHeart caches for a day, so it is the same object between reloads.
     */
    public static ArrayList<FrequentUser> getFrequentUsers(Context context) {
        return CollaborationHeart.getFrequentUsers(context);
    }

    /**
     * Deletes the stored entry, and the row at position from the cached list when it is that
     * user, so the list shows the change before the next reload.
     */
    public static void deleteFrequentUser(Guid userId, int position) {
        CollaborationHeart.getDirectoryRepository().deleteFrequentUser(userId);
        ArrayList<FrequentUser> frequentUsers = CollaborationHeart.getFrequentUsers(CollaborationHeart.getAppContext());
        if (frequentUsers != null && position >= 0 && position < frequentUsers.size()
                && userId.equals(frequentUsers.get(position).id)) {
            frequentUsers.remove(position);
        }
    }
}
