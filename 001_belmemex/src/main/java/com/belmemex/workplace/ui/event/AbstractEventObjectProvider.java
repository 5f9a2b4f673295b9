/*
 * Builds event data from a BObject: abstract extract methods pull the subject, dates, priority and
 * details from the object, and the results are stored through the base class setters. It also
 * records the id and name of the dynamic space reached through the object's connection, and it
 * takes the row image from a shared decorator. updateFromObject repeats the same extraction, so
 * one provider can be refreshed in place when its object changes.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.workplace.services.BObjectClassDecorator;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

public abstract class AbstractEventObjectProvider extends AbstractEventInfoProvider implements IBObjectProvider
{
	/**
	 * One decorator instance is shared by every provider of every subclass.
	 */
	private static BObjectClassDecorator decorator = new BObjectClassDecorator();
	private BObject eventObject;
	private String workspaceId;
	private String workspaceName;

	public AbstractEventObjectProvider(BObject eventObject)
	{
		this.eventObject = eventObject;

		if(eventObject != null)
		{
			// These abstract calls run inside this constructor, before any subclass constructor
			// body or field initializer has run, so the extractors must not depend on subclass
			// state.
			super.setSubject(extractSubject(eventObject));
			super.setEventStartDate(extractStartDate(eventObject));
			super.setEventDueDate(extractDueDate(eventObject));
			super.setPriority(extractPriority(eventObject));
			super.setPriorityLevel(extractPriorityLevel(eventObject));
			// Details are extracted last, after the dates are stored, so an extractor that reads
			// getEventStartDate or getEventDueDate sees the new values.
			super.setDetails(extractDetails(eventObject));

			// Requires the object to have a connection with a dynamic space; a null at either step
			// throws NullPointerException.
			DynamicSpace dynamicSpace = eventObject.getConnection().getDynamicSpace();
			workspaceId = dynamicSpace.getId().toString();
			workspaceName = dynamicSpace.getName();
		}
	}

	public AbstractEventObjectProvider(Date startDate, String details, String subject, Date dueDate, String priority,
									   int priorityLevel, BObject eventObject)
	{
		// Here the event fields come from the arguments; only the workspace id and name are taken
		// from eventObject.
		super(startDate, details, subject, dueDate, priority, priorityLevel);
		this.eventObject = eventObject;

		if(eventObject != null)
		{
			DynamicSpace dynamicSpace = eventObject.getConnection().getDynamicSpace();
			workspaceId = dynamicSpace.getId().toString();
			workspaceName = dynamicSpace.getName();
		}

	}


	@Override
	public BObject getBObject()
	{
		return eventObject;
	}

	public String getWorkspaceId()
	{
	    if (workspaceId == null)
        {
            return "";
        }
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId)
	{
		this.workspaceId = workspaceId;
	}

	public String getWorkspaceName()
	{
	    if (workspaceName == null)
        {
            return "";
        }
		return workspaceName;
	}

	public void setWorkspaceName(String workspaceName)
	{
		this.workspaceName = workspaceName;
	}

	@Override
	public Image getImage()
	{
		Image image = null;

		if(eventObject != null)
		{
			image = decorator.getResourceImage(eventObject);
		}
		return image;
	}

	protected abstract String extractSubject(BObject eventObject);

	protected abstract String extractDetails(BObject eventObject);

	protected abstract String extractAssignedToName(BObject eventObject);

	protected abstract Date extractStartDate(BObject eventObject);

	protected abstract Date extractDueDate(BObject eventObject);

	protected abstract String extractPriority(BObject eventObject);

	protected abstract int extractPriorityLevel(BObject eventObject);


	public void updateFromObject(BObject object)
	{
		// A null object still replaces the stored one, but the previously extracted fields and
		// workspace values are left in place.
		this.eventObject = object;

		if(object != null)
		{
			super.setSubject(extractSubject(object));
			super.setEventStartDate(extractStartDate(object));
			super.setEventDueDate(extractDueDate(object));
			super.setPriority(extractPriority(object));
			super.setPriorityLevel(extractPriorityLevel(object));
			super.setDetails(extractDetails(object));

			DynamicSpace dynamicSpace = object.getConnection().getDynamicSpace();
			workspaceId = dynamicSpace.getId().toString();
			workspaceName = dynamicSpace.getName();
		}

	}
}
