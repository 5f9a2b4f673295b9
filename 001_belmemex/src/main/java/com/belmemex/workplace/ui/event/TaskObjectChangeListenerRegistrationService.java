/*
 * Supplies the task class to the default listener registration service, both by full name and by
 * looking its descriptor up in a connection's repository descriptor. One instance is created on
 * the first getInstance call and reused, and the tracker registers itself through it for task
 * changes.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;

public class TaskObjectChangeListenerRegistrationService extends DefaultObjectChangeListenerRegistrationService
{
	private static TaskObjectChangeListenerRegistrationService instance;

	private TaskObjectChangeListenerRegistrationService() 
	{
	}
	
	public static TaskObjectChangeListenerRegistrationService getInstance()
	{
		if (instance == null)
		{
			instance = new TaskObjectChangeListenerRegistrationService();
		}
		return instance;
	}
	
	@Override
	protected String getClassDescriptorFullName()
	{
		return TaskObjectsProvider.TASK_CLASS_DESCRIPTOR;
	}
	
	@Override
	protected IClassDescriptor getClassDescriptor(IConnection connection)
	{
		return connection.getRepositoryDescriptor().getClassDescriptor(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR);
	}
}
