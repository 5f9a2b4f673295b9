package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.database.Personal;
import com.belmemex.workplace.ui.event.ITaskInfoProvider;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * The supplied value of this object is one of 'assigned-to-me', 'created-by-me' or 
 * 'all'.
 * @see #TaskAssignmentFilter(TaskAssignmentFilterCriteria)
 */
public class TaskAssignmentFilter extends ViewerFilter {
	
	/**
	 * May be set to null by either the constructor or the setter; select then returns false for
	 * every element, task or not.
	 */
	private TaskAssignmentFilterCriteria criteria = null;

	/**
	 * Create a filter for task objects using the given criteria.
	 * @param assignmentFilter The criteria to apply.
	 */
	public TaskAssignmentFilter(TaskAssignmentFilterCriteria assignmentFilter) {
		super();
		criteria = assignmentFilter;
	}
	
	/**
	 * Set the filter criteria.
	 * @param newCriteria The filter criteria.
	 */
	public void setFilterOption( TaskAssignmentFilterCriteria newCriteria) {
		criteria = newCriteria;
	}
	
	/**
	 * Verify if each element in the list passes through the filter.
	 */
	public boolean select( Viewer viewer, Object parentElement, Object element) {
		
		// Without criteria, nothing passes.
		if ( criteria == null)
			return false;
		
		// Only filter the task objects, pass everything else.
		if (( element == null) || ( element instanceof ITaskInfoProvider == false))
			return true;
		
		// ALL keeps a task if either flag is set. A task that the current account neither was
		// assigned nor created is hidden under every criterion.
		boolean isSelected = false;
		boolean assignedToMe = false;
		boolean createdByMe = false;
		
		ITaskInfoProvider nextTaskInfo = (ITaskInfoProvider) element;
		// Both ids are dereferenced, so a task must supply non-null assigned-to and created-by
		// ids.
		String assignedToId = nextTaskInfo.getAssignedToId();
		// The account is read for each element, so a different login applies at the next refresh.
		String currentId = Personal.getAccount().getAccountId();
		if ( assignedToId.equals( currentId))
			assignedToMe = true;
		
		String createdById = nextTaskInfo.getCreatedById();
		if ( createdById.equals( currentId))
			createdByMe = true;
		
		// Now apply filter criteria with task information.
		if (( criteria.equals( TaskAssignmentFilterCriteria.ALL)) && (( assignedToMe) || ( createdByMe)))
			isSelected = true;
		else if (( criteria.equals( TaskAssignmentFilterCriteria.ASSIGNED_TO_ME)) && ( assignedToMe))
			isSelected = true;
		else if (( criteria.equals( TaskAssignmentFilterCriteria.CREATED_BY_ME)) && ( createdByMe))
			isSelected = true;
		
		return isSelected;
	}
}
