package mimeno.footprintgraph.entity;

import android.common.Guid;

/**
 * One share record: the target user and the share's own Id.
 */
public class ShareUser {

    public Guid targetUserId;
    public Guid targetsShareUserId;

}
