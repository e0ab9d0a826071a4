package com.garmedor.taskforce.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search over closed and cancelled tasks: the tasks, how many match in all, and
 * whether the server holds more than it lets a search page through.
 */
public class UserClosedTask {
	private int code;
	private String description = "";
	private List<UserTask> userTaskList = new ArrayList<UserTask>();
	private int userTaskCount;
	private boolean userTaskHasMore;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<UserTask> getUserTaskList() {
		return userTaskList;
	}

	public void setUserTaskList(List<UserTask> userTaskList) {
		this.userTaskList = userTaskList;
	}

	public int getUserTaskCount() {
		return userTaskCount;
	}

	public void setUserTaskCount(int userTaskCount) {
		this.userTaskCount = userTaskCount;
	}

	public boolean isUserTaskHasMore() {
		return userTaskHasMore;
	}

	public void setUserTaskHasMore(boolean userTaskHasMore) {
		this.userTaskHasMore = userTaskHasMore;
	}
}
