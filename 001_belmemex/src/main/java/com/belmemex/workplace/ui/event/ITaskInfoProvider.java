/*
 * Adds task fields to event info: assignee, creator, status and progress in text and numeric
 * forms.
 */
package com.belmemex.workplace.ui.event;

public interface ITaskInfoProvider extends IEventInfoProvider {

	public String getAssignedToName();

	public String getAssignedToId();

	public String getCreatedByName();
	
	public String getCreatedById();

	public String getStatusText();

	public String getStatusStringValue();

	public int getStatus();

	public String getProgressText();

	public int getProgress();

}
