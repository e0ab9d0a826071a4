package com.garmedor.taskforce.entity;

import android.common.Guid;

/**
 * An owner or assignee offered by a task list's condition filter, and whether it is chosen.
 */
public class TaskFilterUser {
	public Guid userId = Guid.empty;
	public boolean isSelected;
}
