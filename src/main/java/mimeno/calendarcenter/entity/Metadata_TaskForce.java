/*
 * Holds task and checkpoint status codes, owner and assignee user ids, and a full-day flag.
 */
package mimeno.calendarcenter.entity;

import android.common.Guid;

public class Metadata_TaskForce {

    public int taskStatus;
    public Guid taskOwnerUserId;
    public Guid taskAssigneeUserId;

    public int checkpointStatus;
    public Guid checkpointOwnerUserId;
    public Guid checkpointAssigneeUserId;

    public boolean isFullDay;

}
