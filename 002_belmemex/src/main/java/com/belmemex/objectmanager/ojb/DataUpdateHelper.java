/*
 * Fills task attributes left empty by older data, then stores each task through its ConnectionImpl
 * using storeInternally with both flags false. A missing allDayTask becomes true and
 * progressStatus is derived from the task. Missing start and due times are set to all-day
 * boundaries computed by TaskUtils.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.TaskUtils;

import java.util.Date;
import java.util.List;

public class DataUpdateHelper
{
	private static final String START_DATE = "startDate";
	private static final String START_TIME = "startTime";
	private static final String DUE_DATE = "dueDate";
	private static final String DUE_TIME = "dueTime";
	private static final String PROGRESS_STATUS = "progressStatus";
	private static final String ALL_DAY_TASK = "allDayTask";
	
	/**
	 * Update the given Tasks objects by data model from version 14.01
	 */
	public static boolean updateTasksTo1401(List<IObject> tasks)
	{
		// Never changed, so the method always returns true; an exception from any task propagates
		// instead.
		boolean result = true;
		
		for(IObject task: tasks)
		{
			if(task == null)
			{
				continue;
			}
			// Each task is updated under its own monitor, so other code synchronizing on the same
			// task does not see it half-filled.
			synchronized(task)
			{
				System.out.println("Start update task ");
				if(task != null)
				{
					Date startDateForAllDayInGMT = null, dateTemp, dueDateForAllDayInGMT = null;

					System.out.println("id=" + task.getId());
					
					if(task.getProperty(ALL_DAY_TASK) == null)
					{
						task.setProperty(ALL_DAY_TASK, new Boolean(true));
					}
					
					if(task.getProperty(PROGRESS_STATUS) == null)
					{
						int progress = TaskUtils.getProgress(task);
						task.setProperty(PROGRESS_STATUS, new Integer(progress));
					}
					
					// Start is handled before due so that a start computed here can seed the due
					// date.
					if(task.getProperty(START_TIME) == null)
					{
						dateTemp = (Date) task.getProperty(START_DATE);
						
						if(dateTemp != null)
						{
							startDateForAllDayInGMT = TaskUtils.
									calculateStartDateForAllDayTaskInGMT(dateTemp);
						}
						else
						{
							// With no start date, the start of the current day's all-day range is
							// used and is also written to startDate.
							startDateForAllDayInGMT = TaskUtils.
									calculateStartDateForAllDayTaskInGMT(new Date());
							task.setProperty(START_DATE, startDateForAllDayInGMT);
						}				

						task.setProperty(START_TIME, startDateForAllDayInGMT);
					}
					
					if(task.getProperty(DUE_TIME) == null)
					{
						dateTemp = (Date) task.getProperty(DUE_DATE);
						
						if(dateTemp != null)
						{
							dueDateForAllDayInGMT = TaskUtils.
									calculateEndDateForAllDayTaskInGMT(dateTemp);
						}
						else
						{
							// Falls back to the start computed in this call, otherwise the current
							// time. startDateForAllDayInGMT stays null when startTime was already
							// set.
							dateTemp = startDateForAllDayInGMT != null ? 
									   startDateForAllDayInGMT : new Date();
							
							dueDateForAllDayInGMT = TaskUtils.
									calculateEndDateForAllDayTaskInGMT(dateTemp);
							task.setProperty(DUE_DATE, dueDateForAllDayInGMT);
						}	

						task.setProperty(DUE_TIME, dueDateForAllDayInGMT);
					}

					// The cast requires the task's connection to be a ConnectionImpl; otherwise a
					// ClassCastException ends the loop.
					ConnectionImpl connection = (ConnectionImpl)task.getConnection();
					connection.storeInternally(task, false, false);
					
					System.out.println("Updated task was stored");
				}
			}
		}
		return result;
	}
}
