/*
 * Returns the tasks to remind about for a given change listener and says whether reminder
 * notifications are allowed.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.workplace.ui.event.dashboard.IReminderTaskListChangeListener;

import java.util.List;

public interface IReminderTaskListProvider {

	public List<ITaskInfoProvider> getTasksToRemind(
			IReminderTaskListChangeListener listener);
	
	public boolean isReminderNotificationAllowed();
}
