/*
 * Filters task objects against up to six optional criteria: workspace, creator, a due-date range,
 * assignee and status. A criterion left null is ignored, so one instance can be narrowed or
 * widened through the setters between calls to getFilteredTaskList. The list method walks the
 * input once and keeps each object for which taskSatisfiesFilter finds no failing criterion. The
 * BObjectHelper given at construction is used only for the status lookup.
 */
package com.belmemex.workplace.ui.task;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.User;
import com.belmemex.workplace.ui.BObjectHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to filter a list of Tasks.
 * 
 */
public class TaskFilter {

	private String workspaceId;
    private String creatorId;
    
    private String assignedTo;
    
    private Date fromDate;
    private Date toDate;
    
    private String status;
    
    BObjectHelper bHelper;
    
	public TaskFilter(String workspaceId, String creatorId, Date fromDate, Date toDate, String assignedTo,
			String status, BObjectHelper bHelper) 
	{
		this.workspaceId = workspaceId;
		this.creatorId = creatorId;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.assignedTo = assignedTo;
		this.status = status;
		this.bHelper = bHelper;
	}
	
	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}
	
	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}
	
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	
	public String getWorkspaceId() {
		return workspaceId;
	}
	
	public String getCreatorId() {
		return creatorId;
	}
	
	public Date getFromDate() {
		return fromDate;
	}
	
	public Date getToDate() {
		return toDate;
	}
	
	public List<BObject> getFilteredTaskList(List<BObject> unfilteredObjects)
	{
		if ((unfilteredObjects == null) || (this == null))
			return null;
		
		// With every criterion null, the caller's own list is returned rather than a copy, so
		// later changes to that list show through.
		if ((getWorkspaceId() == null) && (getCreatorId() == null) && (getFromDate() == null) && (getToDate() == null) &&
			(assignedTo == null) && (status == null))
			return unfilteredObjects;
		
		// Otherwise a new synchronized list is built, keeping the input order.
		List<BObject> filteredObjects = Collections.synchronizedList(new ArrayList<BObject>());
		
		Iterator<BObject> iter = unfilteredObjects.iterator();
		while (iter.hasNext())
		{
			BObject nextBo = iter.next();
			
			if (taskSatisfiesFilter(nextBo))
				filteredObjects.add(nextBo);
		}
		
		return filteredObjects;
	}

	private boolean taskSatisfiesFilter(BObject nextBo) 
	{
		String wsId = nextBo.getConnection().getDynamicSpace().getId().toString();
		if ((getWorkspaceId() != null) && (!getWorkspaceId().equals(wsId)))
			return false;
		
		// A task with no creator is compared as an empty id, so it is dropped whenever a non-empty
		// creatorId is set.
		String creatorIdStr = "";
		User cb = nextBo.getCreatedBy();
		if (cb != null)
			creatorIdStr = cb.getAccountId();
		
		if ((getCreatorId() != null) && (!getCreatorId().equals(creatorIdStr)))
			return false;
		
		Date dueDate = (Date)nextBo.getProperty("dueDate");
		
		// The range includes both ends, and a task without a due date passes both date checks. For
		// example, a task due one day before fromDate is dropped, while one due exactly at
		// fromDate is kept because after() is false for equal dates.
		if ((getFromDate() != null) && (dueDate != null) &&
			(getFromDate().after(dueDate)))
			return false;
		
		if ((getToDate() != null) && (dueDate != null) &&
			(getToDate().before(dueDate)))
			return false;
		
		// assignedTo is matched against the raw property with String.equals, so a property that is
		// not a String never matches. Status is instead read through bHelper.
		if ((getAssignedTo() != null) && (!getAssignedTo().equals(nextBo.getProperty("assignedTo"))))
			return false;
		
		if ((getStatus() != null) && (!getStatus().equals(bHelper.getPropertyValue(nextBo, "status"))))
			return false;
		
		return true;
	}
	
	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	
}
