/*
 * Holds the shared data of a reminder event: subject, details, start and due dates, and priority
 * text and level, together with postpone and dismiss state. Subclasses fill the event fields
 * through the full constructor or the protected setters. The public getters return those fields,
 * substituting placeholders when the subject, the details or either date is missing. The postpone
 * flag, minutes and start date and the dismissed flag are independent fields that callers set and
 * read; nothing here ties them to each other or to the event dates.
 */
package com.belmemex.workplace.ui.event;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

public abstract class AbstractEventInfoProvider implements IEventInfoProvider, ICyclicallyPostponable
{
	private String subject;
	private String details;
	private Date startDate;
	private Date dueDate;
	private String priority;
	/**
	 * Boxed so that getPriorityLevel can return an Integer; it stays 0 until a constructor or
	 * setPriorityLevel replaces it.
	 */
	private Integer priorityLevel = new Integer(0);

	/**
	 * Starts at -1 until setPostponeMinutes is called.
	 */
	private int postponeMinutes = -1; // number of minutes from the current time
	private boolean isPostponed;
	private boolean isDismissed;
	private Date postPoneStartDate; // absolute time in future until which event will be postponed

	public AbstractEventInfoProvider()
	{
		super();
	}

	public AbstractEventInfoProvider(Date startDate, String details, String subject, Date dueDate, String priority,
			int priorityLevel)
	{
		super();
		this.startDate = startDate;
		this.details = details;
		this.subject = subject;
		this.dueDate = dueDate;
		this.priority = priority;
		this.priorityLevel = priorityLevel;
	}
	
	@Override
	public String getEventDetails()
	{
	    // A null details value yields a fixed placeholder string, so callers never receive null
	    // from this getter.
	    if (details == null)
        {
            return "Will happen in Kharkov";
        }
        return details;
	} 

	@Override
	public Date getEventStartDate()
	{
	    // With no start date, a fresh Date is built on every call, so repeated calls return
	    // different current times while the field itself stays null.
	    if (startDate == null)
	    {
	        return new Date();
	    }
		return startDate;
	}

	@Override
	public String getEventSubject()
	{
	    if (subject == null)
        {
            return "Subject PlaceHolder";
        }
		return subject;
	}

	@Override
	public Date getEventDueDate()
	{
	    if (dueDate == null)
        {
            return new Date();
        }
		return dueDate;
	}

	@Override
	public String getPriority()
	{
		return priority;
	}

	@Override
	public Integer getPriorityLevel()
	{
		return priorityLevel;
	}

	public boolean isPostponed()
	{
		return isPostponed;
	}

	/**
	 * If the event is already postponed, then this will give the postponed start time
	 * if "postpone" is selected then this will provide the postpone start time
	 */
	public Date getPostponeStartTime()
	{
		return postPoneStartDate;
	}

	public void setPostponeStartDate(Date postPoneStartDate)
	{
		this.postPoneStartDate = postPoneStartDate;
	}

	public  void setPostponed(boolean isPostponed) 
	{
		this.isPostponed = isPostponed;
	}

	public abstract Image getImage();

	public int getPostponeMinutes() 
	{
		return postponeMinutes ;
	}

	protected void setEventDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}

	protected void setPriority(String priority)
	{
		this.priority = priority;
	}

	protected void setPriorityLevel(int priorityLevel)
	{
		this.priorityLevel = priorityLevel;
	}

	protected void setSubject(String subject)
	{
		this.subject = subject;
	}

	protected void setDetails(String details)
	{
		this.details = details;
	}

	protected void setEventStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public boolean isDismissed() {
		return isDismissed;
	}

	public void setDismissed(boolean isDismissed) {
		this.isDismissed = isDismissed;
	}

	public void setPostponeMinutes(int postponeMinutes) {
		this.postponeMinutes = postponeMinutes;
	}



}
