/*
 * Handles one declined invitation on a pool thread. If the workspace named in the notification is
 * known and contains the declining account, it sends a local message naming the decliner and the
 * workspace and then deletes that user through the workspace connection. In every case, it finally
 * discards the invitation by its key.
 */
package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.fetch.SourceFetchService;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.StringTokenizer;

/**
 * Special Notification when an invitation is declined
 *
 */
public class DeclinedNotificationWorker extends BackgroundWorker {

	private static final Log log = LogService.getLog(DeclinedNotificationWorker.class);
	
	/**
	 * Set once by the constructor; doAsynchron reads only this notification.
	 */
	private DeclinedInvitationNotification notification = null;
	
	public DeclinedNotificationWorker(DeclinedInvitationNotification notification) {
		super();
		this.notification = notification;
	}	
	
	/* (non-Javadoc)
	 * @see com.belmemex.core.thread.pool.BackgroundWorker#doAsynchron()
	 */
	@Override
	public Object doAsynchron() {
		DeclinedInvitationNotification  notification = this.notification;
		String wsId = notification.getDomainId();
		String accountId = notification.getAccountId();
		// This personal connection is replaced by the workspace's own connection whenever the
		// workspace is found.
		IConnection connection = Personal.getConnection();
		/* this code should work for both - members and owners of the workspace ! */
	    IDynamicSpaceAdapter wsAdapter = SpacesService.getInstance().getDynamicSpaceAdapterById(wsId);
	    // If the workspace is unknown, no message is sent and no user is deleted, but the
	    // invitation is still discarded below.
	    if (wsAdapter != null) {
	    	connection = wsAdapter.getConnection();
	        User user = wsAdapter.getDynamicSpace().getUserByAccountId(accountId);
	        if (user != null) {
	        	LocalNotification ln = new LocalNotification();
	        	// OK, we have a WS, but what is the domain name?
	        	String dsName = null;
	        	// When the notification has no workspace name, the name is recovered from the
	        	// message text instead.
	        	if (notification.getDsName() == null){
	        		dsName = getDsNameFromMessage(notification.getMessage());
	        	} else {
	        		dsName = notification.getDsName();
	        	}
	        	String decliner = notification.getDeclinerName(); //full name
	        	String msg = WorkplacePlugin.getResourceString("Notification.declined.text",new String[]{decliner, dsName});
         		ln.setMessage(msg);
         		NotificationServer.getInstance().send(ln);
         		log.debug("Deleting user " + user.getFullName() + " from workspace " + 
         				 wsAdapter.getName());
         		// The user is deleted after the message has been sent.
         		connection.delete(user);
	         } else {
	        	 log.error("User not found in workspace " + wsAdapter.getName());
	         }
	   }
	   // Runs whether or not the workspace or user was found.
	   SourceFetchService.getInstance().discardInvitation(notification.getInvitationKey());
		
		return null;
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
			// The loop reads at most eight tokens and keeps the last one read: for a message of
			// ten words it returns the eighth word, and for a message of five words it returns the
			// fifth.
			final int nameIndex = 7;
			int returnIdx = 0;
			// A null message makes this constructor throw, which the catch turns into a null
			// result.
			StringTokenizer strTokens = new StringTokenizer(message);
			String value = null;
			while(returnIdx <= nameIndex && strTokens.hasMoreTokens()== true){
				value = strTokens.nextToken();
				returnIdx++;
			}
			strDsName = value;
		} catch (Exception e) {
			log.error("Error retrieving dsName from message", e);			
		}		
		
		// The result is null when the message is empty or parsing failed.
		return strDsName;		
	}	
}
