/*
 * Handles notifications routed to this service id. processNotification ignores any event whose
 * payload is not a UsersNotification. For a UsersNotification it posts a task with asyncExec onto
 * the workbench display thread and returns at once. That task shows a ReadUserNotificationDialog
 * filled with the sender name and the description.
 */
package com.belmemex.workplace.services.notification.users;

import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.ui.notification.users.ReadUserNotificationDialog;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class UsersNotificationService implements INotificationService {
	
	/**
	 * Package-private so that UsersNotification.getServiceId returns this exact string, which ties
	 * notifications to this service.
	 */
	static final String ID = "INotificationService<UsersNotificationService>"; //$NON-NLS-1$

	public String getServiceId() {
		return ID;
	}

	public void processNotification(final NotificationEvent event) {
		if (event.getNotification() instanceof UsersNotification) {
			UsersNotification usersNotification = (UsersNotification) event
					.getNotification();

			PlatformUI.getWorkbench().getDisplay()
					.asyncExec(new UsersNotificationRunnable(usersNotification) {
						public void run() {
							IWorkbenchWindow window = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow();
							// Falls back to the first open window when none is active. With no
							// windows at all, the dialog gets a null parent shell.
							if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
								window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
							}
							Shell shell = window != null ? window.getShell() : null;
							ReadUserNotificationDialog dialog = new ReadUserNotificationDialog(
									shell, usersNotification.getUserName());
							dialog.setFromString(usersNotification.getUserName());
							dialog.setDescription(usersNotification
									.getDescription());
							dialog.open();
						}
					});
		}
	}

	/**
	 * Holds the notification in a field so the anonymous run() above can read it on the display
	 * thread.
	 */
	private abstract class UsersNotificationRunnable implements Runnable {
		UsersNotification usersNotification;

		UsersNotificationRunnable(UsersNotification usersNotification) {
			this.usersNotification = usersNotification;
		}
	}
}
