/*
 * Supplies the text and image for each cell of a four-column event table: the subject with its
 * image, the start and due times as signed distances from now, and the priority. Any other element
 * type or column index yields empty text and no image. Distances are worked out from calendar
 * fields and shown in the largest whole unit among days, hours and minutes, with the unit words
 * read from the injected property getter. The listener and disposal methods do nothing.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.workplace.ui.IBundlePropertiesGetter;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * Standard label provider for the table with separate columns for subject, start date, due date and priority.
 *
 */
public class EventLabelProvider implements ITableLabelProvider 
{
    /**
     * Derived from the default calendar: a maximum minute of 59 gives 60 and a maximum hour of 23
     * gives 24, so a day is 60 * 24 = 1440 minutes.
     */
    private static final int MINUTES_PER_HOUR = Calendar.getInstance().getActualMaximum(Calendar.MINUTE) + 1;
    private static final int HOURS_PER_DAY = Calendar.getInstance().getActualMaximum(Calendar.HOUR_OF_DAY) + 1;
    private static final int MINUTES_PER_DAY = MINUTES_PER_HOUR * HOURS_PER_DAY;
    private IBundlePropertiesGetter propertyGetter;
    
    
	public EventLabelProvider(IBundlePropertiesGetter propertyGetter) {
		super();
		this.propertyGetter = propertyGetter;
	}


	public Image getColumnImage(Object element, int columnIndex) 
    {
        // Only the first column, the subject, carries an image, and only for event providers.
        if ((columnIndex != 0) || !(element instanceof IEventInfoProvider)) 
        {
            return null;
        }
        return ((IEventInfoProvider)element).getImage();

    }


    public String getColumnText(Object element, int columnIndex) 
    {
        String result = "";
        if (element instanceof IEventInfoProvider) 
        {
            IEventInfoProvider eventObject = (IEventInfoProvider)element;

            // Column indexes above 3 match no case and keep the empty result.
            switch (columnIndex) 
            {
                case 0 : 
                	result = eventObject.getEventSubject();
                    break;
                case 1 : 
                {                    
                    Date startDate = eventObject.getEventStartDate();

                    if (startDate != null) 
                    {
                        result = getOverdueText(startDate);
                    }
                                                        
                    break;
                }
                case 2 : 
                {
                    Date endDate = eventObject.getEventDueDate();

                    if (endDate != null) 
                    {
                        result = getOverdueText(endDate);
                    }
                    
                    break;
                }

                case 3 :  
                	result = eventObject.getPriority();
                    break;
            }
            
        } 
        else 
        {
            result = "";
        }
        return result;
    }


	/**
	 * Always false, so no single property change on its own requires relabelling.
	 */
	public boolean isLabelProperty(Object element, String property) 
    {
        return false;
    }


    public void addListener(ILabelProviderListener listener) 
    {
    }


    public void removeListener(ILabelProviderListener listener) 
    {
    }


    public void dispose() 
    {
    }
    
    private String getOverdueText(Date targetTime)
	{

		StringBuilder text = new StringBuilder();
		// Both calendars use the default time zone and locale, so the difference follows local
		// clock fields.
		Calendar calendar = Calendar.getInstance();
		
		Calendar targetDate = Calendar.getInstance();
		targetDate.setTime(targetTime);
		int dueYear = targetDate.get(Calendar.YEAR);
		int dueDay = targetDate.get(Calendar.DAY_OF_YEAR);
		int dueHour = targetDate.get(Calendar.HOUR_OF_DAY);
		int dueMinutes = targetDate.get(Calendar.MINUTE);

		int currentYear = calendar.get(Calendar.YEAR);
		int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinutes = calendar.get(Calendar.MINUTE);

		long timeDifferenceInMinutes = 0;
		int MINUTES_PER_WEEK = 0;
		int MINUTES_PER_MONTH = 0;
		int MINUTES_PER_YEAR = 0;
		// Built from calendar fields, counting each year with its actual number of days. For example, now is day 10
		// at 12:00 and the target is day 11 at 15:30: 30 + 3*60 + 1440 = 1650 minutes, which shows
		// as 1 day.
		timeDifferenceInMinutes = (long) (dueMinutes - currentMinutes)
				+ (dueHour - currentHour) * MINUTES_PER_HOUR
				+ (dueDay - currentDay) * MINUTES_PER_DAY
				+ daysInYearsBetween(currentYear, dueYear) * MINUTES_PER_DAY;

		// The sign is written first so that the magnitude can be formatted once; a target two
		// hours in the past reads as "-2" followed by the plural hour word.
		if (timeDifferenceInMinutes < 0)
		{
			text.append("-");
		}
		timeDifferenceInMinutes = Math.abs(timeDifferenceInMinutes);

		// The largest unit that fits is chosen and the count is truncated: 1650 minutes gives 1
		// day, 150 minutes gives 2 hours and 59 minutes stays 59 minutes.
		if (timeDifferenceInMinutes >= MINUTES_PER_DAY)
		{
			long days = timeDifferenceInMinutes / MINUTES_PER_DAY;
			text.append(days).append(" ");
			// Only counts above one use the plural key.
			if (days > 1)
			{
				text.append(propertyGetter.getBundleProperty("dialog.events.combo.postpone.days"));
			} 
			else
			{
				text.append(propertyGetter.getBundleProperty("dialog.events.combo.postpone.day"));
			}
		}
		else if (timeDifferenceInMinutes >= MINUTES_PER_HOUR)
		{
			long hours = timeDifferenceInMinutes / MINUTES_PER_HOUR;
			text.append(hours).append(" ");
			if (hours > 1)
			{
				text.append(propertyGetter.getBundleProperty("dialog.events.combo.postpone.hours"));
			} 
			else
			{
				text.append(propertyGetter.getBundleProperty("dialog.events.combo.postpone.hour"));
			}
		}
		else
		{
			long minutes = timeDifferenceInMinutes;
			text.append(minutes).append(" ");
			// A zero difference also takes the singular key, giving "0" followed by the minute
			// word.
			if (minutes > 1)
			{
				text.append(propertyGetter.getBundleProperty("dialog.events.combo.postpone.minutes"));
			} 
			else
			{
				text.append(propertyGetter.getBundleProperty("dialog.events.combo.postpone.minute"));
			}
		}

		return text.toString();
	}

	/**
	 * Returns the signed number of days in the whole years from fromYear up to, but not including, toYear.
	 */
	private static long daysInYearsBetween(int fromYear, int toYear)
	{
		Calendar yearCalendar = Calendar.getInstance();
		// Cleared so that only the year set in the loop affects the day count.
		yearCalendar.clear();
		long days = 0;
		// Adds each whole year's actual length; a common year followed by a leap year gives 365 +
		// 366 = 731 days.
		for (int year = Math.min(fromYear, toYear); year < Math.max(fromYear, toYear); year++)
		{
			yearCalendar.set(Calendar.YEAR, year);
			days += yearCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		// The total turns negative when the target year is earlier than the current one, which
		// pulls the minute difference below zero.
		return (fromYear <= toYear) ? days : -days;
	}


	
}
