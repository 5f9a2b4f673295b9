/*
 * Runs on the scheduler's thread. When the provider still allows reminders, it computes the tasks
 * to remind, then hands the widget work to the SWT display thread with asyncExec. On that thread
 * the reminder is opened if closed and given the list.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.workplace.ui.event.dashboard.IReminderTaskListChangeListener;

import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * A Runnable that passes the tasks to remind to the reminder, opening it if closed
 */
public class TaskReminderRunner implements Runnable
{
	private IReminderTaskListChangeListener eventReminder;
	private IReminderTaskListProvider taskListProvider;

	public TaskReminderRunner(IReminderTaskListChangeListener eventReminder, IReminderTaskListProvider taskListProvider)
	{
		this.eventReminder = eventReminder;
		this.taskListProvider = taskListProvider;
	}

	@Override
	public void run()
	{
		try
		{
			if (taskListProvider.isReminderNotificationAllowed())
			{
				final List<ITaskInfoProvider> tasksToRemind = taskListProvider.getTasksToRemind(eventReminder);
				Display.getDefault().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						// Nothing is shown for an empty list or a missing reminder, so a closed
						// reminder stays closed.
						if (!tasksToRemind.isEmpty() && eventReminder != null)
						{
							if (eventReminder.isClosed())
							{
								eventReminder.open();
							}
							eventReminder.update(tasksToRemind);
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed, so no exception leaves run.
			System.out.println("Exception during reminder task");
			e.printStackTrace();
		}
	}
}
