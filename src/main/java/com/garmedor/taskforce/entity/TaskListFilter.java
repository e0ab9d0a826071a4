package com.garmedor.taskforce.entity;

import android.common.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * What a task list shows and in which order: a sort, a status, and the owners, assignees and tags
 * chosen (an empty list lets all through). A new filter lets every task through, latest change
 * first.
 */
public class TaskListFilter {
	public TaskTimeSort taskTimeSort = TaskTimeSort.RecentUpdateTimeDescending;
	public TaskStatusFilter taskStatusFilter = TaskStatusFilter.All;
	public List<Guid> ownerIds = new ArrayList<Guid>();
	public List<Guid> assigneeIds = new ArrayList<Guid>();
	public List<String> tags = new ArrayList<String>();
}
