package com.belmemex.workplace.services.notification.events;

import com.belmemex.changelogs.bl.BLLayer;
import com.belmemex.changelogs.vobjects.EventData;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.services.notification.EventNotification;
import com.belmemex.workplace.services.notification.NotificationServer;

import java.util.List;

/**
 * Scheduled task that hands every change-log event not yet handled to
 * {@link EventNotificiationDefaultService} as a local notification, and then marks the event as
 * handled.
 */
public class EventManager implements Runnable {

	private static final Log log = LogService.getLog(EventManager.class);

	/**
	 * Scope of the local event notifications.
	 */
	private static final String LOCAL_SCOPE = "LOCAL"; //$NON-NLS-1$

	/**
	 * Every exception is caught, because a periodic task of a ScheduledExecutorService gets no
	 * further runs once it throws.
	 */
	public void run() {
		try {
			List<EventData> events = BLLayer.getInstance().getEventDatas();
			for (EventData eventData : events) {
				try {
					NotificationServer.getInstance().processNotification(
							new EventNotification(EventNotificiationDefaultService.SERVICE_ID, LOCAL_SCOPE, eventData));
				} finally {
					BLLayer.getInstance().markEventAsHandled(eventData.getEvent());
				}
			}
		} catch (Throwable e) {
			log.warn("Unable to process change log events", e);
		}
	}
}
