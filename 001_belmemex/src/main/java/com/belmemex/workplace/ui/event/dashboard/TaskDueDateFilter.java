package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.workplace.ui.event.IEventInfoProvider;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Viewer filter implementation for the {@link TaskDashboard}. This filter
 * decides whether an item should be filtered or not based on the provided
 * offset days.
 * 
 * @see Date#before(Date)
 */
public class TaskDueDateFilter extends ViewerFilter {
	/**
	 * By how long this filter compares?
	 */
	private int offsetDays;

	/**
	 * Current range date
	 */
	private Date rangeDate = new Date();

	/**
	 * The range date is fixed when the filter is built. TaskDashboard creates a new filter on each
	 * change instead of updating this one.
	 */
	public TaskDueDateFilter(int offsetDays) {
		this.offsetDays = offsetDays;
		this.rangeDate = calculateRangeDate(this.offsetDays);
	}

	/**
	 * Returns the offset day for this filter
	 * 
	 * @return how many days this filter compares a date with.
	 */
	public int getOffsetDays() {
		return offsetDays;
	}

	/**
	 * Set methdo for filter's offset day(s)
	 * 
	 * @param offsetDays
	 *            how many days this filter compares a date with.
	 */
	public void setOffsetDays(int offsetDays) {
		this.offsetDays = offsetDays;
		setRangeDate(calculateRangeDate(offsetDays));
	}

	/**
	 * Returns this filter's current range date.
	 * 
	 * @return {@link Date}
	 */
	public Date getRangeDate() {
		return rangeDate;
	}

	/**
	 * Sets the range date. When the set offsetdays method is called this method
	 * allows resetting the range date while only modifying the offset value.
	 * 
	 * @param rangeDate
	 *            the rangeDate to set
	 */
	public void setRangeDate(Date rangeDate) {
		this.rangeDate = rangeDate;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// if less than 0 that means user cleared the text, so just pass the
		// elements
		boolean decision = true;
		// A negative offset disables the filter and every element passes.
		if (getOffsetDays() >= 0) {
			if (element != null) {
				if (element instanceof IEventInfoProvider) {
					IEventInfoProvider event = (IEventInfoProvider) element;
					// Elements that are not events pass. Events pass only if due strictly before
					// midnight at the start of day today plus offset. With offset 2, tasks due
					// today, tomorrow or earlier pass. With offset 0, only tasks due before today
					// pass.
					decision = false;
					if (event.getEventDueDate().before(getRangeDate())) {
						decision = true;
					}
				}
			}
		}

		return decision;
	}

	/**
	 * Calculates range date using the default calendar for today's date
	 * 
	 * @param offsetDays
	 *            calculated using this offsetday value
	 * @return calculated {@link Date} value.
	 */
	private Date calculateRangeDate(int offsetDays) {
		// midnight at the start of the day offsetDays from today

		// Adding to DAY_OF_YEAR carries over into the next month and year, so offsets past the
		// year's end still work.
		Calendar cal = Calendar.getInstance();
		// add days
		cal.add(Calendar.DAY_OF_YEAR, offsetDays);
		// set hour
		cal.set(Calendar.HOUR_OF_DAY, 0);
		// set minutes
		cal.set(Calendar.MINUTE, 0);
		// set seconds
		cal.set(Calendar.SECOND, 0);
		// set milisecond
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}
}
