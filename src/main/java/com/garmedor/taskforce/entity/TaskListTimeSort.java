package com.garmedor.taskforce.entity;

/**
 * The order the server sorts a task search by; sent by its name.
 */
public enum TaskListTimeSort {
	TimestampDescending,
	CompletedDateDescending
}
