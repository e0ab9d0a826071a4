package com.garmedor.taskforce.entity;

/**
 * The status choice of a task list's filter; All lets every status through.
 */
public enum TaskStatusFilter {
	All,
	Created,
	Ongoing,
	Completed,
	Closed,
	Cancelled
}
