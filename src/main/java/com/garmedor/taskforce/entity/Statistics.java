package com.garmedor.taskforce.entity;

/**
 * Figures over the closed tasks of a search: how many, how many closed after and before their due
 * date, and the average score each role got, in thousandths of a point.
 */
public class Statistics {
	private int totalTaskCount;
	private int delayedTaskCount;
	private int earlyTaskCount;
	private int ownerScoreAvg;
	private int assigneeScoreAvg;
	private int observerScoreAvg;

	public int getTotalTaskCount() {
		return totalTaskCount;
	}

	public void setTotalTaskCount(int totalTaskCount) {
		this.totalTaskCount = totalTaskCount;
	}

	public int getDelayedTaskCount() {
		return delayedTaskCount;
	}

	public void setDelayedTaskCount(int delayedTaskCount) {
		this.delayedTaskCount = delayedTaskCount;
	}

	public int getEarlyTaskCount() {
		return earlyTaskCount;
	}

	public void setEarlyTaskCount(int earlyTaskCount) {
		this.earlyTaskCount = earlyTaskCount;
	}

	public int getOwnerScoreAvg() {
		return ownerScoreAvg;
	}

	public void setOwnerScoreAvg(int ownerScoreAvg) {
		this.ownerScoreAvg = ownerScoreAvg;
	}

	public int getAssigneeScoreAvg() {
		return assigneeScoreAvg;
	}

	public void setAssigneeScoreAvg(int assigneeScoreAvg) {
		this.assigneeScoreAvg = assigneeScoreAvg;
	}

	public int getObserverScoreAvg() {
		return observerScoreAvg;
	}

	public void setObserverScoreAvg(int observerScoreAvg) {
		this.observerScoreAvg = observerScoreAvg;
	}
}
