/*
 * Handles fetch-done notifications. It casts each event's notification to FetchDoneNotification
 * and hands a FetchDoneNotifiationWorker for it to the shared thread pool, which then schedules
 * the prompt on the UI thread.
 */
package com.belmemex.workplace.services.fetch;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;

public class FetchDoneNotificationService implements INotificationService {
   private static final Log log = LogService.getLog(FetchDoneNotificationService.class);
   /**
    * Same string that FetchDoneNotification passes to its superclass.
    */
   static final String SERVICE_ID = "INotificationService<FetchDoneNotificationService>"; //$NON-NLS-1$

   /*
    * (non-Javadoc)
    * 
    * @see com.belmemex.workplace.services.notification.INotificationService#getServiceId()
    */
   public String getServiceId() {
      return SERVICE_ID;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.belmemex.workplace.services.notification.INotificationService#processNotification(NotificationEvent)
    */
   public void processNotification(NotificationEvent event) {
      // This cast sits outside the try. Another notification type raises ClassCastException, and
      // it is not logged here.
      final FetchDoneNotification notification = (FetchDoneNotification) event.getNotification();
      FetchDoneNotifiationWorker worker = new FetchDoneNotifiationWorker(notification);
      try {
         ThreadPool.getInstance().performWork(worker, BasicWorkerAdapter.class);
      }
      catch (Exception e) {
         // A scheduling failure is only logged, and the caller gets no sign of it.
         log.error("processNotification", e); //$NON-NLS-1$
      }

   }

}
