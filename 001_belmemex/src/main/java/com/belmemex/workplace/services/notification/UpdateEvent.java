/*
 * Carries the notification array given to update listeners; only code in this package can create
 * one.
 */
package com.belmemex.workplace.services.notification;

public class UpdateEvent {
	private INotification[] notifications;

	UpdateEvent(final INotification[] notifications) {
		this.notifications = notifications;
	}

	public INotification[] getNotifications() {
		return this.notifications;
	}
}
