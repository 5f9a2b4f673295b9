/*
 * Reports an error to the user by wrapping the header and message in an ERROR local notification
 * and registering it with the notification server singleton.
 */
package com.belmemex.workplace.util;

import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.NotificationType;

public class NotificationHelper {	
	 
	public static void errorNotification(String header, String message){
		    	
		final LocalNotification notification = new LocalNotification();

		
		// Joined as header, " : ", message; for example "Sync" and "failed" give "Sync : failed".
		notification.setMessage(header + " : " + message);
		notification.setType(NotificationType.ERROR);		
		NotificationServer.getInstance().registerNotification(notification);
	}

    
}
