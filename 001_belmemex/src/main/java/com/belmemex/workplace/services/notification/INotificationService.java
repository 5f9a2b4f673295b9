package com.belmemex.workplace.services.notification;

/**
 * The notification processing logic or service.
 *
 */
public interface INotificationService {
 
	/** 
	 * Notification service ID. Used as an identification.
	 * @return Service ID.
	 */
	public String getServiceId();
	
	/**
	 * Given notification process it. Taking action or specific list of actions.
	 * 
	 * @param event notification event.
	 */
	public void processNotification(NotificationEvent event);
}
