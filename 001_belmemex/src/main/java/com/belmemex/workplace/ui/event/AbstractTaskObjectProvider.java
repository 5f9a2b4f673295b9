/*
 * Adds task data to the object-based event provider: assignee and creator names and ids, status
 * text, number and string value, and progress text and number, each taken from the BObject by an
 * abstract extractor. Both constructors let the superclass fill the general event fields first and
 * then run the task extractors; updateFromObject refreshes everything in the same order. Equality
 * and hashing follow the wrapped object's id. For objects of the task class, the details text is
 * assembled from localized labels, the formatted dates and the creator and assignee names.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.services.BelmemexDateFormatFlavor;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;

import java.util.Date;
import java.util.ResourceBundle;

public abstract class AbstractTaskObjectProvider extends AbstractEventObjectProvider implements ITaskInfoProvider
{

	/**
	 * Loaded once for the class; if the named bundle is not on the classpath, class initialization
	 * fails with MissingResourceException.
	 */
	private static IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(ResourceBundle
			.getBundle("com.belmemex.workplace.ui.event.TaskEventWrapper"));
			
	String assignedToName;
	String assignedToId;
	String createdByName;
	String createdById;
	String statusText;
	String statusStringValue;
	int status;
	String progressText;
	int progress;

	public AbstractTaskObjectProvider(BObject eventObject)
	{
		super(eventObject);
		// Unlike in the superclass, these extractors run even when eventObject is null, so every
		// implementation must accept null.
		assignedToName = extractAssignedToName(eventObject);
		assignedToId = extractAssignedToId(eventObject);
		createdByName = extractCreatedByName(eventObject);
		createdById = extractCreatedById(eventObject);
		statusText = extractStatusText(eventObject);		
		status = extractStatus(eventObject);
		progressText =  extractProgressText(eventObject);		
		progress =  extractProgress(eventObject);
        statusStringValue = extractStatusStringValue(eventObject);
	}

	public AbstractTaskObjectProvider(Date startDate, String details, String subject, Date dueDate, String priority,
			int priorityLevel, BObject eventObject)
	{
		// The superclass takes the event fields from the arguments, but the task fields are still
		// extracted from eventObject.
		super(startDate, details, subject, dueDate, priority, priorityLevel, eventObject);
		assignedToName = extractAssignedToName(eventObject);
		assignedToId = extractAssignedToId(eventObject);
		createdByName = extractCreatedByName(eventObject);
		createdById = extractCreatedById(eventObject);
		statusText = extractStatusText(eventObject);
		status = extractStatus(eventObject);
		progressText =  extractProgressText(eventObject);		
		progress = extractProgress(eventObject);
        statusStringValue = extractStatusStringValue(eventObject);
	}
	
	public String getAssignedToName()
	{
		return assignedToName;
	}

	public String getAssignedToId()
	{
		return assignedToId;
	}

	public String getCreatedByName()
	{
		return createdByName;
	}

	public String getCreatedById()
	{
		return createdById;
	}
	
	public String getStatusStringValue()
    {
        return statusStringValue;
    }

    public void setStatusStringValue(String statusStringValue)
    {
        this.statusStringValue = statusStringValue;
    }

    /**
     * These extractors are package-private, so only subclasses in this package can implement them.
     */
    abstract String extractAssignedToId(BObject eventObject);

	abstract String extractCreatedByName(BObject eventObject);

	abstract String extractCreatedById(BObject eventObject);

	abstract String extractStatusText(BObject eventObject);
	
	abstract String extractStatusStringValue(BObject object);

	abstract int extractStatus(BObject eventObject);

	abstract String extractProgressText(BObject eventObject);
	
	abstract int extractProgress(BObject eventObject);

	public void updateFromObject(BObject object)
	{
		// The general fields, details included, are refreshed first; the details text does not
		// depend on the task fields set afterwards, because extractDetails calls the extractors
		// directly.
		super.updateFromObject(object);
		setAssignedToId(extractAssignedToId(object));
		setAssignedToName(extractAssignedToName(object));
		setCreatedById(extractCreatedById(object));
		setCreatedByName(extractCreatedByName(object));
		setStatusText(extractStatusText(object));
		setStatus(extractStatus(object));
		setProgressText(extractProgressText(object));
		setProgress(extractProgress(object));
        setStatusStringValue(extractStatusStringValue(object));
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two providers are equal when both wrap a BObject with the same id, even if the providers
		// are of different classes; in every other case the superclass equality decides.
		if (obj instanceof IBObjectProvider)
		{
			BObject objRef = ((IBObjectProvider) obj).getBObject();
			if (objRef != null && getBObject() != null)
			{
				return getBObject().getId().equals(objRef.getId());
			}
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same id that equals compares; because updateFromObject can swap in an object
		// with another id, the hash can change while the provider sits in a hash-based collection.
		BObject objRef = getBObject();
		return objRef != null ? objRef.getId().hashCode() : super.hashCode();
	}
	
	public String toString()
	{
		// Produces a header line followed by the wrapped object's own string form, or "null" when
		// there is none.
		StringBuilder builder = new StringBuilder("Task Object Provider:");
		builder.append("\n");
		builder.append(getBObject());
		return builder.toString();
	}

	@Override
	protected String extractDetails(BObject eventObject)
	{
		String details = "";

		// Objects of any other class get an empty details string.
		if (eventObject.getClassDescriptor().getFullName().equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))
		{
			StringBuilder description = new StringBuilder();
			// Reads the dates already stored by the superclass, so a missing date appears as the
			// current time.
			String startTimeValue = BelmemexDateFormatter.getFormattedDate(getEventStartDate(), BelmemexDateFormatFlavor.TASK);
			// Each line is the localized label, one space, the value and a newline; the start
			// time, end time, creator and assignee give four lines in all.
			description.append(propertyGetter.getBundleProperty("wrapper.details.attribute.startTime")).append(" ")
					.append(startTimeValue).append("\n");

			String endTimeValue = BelmemexDateFormatter.getFormattedDate(getEventDueDate(), BelmemexDateFormatFlavor.TASK);
			description.append(propertyGetter.getBundleProperty("wrapper.details.attribute.endTime")).append(" ")
			.append(endTimeValue).append("\n");
			
			description.append(propertyGetter.getBundleProperty("wrapper.details.attribute.createdBy"));
			// The names come straight from the extractors rather than from the fields, because the
			// fields are not yet set when the superclass constructor calls this method.
			String createdBy = extractCreatedByName(eventObject);
			description.append(" ").append(createdBy);
			description.append("\n");
			
			description.append(propertyGetter.getBundleProperty("wrapper.details.attribute.assignedTo"));
			String assignedTo = extractAssignedToName(eventObject);
			description.append(" ").append(assignedTo);
			description.append("\n");
			
			details = description.toString();

		}
		return details;
	}

	protected void setAssignedToName(String assignedToName)
	{
		this.assignedToName = assignedToName;
	}

	protected void setAssignedToId(String assignedToId)
	{
		this.assignedToId = assignedToId;
	}

	protected void setCreatedByName(String createdByName)
	{
		this.createdByName = createdByName;
	}

	protected void setCreatedById(String createdById)
	{
		this.createdById = createdById;
	}

	public String getStatusText()
	{
		return statusText;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public String getProgressText()
	{
		return progressText;
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	protected void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}
	
	protected void setStatus(int status)
	{
		this.status = status;
	}
	
	protected void setProgressText(String progressText)
	{
		this.progressText = progressText;
	}
	
	protected void setProgress(int progress)
	{
		this.progress = progress;
	}

}
