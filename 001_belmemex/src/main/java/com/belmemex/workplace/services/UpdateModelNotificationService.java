/*
 * Loads the model binary carried by an incoming UpdateModelNotification into the matching global
 * space database, inside a modal progress dialog. processNotification first calls isUpdateAllowed,
 * which scans the notifications held by the NotificationServer singleton and refuses the update
 * while an earlier-delivered update notification is present. The only state the service changes is
 * the notification's autoDelete flag: it is set false on refusal or on a failed update, so those
 * notifications are kept, and true otherwise.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.services.notification.INotification;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public class UpdateModelNotificationService implements INotificationService {
	public UpdateModelNotificationService() {
		// intentionally empty
	}

	/**
	 * Service identifier wraps the class name, e.g.
	 * "INotificationService<com.belmemex.workplace.services.UpdateModelNotificationService>".
	 */
	final static String ID = "INotificationService<" +  //$NON-NLS-1$
			UpdateModelNotificationService.class.getName() + ">"; //$NON-NLS-1$
	
	@Override
	public String getServiceId() {
		return ID;
	}

	/**
	 * Returns false as soon as another UpdateModelNotification held by the server has an earlier
	 * delivery time. The notification itself is skipped through equals, and an empty collection or
	 * equal delivery times leave the result true.
	 */
	private boolean isUpdateAllowed(UpdateModelNotification notification) {
		boolean result = true;
		Collection<INotification> notifications = NotificationServer.getInstance().getNotifications();
		for (INotification incomingNotification : notifications) {
			// check if there are any other UpdateModelNotifications delivered before current one
			if ((incomingNotification instanceof UpdateModelNotification) && !notification.equals(incomingNotification)) {
				UpdateModelNotification other = (UpdateModelNotification)incomingNotification;
				// Example: if this one was delivered at time 5 and another at time 3, 5 is after
				// 3, so the scan stops and the update is refused; at 3 against 5 the loop moves
				// on.
				if (notification.getDeliveryTime().after(other.getDeliveryTime())) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	@Override
	public void processNotification(final NotificationEvent event) {
		// The cast throws ClassCastException if the event carries any other notification type.
		final UpdateModelNotification notification = (UpdateModelNotification)event.getNotification();
		
		if (!isUpdateAllowed(notification)) {
			MessageDialog.openInformation(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					WorkplacePlugin.getResourceString("UpdateModelNotification.errorTitle"), //$NON-NLS-1$
					WorkplacePlugin.getResourceString("UpdateModelNotification.errorMessage")); //$NON-NLS-1$
			// Unlike the allowed path, this leaves the notification in the server when processing
			// ends.
			notification.setAutoDelete(false);
		} else {
			// this notification has been processed,
			// it can be removed from the pending notifications queue
			notification.setAutoDelete(true);

			log.debug("processing incoming UpdateModelNotification, globalSpaceId = " + //$NON-NLS-1$
					notification.getGlobalSpaceId().toString());
			
			final IGlobalSpaceAdapter gsAdapter = SpacesService.getInstance().getGlobalSpaceAdapterById(notification.getGlobalSpaceId());
			// With no adapter for the id, the method returns with autoDelete still true, so the
			// notification is removed without any update or message to the user.
			if(gsAdapter == null) {
				log.debug("can not find global space to update new model"); //$NON-NLS-1$
				return;
			}
			
			try {
	        // update the model
				IRunnableWithProgress op = new IRunnableWithProgress() {
	                public void run(IProgressMonitor monitor)
		                    throws InvocationTargetException, InterruptedException {
			                // The task has two units: one is reported before updateDatabase so the
			                // dialog shows half progress while it runs, and done() completes it.
			                monitor.beginTask(WorkplacePlugin.getResourceString("UpdateModelNotification.progressMessage", //$NON-NLS-1$
			                		new String[] {gsAdapter.toString()}), 2);
			                monitor.worked(1);
			                gsAdapter.updateDatabase(notification.getModelBinary(), false);
			                monitor.done();
	                } 
	            };
	            ProgressMonitorDialog dialog = new ProgressMonitorDialog(
		                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
	            // fork=false runs op in the UI thread and cancelable=false offers no cancel;
	            // exceptions from op reach the catch below wrapped in InvocationTargetException.
	            dialog.run(false, false, op);
	            
	            // notify user
	            MessageDialog.openInformation(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						WorkplacePlugin.getResourceString("UpdateModelNotification.infoTitle"), //$NON-NLS-1$
						WorkplacePlugin.getResourceString("UpdateModelNotification.infoMessage", //$NON-NLS-1$
								new String[] {gsAdapter.getGlobalSpaceInfo().getName()}));
	            
	    		log.debug("model has been updated successfully"); //$NON-NLS-1$
	    		
	        } catch (InvocationTargetException e) {
	    		// A failure is logged and shown to the user, and the notification is kept pending so
	    		// the update is not lost.
	    		notification.setAutoDelete(false);
	    		log.error("processNotification()", e); //$NON-NLS-1$
	    		MessageDialog.openError(
	    				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
	    				WorkplacePlugin.getResourceString("UpdateModelNotification.errorTitle"), //$NON-NLS-1$
	    				WorkplacePlugin.getResourceString("UpdateModelNotification.failedMessage", //$NON-NLS-1$
	    						new String[] {gsAdapter.getGlobalSpaceInfo().getName()}));
			} catch (InterruptedException e) {
				// An interruption is only logged: autoDelete stays true and no dialog is shown,
				// unlike the failure branch.
				log.error("processNotification()", e); //$NON-NLS-1$
			}
		}
	}

	private static Log log = LogService.getLog(UpdateModelNotificationService.class);
}
