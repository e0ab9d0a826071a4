package com.garmedor.taskforce.entity;

/**
 * The order of a task list, newest first. The number is the row of the time filter popup.
 */
public enum TaskTimeSort {
	RecentUpdateTimeDescending,
	DueTimeDescending,
	CompletedTimeDescending;

	/**
	 * Picks the sort by its row; a row outside the list reads as RecentUpdateTimeDescending.
	 */
	public static TaskTimeSort valueOf(int index) {
		TaskTimeSort[] sorts = values();
		return index >= 0 && index < sorts.length ? sorts[index] : RecentUpdateTimeDescending;
	}
}
