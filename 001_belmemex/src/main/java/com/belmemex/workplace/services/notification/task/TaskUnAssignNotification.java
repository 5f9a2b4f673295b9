package com.belmemex.workplace.services.notification.task;

import com.belmemex.workplace.services.notification.LocalNotification;

/**
 * This class is used for notification when the task is unassigned from current user
 *
 */
public class TaskUnAssignNotification extends LocalNotification {

	/**
	 * Fixed serialization id for this notification type.
	 */
	private static final long serialVersionUID = 1234L;
	/**
	 * Bundle key for this notification's message.
	 */
	public static final String MESSAGE = "TaskUnAssignNotification.message"; //$NON-NLS-1$

	/**
	 * Id of the task this notification refers to.
	 */
	private String objectId;

	/**
	 * Returns ID of the object
	 * 
	 * @return object ID
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * Creates the notification
	 * 
	 * @param title  Notification header
	 * @param objectId  the ID of the object
	 * @param message Notification message
	 */
	public TaskUnAssignNotification(String title, String objectId, String message) {
		super(title);
		this.objectId = objectId;
		this.setMessage(message);
	}

}
