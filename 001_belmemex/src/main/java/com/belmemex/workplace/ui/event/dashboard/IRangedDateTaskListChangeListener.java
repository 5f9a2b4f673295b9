package com.belmemex.workplace.ui.event.dashboard;

import java.util.Calendar;

/**
 * The range task list change listener is an task list change listener that provides information on 
 * start/end range of tracked task objects.
 * @see ITaskListChangeListener
 */
public interface IRangedDateTaskListChangeListener
		extends ITaskListChangeListener {

	/**
	 * Get the start date range.
	 * @return The start range.
	 */
	public Calendar getStartRange();
	
	/**
	 * Get the end date range.
	 * @return The end range.
	 */
	public Calendar getEndRange();
}
