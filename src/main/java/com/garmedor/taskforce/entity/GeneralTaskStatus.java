package com.garmedor.taskforce.entity;

/**
 * The life cycle of a task, sent on the wire by its number: a task is created, taken on by its
 * assignee (ongoing), completed by the assignee (partly, or wholly), then closed by its owner or
 * cancelled.
 */
public enum GeneralTaskStatus {
	CREATED(0),
	ONGOING(1),
	PARTIALCOMPLETED(2),
	COMPLETED(3),
	CLOSED(4),
	CANCELLED(5);

	private final int value;

	private GeneralTaskStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * An unknown number reads as CREATED.
	 */
	public static GeneralTaskStatus valueOf(int value) {
		for (GeneralTaskStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return CREATED;
	}
}
