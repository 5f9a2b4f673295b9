/*
 * Carries the domain id of a space whose fetch finished, plus a localized message built from the
 * space name. The id string passed to super matches FetchDoneNotificationService.SERVICE_ID.
 */
package com.belmemex.workplace.services.fetch;

import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.ui.WorkplacePlugin;

public class FetchDoneNotification extends LocalNotification {
   private static final long serialVersionUID = -2867152423995865278L;
   private ObjectId domainId;

   public FetchDoneNotification(String spaceName, ObjectId domainId) {
      super("INotificationService<FetchDoneNotificationService>"); //$NON-NLS-1$
      this.domainId = domainId;
   
      String text = WorkplacePlugin.getResourceString("Notification.fetchDone.text", new String[] { spaceName });
      setMessage(text);
   }

   /**
    * @return Returns the domainId.
    */
   public ObjectId getDomainId() {
      return domainId;
   }


}
