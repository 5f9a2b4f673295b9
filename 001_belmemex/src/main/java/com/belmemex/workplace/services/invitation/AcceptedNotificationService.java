package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.StringTokenizer;

/**
 * Service is waiting for an acceptance. This service is responsible 
 * for reacting on invitation acceptances, only.<br>
 * After processing the notifications it invokes the the background
 * processing for the further preparation of the acceptance.
 * It it crucial to reduce the processing time spent on this 
 * machine.
 * 
 */
public class AcceptedNotificationService implements INotificationService {

	static final String SERVICE_ID = "INotificationService<AcceptedNotificationService>";

	private static final Log log = LogService.getLog(AcceptedNotificationService.class);
	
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
	public void processNotification(NotificationEvent event) {
		//only long running tasks are processed within separated thread
		AcceptedNotification n = (AcceptedNotification) event.getNotification();
		// OK - we have a WS, but what is the domain name? Older notifications
		// carry it only inside the message text.
		String dsName = null;
		if (n.getDsName() == null){
			dsName = getDsNameFromMessage(n.getMessage());
		} else {
			dsName = n.getDsName();
		}		
		String msg = WorkplacePlugin.getResourceString("Notification.accepted.text", new String[]{n.getFullName(), dsName});
		n.setMessage(msg);
		AcceptedNotifiationWorker.getInstance().addNotification(n);
	}
	/**
	 * Workaround for old getDsName notifications. 
	 * Only applicable to English messages.
	 * @param message The received messages
	 * @return The domain name of the workplace. 
	 */
	private String getDsNameFromMessage(String message){
		String strDsName = null;
		
		try {
			final int nameIndex = 7;
			int returnIdx = 0;
			StringTokenizer strTokens = new StringTokenizer(message);
			String value = null;
			while(returnIdx <= nameIndex && strTokens.hasMoreTokens()== true){
				value = strTokens.nextToken();
				returnIdx++;
			}
			strDsName = value;
		} catch (Exception e) {
			// On error, strDsName is set to null, so it isn't a problem on this point
		}		
		
		return strDsName;		
	}	
}
