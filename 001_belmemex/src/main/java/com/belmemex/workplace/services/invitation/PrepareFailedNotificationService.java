/*
 * Handles a notification event by casting its payload to PrepareFailedNotification, wrapping it in
 * a worker and handing that worker to the shared thread pool, so the work runs apart from the
 * caller. Failures while queuing the work are logged, not passed to the caller.
 */
package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;

public class PrepareFailedNotificationService implements INotificationService {
	
	private static final Log log = LogService.getLog(PrepareFailedNotificationService.class);
	
	final static String SERVICE_ID = 
		"INotificationService<PrepareFailedNotificationService>";
	
	/*
	 * (non-Javadoc)
	 * @see com.belmemex.workplace.services.notification.INotificationService#getServiceId()
	 */
	@Override
	public String getServiceId() {
		return SERVICE_ID;
	}

	/*
	 * (non-Javadoc)
	 * @see com.belmemex.workplace.services.notification.INotificationService#processNotification(com.belmemex.workplace.services.notification.NotificationEvent)
	 */
	@Override
	public void processNotification(NotificationEvent event) {
		// The cast sits outside the try, so an event carrying any other notification type throws
		// ClassCastException to the caller.
		PrepareFailedNotification notification = (PrepareFailedNotification)event.getNotification();
		PrepareFailedNotifiationWorker worker = 
			new PrepareFailedNotifiationWorker(notification);
		try{
			ThreadPool.getInstance().performWork(worker, BasicWorkerAdapter.class);
		}
		catch(Exception ex){
			// Queuing errors stop here; the caller gets no signal that the work was not scheduled.
			log.error("processNotification", ex);
		}
	}

}
