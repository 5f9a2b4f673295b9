/*
 * Adapts a repository object into the task fields that the base provider exposes, with one extract
 * method for each field. Most extractors first check that the object's class descriptor full name
 * equals the task class constant. If it does not, they return a fallback: an empty string, zero,
 * the current time, or a localized unknown text. The creator fields skip that check and are read
 * for any object. Display text comes from a shared static decorator, while raw ids and the status
 * enum's order and name are read straight from properties. The tracker builds one wrapper per task
 * object and later filters on the extracted status name, assignee id and dates.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.forms.swt.SWTStringResource;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.workplace.services.BObjectClassDecorator;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;

import java.util.Date;
import java.util.ResourceBundle;

public class TaskEventWrapper extends AbstractTaskObjectProvider 
{
	/**
	 * Shared by every wrapper; it turns a property into its display text for the assignee,
	 * priority and status text.
	 */
	private static BObjectClassDecorator decorator = new BObjectClassDecorator();

	public TaskEventWrapper(BObject bobject) 
	{
		super(bobject);
	}
	
	public TaskEventWrapper(Date eventStartDate, String eventDetails, String eventSubject,
			Date eventDueDate, String eventPriority, int eventPriorityLevel, BObject bobject) 
	{
		super(eventStartDate, eventDetails, eventSubject, eventDueDate, 
				eventPriority, eventPriorityLevel, bobject);
	}
	
	@Override
	protected String extractSubject(BObject bobject) 
	{
		// The fallback is the localized unknown text, not an empty string. It is kept when the
		// object is not a task or its subject property is missing or not a String.
		String subject = SWTStringResource.getMessage("SWTAssignedTo.text.unknown");
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR)) 
		{
			Object oSubject = bobject.getProperty("subject");
			if (oSubject != null && oSubject instanceof String)
			{
				subject = (String) oSubject; 
			}
		}
		
		return subject;
	}

	@Override
	protected String extractAssignedToName(BObject bobject) 
	{
		String assignedToName = ""; 
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR)) 
		{
			// This is display text from the decorator, whereas extractAssignedToId reads the raw
			// property value.
			assignedToName = decorator.getPropertyValue("assignedTo", bobject); 
		}
		
		return assignedToName;
	}

	@Override
	protected Date extractStartDate(BObject bobject) 
	{
		// Outside the task class the start date is the moment of the call, so each extraction
		// gives a new time.
		Date startDate = new Date();
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			startDate = TaskUtils.getStartDate(bobject);
		}
		
		return startDate;
	}

	@Override
	protected Date extractDueDate(BObject bobject) 
	{
		Date dueDate = new Date(); 
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			// The due date is derived from the start date this wrapper already holds through
			// getEventStartDate, so it is computed relative to that value.
			dueDate = TaskUtils.getDueDate(bobject, getEventStartDate());
		}
		
		return dueDate;
	}

	@Override
	protected String extractPriority(BObject bobject) 
	{
		String priority = "";
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			priority = decorator.getPropertyValue("priority", bobject);
		}
		
		return priority;
	}

	@Override
	protected int extractPriorityLevel(BObject bobject) 
	{
		return 0;
	}
	
	@Override
	String extractAssignedToId(BObject bobject) 
	{
		String assignedToId ="";
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			Object obj = bobject.getProperty("assignedTo");
			if (obj != null && obj instanceof String)
			{
				assignedToId = (String) obj;
			}
		}
		return assignedToId;
	}

	@Override
	String extractCreatedById(BObject bobject) 
	{
		String createdById = "";
		// Read without the task-class check, so the creator fields are filled for any object that
		// has a creator.
		User user = bobject.getCreatedBy();
		if (user != null)
		{
			createdById = user.getAccountId();
		}
		
		return createdById;
	}

	@Override
	String extractCreatedByName(BObject bobject) 
	{
		String createdByName = "";
		User user = bobject.getCreatedBy();
		if (user != null)
		{
			createdByName = user.getFullName();
		}
		
		return createdByName;
	}

	@Override
	int extractProgress(BObject bobject) 
	{
		int progress = 0;
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			progress = TaskUtils.getTaskProgress(bobject);
		}
		
		return progress;
	}

	@Override
	String extractProgressText(BObject bobject) 
	{
		String progress = "";
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			StringBuilder builder = new StringBuilder();
			// Example: a progress of 40 gives the text "40%"; non-task objects get an empty string
			// rather than "0%".
			builder.append(TaskUtils.getTaskProgress(bobject))
			.append("%");
			progress = builder.toString();
		}
		
		return progress;
	}

	@Override
	int extractStatus(BObject bobject) 
	{
		int statusValue = 0;
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			Object obj = bobject.getProperty("status");
			// The status order is 0 both for non-task objects and for a status that is absent or
			// not an enum value.
			if (obj != null && obj instanceof IEnumValue)
			{
				statusValue = ((IEnumValue) obj).getOrder();
			}
		}
		
		return statusValue;
	}

	@Override
	String extractStatusText(BObject bobject) 
	{
		String statusText = "";
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			statusText = decorator.getPropertyValue("status", bobject);
		}
		
		return statusText;
	}

	@Override
	String extractStatusStringValue(BObject bobject) 
	{
		String statusStringValue = "";
		if (bobject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			Object obj = bobject.getProperty("status");
			if (obj != null && obj instanceof IEnumValue)
			{
				// The tracker matches this enum name, not the display text, against pending,
				// active and closed.
				statusStringValue = ((IEnumValue) obj).getName();
			}
		}
		
		return statusStringValue;
	}
	
	public static void main(String[] args) 
	{
		TaskEventWrapper wrapper = new TaskEventWrapper(null);
		IBundlePropertiesGetter bundleProperties = 
				new DefaultBundlePropertiesGetter(ResourceBundle.getBundle(wrapper.getClass().getCanonicalName()));
		
		System.out.println(bundleProperties.getBundleProperty("wrapper.details.attribute.startTime"));
		
	}

}
