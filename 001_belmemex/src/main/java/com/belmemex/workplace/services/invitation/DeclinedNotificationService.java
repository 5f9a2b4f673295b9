/*
 * Receives declined-invitation notifications for its service id and passes each valid one to a new
 * DeclinedNotificationWorker running in the thread pool, so the handler itself returns quickly.
 */
package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;

/**
 * Special ServiceHandler for DeclinedInvitationNotifications
 *
 */
public class DeclinedNotificationService implements INotificationService {

	private static final Log log = LogService.getLog(DeclinedNotificationService.class);
	
	static final String SERVICE_ID = "INotificationService<DeclinedNotificationService>";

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
		// A notification of any other type is logged and dropped without further processing.
		if (!(event.getNotification() instanceof DeclinedInvitationNotification)) {
			log.error("Incorrect DeclinedInvitationNotification!");
			return;
		}
		if(log.isDebugEnabled()) {
			log.debug("DeclinedInvitationNotification received");
		}
			
		DeclinedInvitationNotification notification = (DeclinedInvitationNotification) event.getNotification();
		// the processing itself runs in the thread pool
		DeclinedNotificationWorker worker = new DeclinedNotificationWorker(notification);
		try {
			// If the pool refuses the work, only an error is logged and the decline is not
			// processed.
			ThreadPool.getInstance().performWork(worker, BasicWorkerAdapter.class);
		} catch (Exception e) {
			log.error("Cannot perform work - DeclinedInvitationNotificationWorker");
		}
	}

}
