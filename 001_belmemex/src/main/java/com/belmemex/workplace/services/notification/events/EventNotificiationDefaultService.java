package com.belmemex.workplace.services.notification.events;

import com.belmemex.changelogs.vobjects.ChangeLog;
import com.belmemex.changelogs.vobjects.EventData;
import com.belmemex.changelogs.vobjects.EventType;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.SoundAlertHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

/**
 * Reacts to a change-log event the way the user chose for its event type in the notification
 * settings: a red mark sets the unread mark of the changed object, audio plays the new-content
 * sound, and a balloon shows a notification naming the event, the object and who changed it.
 */
public class EventNotificiationDefaultService implements INotificationService {

	private static final Log log = LogService.getLog(EventNotificiationDefaultService.class);

	static final String SERVICE_ID = "INotificationService<EventNotificiationDefaultService>"; //$NON-NLS-1$

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.notification.INotificationService#getServiceId()
	 */
	@Override
	public String getServiceId() {
		return SERVICE_ID;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.notification.INotificationService#processNotification(com.belmemex.workplace.services.notification.NotificationEvent)
	 */
	@Override
	public void processNotification(NotificationEvent event) {
		if (!(event.getNotification().getAttach() instanceof EventData)) {
			return;
		}
		EventData eventData = (EventData) event.getNotification().getAttach();
		EventType eventType = eventData.getEventType();
		ChangeLog changeLog = eventData.getChangeLog();
		if (eventType == null || changeLog == null) {
			return;
		}
		// A deleted object is no longer found; it can still be announced but not marked.
		IObject object = findObject(changeLog.getObjectId());

		if (Boolean.TRUE.equals(eventType.getIsRedMark()) && object != null) {
			UnreadMarkManager.getInstance().addUnreadMark(object);
		}
		if (Boolean.TRUE.equals(eventType.getIsAudio())) {
			SoundAlertHelper.playSoundForObject(UIPropertiesHelper.getProperty("alert.sound.new.content"), object); //$NON-NLS-1$
		}
		if (Boolean.TRUE.equals(eventType.getIsBaloon())) {
			LocalNotification notification = new LocalNotification();
			notification.setMessage(WorkplacePlugin.getResourceString("Notification.event.message", //$NON-NLS-1$
					new String[] { eventType.getName(), changeLog.getObjectName(), changeLog.getChangedBy() }));
			NotificationServer.getInstance().registerNotification(notification);
		}
	}

	/**
	 * Looks the object up in the open dynamic spaces.
	 * 
	 * @return the object, or null if no space has it
	 */
	private IObject findObject(String objectId) {
		if (objectId == null) {
			return null;
		}
		ObjectId id = ObjectId.fromString(objectId);
		for (IDynamicSpaceAdapter adapter : SpacesService.getInstance().getAllDynamicSpaces()) {
			try {
				IObject object = adapter.getConnection().getByObjectId(id);
				if (object != null) {
					return object;
				}
			} catch (RuntimeException e) {
				log.debug("Object " + objectId + " not found in " + adapter.getName(), e);
			}
		}
		return null;
	}
}
