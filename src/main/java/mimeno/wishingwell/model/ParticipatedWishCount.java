/*
 * Counts archived wishes, and unread ones, for one participant role.
 */
package mimeno.wishingwell.model;

import java.util.Date;

public class ParticipatedWishCount {
    public WishParticipantRole role;
    public int archivedCount;
    public int archivedUnreadCount;
    public Date archivedLastLogCreatedTime;
}
