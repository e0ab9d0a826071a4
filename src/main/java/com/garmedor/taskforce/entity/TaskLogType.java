package com.garmedor.taskforce.entity;

/**
 * Who wrote a task log entry: a participant, an outside contact, the system (status changes and
 * other records of the task), or a notification. Sent on the wire by its number.
 */
public enum TaskLogType {
	UNKNOW(-1),
	USER(0),
	SYSTEM(1),
	NOTIFICATION(2),
	EXTERNALUSER(3);

	private final int value;

	private TaskLogType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * An unknown number reads as UNKNOW.
	 */
	public static TaskLogType fromValue(int value) {
		for (TaskLogType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return UNKNOW;
	}
}
