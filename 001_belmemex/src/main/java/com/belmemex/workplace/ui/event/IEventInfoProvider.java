/*
 * Event data the reminder dialog lists, sorts by due date and shows as subject, priority and
 * detail lines.
 */
package com.belmemex.workplace.ui.event;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

public interface IEventInfoProvider {

	public String getEventSubject();

	public Date getEventStartDate();

	public String getEventDetails();

	public Date getEventDueDate();

	public String getPriority();

	public Integer getPriorityLevel();

	public Image getImage();

	public String getWorkspaceId();

	public String getWorkspaceName();

}
