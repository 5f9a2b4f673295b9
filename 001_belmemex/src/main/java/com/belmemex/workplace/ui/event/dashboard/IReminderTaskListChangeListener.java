package com.belmemex.workplace.ui.event.dashboard;

/**
 * The reminder task list change listener is a ranged dates change listener that also tells
 * whether postponed, dismissed and closed task objects are tracked.
 * @see ITaskListChangeListener
 */
public interface IReminderTaskListChangeListener
		extends IRangedDateTaskListChangeListener {

	/**
	 * Return true if postponed task are tracked.
	 * @return The post poned indicator.
	 */
	public boolean includePostponed();
	
	/**
	 * Return true if task's reminder has been dismissed but not closed.
	 * @return The dismissed due date indicator.
	 */
	public boolean includeDismissed();

	/**
	 * Return true for 'task type object' only, when the task is marked as closed.
	 * @return True all closed object are tracked or not.
	 */
	public boolean isClosed();

	/**
	 * Get the return code of this listener.
	 * @return The return status.
	 */
	public int open();

}
