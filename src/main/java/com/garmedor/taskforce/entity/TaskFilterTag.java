package com.garmedor.taskforce.entity;

/**
 * A tag offered by a task list's condition filter, and whether it is chosen.
 */
public class TaskFilterTag {
	public String name;
	public boolean isSelected;
}
