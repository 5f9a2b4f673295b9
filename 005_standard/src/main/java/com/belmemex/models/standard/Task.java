/*
 * Task object whose scheduling, assignment and progress values live as named properties in the
 * inherited property store, each read or written by key with a cast to the declared type.
 * Priority, progress and status are stored as their value-object constants, while ordering between
 * tasks uses one TaskDependency relation whose two ends are both Task. New tasks come from
 * newTaskInstance through a connection.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;

import java.util.Collection;
import java.util.Date;

public class Task extends BObject {

	public static Task newTaskInstance(IConnection connection) {
		return (Task) connection.newObjectInstance(Task.class);
	}

	public Boolean getAllDayTask() {
		return (Boolean) getProperty("allDayTask");
	}

	public String getAssignedTo() {
		return (String) getProperty("assignedTo");
	}

	public String getComments() {
		return (String) getProperty("comments");
	}

	public Boolean getComplete() {
		return (Boolean) getProperty("complete");
	}

	/**
	 * Date and time of day are separate properties; nothing here combines dueDate with dueTime or
	 * checks them against the start values.
	 */
	public Date getDueDate() {
		return (Date) getProperty("dueDate");
	}

	public Date getDueTime() {
		return (Date) getProperty("dueTime");
	}

	/**
	 * The cast throws ClassCastException if anything but a TaskPriority was stored under this key.
	 */
	public TaskPriority getPriority() {
		return (TaskPriority) getProperty("priority");
	}

	public TaskProgress getProgress() {
		return (TaskProgress) getProperty("progress");
	}

	/**
	 * Kept apart from progress: setProgress does not change this Integer, and setProgressStatus
	 * does not change progress.
	 */
	public Integer getProgressStatus() {
		return (Integer) getProperty("progressStatus");
	}

	public Date getStartDate() {
		return (Date) getProperty("startDate");
	}

	public Date getStartTime() {
		return (Date) getProperty("startTime");
	}

	public TaskStatus getStatus() {
		return (TaskStatus) getProperty("status");
	}

	public String getSubject() {
		return (String) getProperty("subject");
	}

	public void setAllDayTask(Boolean allDayTask) {
		setProperty("allDayTask", allDayTask);
	}

	public void setAssignedTo(String assignedTo) {
		setProperty("assignedTo", assignedTo);
	}

	public void setComments(String comments) {
		setProperty("comments", comments);
	}

	public void setComplete(Boolean complete) {
		setProperty("complete", complete);
	}

	public void setDueDate(Date dueDate) {
		setProperty("dueDate", dueDate);
	}

	public void setDueTime(Date dueTime) {
		setProperty("dueTime", dueTime);
	}

	public void setPriority(TaskPriority priority) {
		setProperty("priority", priority);
	}

	public void setProgress(TaskProgress progress) {
		setProperty("progress", progress);
	}

	public void setProgressStatus(Integer progressStatus) {
		setProperty("progressStatus", progressStatus);
	}

	public void setStartDate(Date startDate) {
		setProperty("startDate", startDate);
	}

	public void setStartTime(Date startTime) {
		setProperty("startTime", startTime);
	}

	public void setStatus(TaskStatus status) {
		setProperty("status", status);
	}

	public void setSubject(String subject) {
		setProperty("subject", subject);
	}

	/**
	 * Tasks on the dependent end of TaskDependency; together with the predecessor methods, both
	 * ends of the same self-relation are reachable from a Task.
	 */
	public Collection getDependentByTaskDependency() {
		return getObjectsByRelation("TaskDependency", "dependent");
	}

	public void addDependentByTaskDependency(Task otherEnd) {
		addObjectByRelation("TaskDependency", "dependent", otherEnd);
	}

	public void removeDependentByTaskDependency(Task otherEnd) {
		removeObjectByRelation("TaskDependency", "dependent", otherEnd);
	}

	/**
	 * Raw Collection of the tasks on the predecessor end; callers cast each element to Task.
	 */
	public Collection getPredecessorByTaskDependency() {
		return getObjectsByRelation("TaskDependency", "predecessor");
	}

	public void addPredecessorByTaskDependency(Task otherEnd) {
		addObjectByRelation("TaskDependency", "predecessor", otherEnd);
	}

	public void removePredecessorByTaskDependency(Task otherEnd) {
		removeObjectByRelation("TaskDependency", "predecessor", otherEnd);
	}

}
