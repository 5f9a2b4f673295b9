/*
 * A Runnable that, when run, builds a task-assign notification keyed by the held object's id and
 * registers it with the shared NotificationServer. run only delegates to doWork, which callers can
 * also invoke directly.
 */
package com.belmemex.workplace.services.tasks;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.task.TaskAssignListener;
import com.belmemex.workplace.services.notification.task.TaskAssignNotification;

public class ScheduleAssignTask implements Runnable {

	
	private BObject object = null;
	
	public ScheduleAssignTask(BObject companyObject) {
		this.object = companyObject;
	}
	
	@Override
	public void run() {
		 doWork();		
	}
	public void doWork(){
		 // The object must be non-null and have a non-null id, or getId().toString() throws before
		 // anything is registered.
		 TaskAssignNotification taskAssignNotification = new TaskAssignNotification(TaskAssignListener.class.getName(), object.getId().toString()
               , true, TaskAssignListener.getBundledNotificationMessage("TaskAssignNotification.message"));
       NotificationServer.getInstance().registerNotification(taskAssignNotification);
	}

}
