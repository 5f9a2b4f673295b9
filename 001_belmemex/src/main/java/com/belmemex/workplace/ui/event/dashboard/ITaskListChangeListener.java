package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.workplace.ui.event.ITaskInfoProvider;

import java.util.List;

/**
 * A listener that track change on task object list.
 * 
 * @see com.belmemex.workplace.ui.event.TaskObjectsTracker#addTaskListListener(ITaskListChangeListener)
 * @see com.belmemex.workplace.ui.event.TaskObjectsTracker#removeTaskListListener(ITaskListChangeListener)
 * @see IRangedDateTaskListChangeListener
 * @see IUserTODOListListener
 */
public interface ITaskListChangeListener {

	/**
	 * Update implementer with the given task list.
	 * @param taskList The task list.
	 */
	public void update(List<ITaskInfoProvider> taskList);
	
	/**
	 * Get the listening state of this listener.
	 * @return False if no event is received from tracked task.
	 */
	public boolean isListening();
}
