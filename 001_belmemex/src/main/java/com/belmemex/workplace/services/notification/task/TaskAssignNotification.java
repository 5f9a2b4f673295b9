package com.belmemex.workplace.services.notification.task;

import com.belmemex.workplace.services.notification.LocalNotification;

/**
 * This class is used for notification when a task is assigned to the current user and waits for
 * the user's answer
 */
public class TaskAssignNotification extends LocalNotification {

	private static final long serialVersionUID = -4513839208815208433L;

	/**
	 * Id of the task this notification refers to.
	 */
	private String objectId;

	/**
	 * Creates the notification
	 * 
	 * @param serviceId  id of the service that handles the notification
	 * @param objectId  the ID of the task
	 * @param autoRun  true to handle the notification as soon as it is registered
	 * @param message Notification message
	 */
	public TaskAssignNotification(String serviceId, String objectId, boolean autoRun, String message) {
		super(serviceId);
		this.objectId = objectId;
		setAutoRun(autoRun);
		setMessage(message);
	}

	/**
	 * Returns ID of the task
	 * 
	 * @return task ID
	 */
	public String getObjectId() {
		return objectId;
	}
}
