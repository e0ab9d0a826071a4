package mimeno.taskforce.ui.adapter;

import android.app.Activity;

/**
 * Grid adapter for the assignee filter: the same grid as the owner filter (collapsing to the
 * first four people, toggled selection), over the tasks' assignees.
 */
public class GvTaskFilterAssignAdapter extends GvTaskFilterOwnerAdapter {

    public GvTaskFilterAssignAdapter(Activity activity) {
        super(activity);
    }
}
