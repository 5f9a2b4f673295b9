/*
 * Plain value object mirroring Task's properties as public fields, with priority, progress and
 * status held as strings instead of value objects and both dependency ends as raw collections.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObjectVO;

import java.util.Collection;
import java.util.Date;

public class TaskVO extends BObjectVO {
	
	public Boolean allDayTask;
	public String assignedTo;
	public String comments;
	public Boolean complete;
	public Date dueDate;
	public Date dueTime;
	public String priority;
	public String progress;
	public Integer progressStatus;
	public Date startDate;
	public Date startTime;
	public String status;
	public String subject;
	
	public Collection dependentByTaskDependency;
	public Collection predecessorByTaskDependency;
}
