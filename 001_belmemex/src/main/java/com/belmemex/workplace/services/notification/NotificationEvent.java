package com.belmemex.workplace.services.notification;

/**
 * This class is used to encapsulate an event on receiving a notification.
 * 
 */
public class NotificationEvent {

	/**
	 * Set once by the package-private constructor, so events are only created inside this package.
	 */
	private INotification notification;

	/**
	 * Creates a notification event.
	 * 
	 * @param notification
	 *            the notification of this event
	 */
	NotificationEvent(INotification notification) {
		this.notification = notification;
	}

	public INotification getNotification() {
		return this.notification;
	}
}
