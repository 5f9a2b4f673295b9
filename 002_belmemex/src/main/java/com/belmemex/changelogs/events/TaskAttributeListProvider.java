/*
 * Supplies task attributes in two ways: the full descriptor list of a wrapped task object, and a
 * fixed list of seven attribute names taken from the constants declared here.
 */
package com.belmemex.changelogs.events;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IAttributeDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskAttributeListProvider implements IAttributeListProvider {

	public static final String SUBJECT_ATTR = "subject";
	public static final String ASSIGNEDTO_ATTR = "assignedTo";
	public static final String DUEDATE_ATTR = "dueDate";
	public static final String STATUS_ATTR = "status";
	public static final String PROGRESS_ATTR = "progress";
	public static final String PROGRESS_STATUS_ATTR = "progressStatus";
	public static final String PRIORITY_ATTR = "priority";
	public static final String STARTDATE_ATTR = "startDate";
	public static final String COMMENTS_ATTR = "comments";
	public static final String STARTTIME_ATTR = "startTime";
	public static final String DUETIME_ATTR = "dueTime";
	public static final String ALL_DAY_TASK_ATTR = "allDayTask";
	
	/**
	 * The constant names and their stored values differ, for example STATUS_CREATED is
	 * "submitted", so compare against the values.
	 */
	public static final String STATUS_CREATED = "submitted";
	public static final String STATUS_PENDING = "pending";
	public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_REJECT = "rejected";
	public static final String STATUS_DEFERRER = "deferrer";
	public static final String STATUS_CLOSE = "closed";
	
	/**
	 * Seven of the twelve attribute constants, in this order; getAttributeNames exposes this
	 * shared array.
	 */
	private static final String[] predefinedAttributes = {
		SUBJECT_ATTR,
		DUETIME_ATTR,
		STARTTIME_ATTR,
		ASSIGNEDTO_ATTR,
		PRIORITY_ATTR,
		STATUS_ATTR,
		PROGRESS_ATTR
	};
	
	BObject task = null;
	
	public TaskAttributeListProvider(final BObject task) {
		this.task = task;
	}
	
	@Override
	public List<IAttributeDescriptor> getAttributes() {
		// A null task yields an empty list; otherwise the descriptor array is wrapped by
		// Arrays.asList, so the result is fixed-size and add or remove throws.
		List<IAttributeDescriptor> res = new ArrayList<IAttributeDescriptor>();
		
		if(task != null) {
			res = Arrays.asList((task.getClassDescriptor().getAttributes()));
		}
		return res;
	}

	@Override
	public List<String> getAttributeNames() {
		// The returned list writes through to the static array, so calling set on it changes the
		// names for every instance.
		return Arrays.asList(predefinedAttributes);
	}
}
