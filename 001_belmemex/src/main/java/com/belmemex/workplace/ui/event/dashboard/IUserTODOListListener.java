package com.belmemex.workplace.ui.event.dashboard;

import java.util.List;

/**
 * The user TODO list listener is an implementation of task list change listener. Its purpose
 * is to track task objects of the specified owners, each given by its account identifier.
 * @see ITaskListChangeListener
 */
public interface IUserTODOListListener extends ITaskListChangeListener {

	/**
	 * Get the list of owners for which this listener track objects. 
	 * @return The list of owner to track objects.
	 */
	public List<String> getUserAccountIdList();
}
