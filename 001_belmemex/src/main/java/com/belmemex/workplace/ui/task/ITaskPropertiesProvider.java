/*
 * Read-only view of one task for display: the backing IObject plus the task's text, date and
 * numeric values, each returned as an object that may be null.
 */
package com.belmemex.workplace.ui.task;

import com.belmemex.objectmanager.IObject;

import java.util.Date;

/**
 * Provides the properties of a task.
 *
 */
public interface ITaskPropertiesProvider {

	public IObject getTaskObject();
	
    public String getSubject();
    
    public String getAssignedTo();
		
	public Date getStartDate();	
	public Date getDueDate();
		
	public String getPriority();	
	public String getStatus();
	
	public Integer getProgress();
}
