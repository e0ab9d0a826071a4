package com.garmedor.taskforce.entity;

/**
 * Whether a check point of a task has been ticked.
 */
public enum TaskCheckPointStatus {
	Unchecked(0),
	Checked(1);

	private final int value;

	private TaskCheckPointStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * Any number other than that of Checked reads as Unchecked.
	 */
	public static TaskCheckPointStatus valueOf(int value) {
		return value == Checked.value ? Checked : Unchecked;
	}
}
