package com.garmedor.taskforce.entity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The figures over a shown task list: how many tasks, how many are due today, and how many are
 * past their due time and not yet done.
 */
public class TaskCount {
	private int allTaskCount;
	private int todayTaskCount;
	private int dueTaskCount;

	public int getAllTaskCount() {
		return allTaskCount;
	}

	public int getTodayTaskCount() {
		return todayTaskCount;
	}

	public int getDueTaskCount() {
		return dueTaskCount;
	}

	public void clear() {
		allTaskCount = 0;
		todayTaskCount = 0;
		dueTaskCount = 0;
	}

	/**
	 * Adds the tasks to the counts, as of now.
	 */
	public void updateIncrease(List<UserTask> userTasks) {
		if (userTasks == null) {
			return;
		}
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date todayStart = calendar.getTime();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date tomorrowStart = calendar.getTime();
		for (UserTask userTask : userTasks) {
			allTaskCount++;
			GeneralTask task = userTask.task;
			if (task == null || task.dueDate == null) {
				continue;
			}
			if (!task.dueDate.before(todayStart) && task.dueDate.before(tomorrowStart)) {
				todayTaskCount++;
			}
			boolean done = task.status == GeneralTaskStatus.COMPLETED || task.status == GeneralTaskStatus.CLOSED
					|| task.status == GeneralTaskStatus.CANCELLED;
			if (!done && task.dueDate.before(now)) {
				dueTaskCount++;
			}
		}
	}
}
