/*
 * Applies the presence status chosen when this action runs, then records it with the statistic
 * service. Busy first asks for a non-blank status message and changes nothing if the dialog is
 * cancelled. Offline clears the message and disables presence. Any other value sets the status
 * with an empty message. For busy or online, a disconnected service gets a delayed connection
 * check, and a connected but disabled service is re-enabled.
 */
package com.belmemex.workplace.services.presence;

import com.belmemex.workplace.BackgroundTask;
import com.belmemex.workplace.services.Personal;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.OkBox;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ChangeMyStatusAction extends Action {
	private int status;
	
	/**
	 * Delay in milliseconds before checkConnection runs, so 60000 gives the connection one minute.
	 */
	private final static int CONNECT_DELAY = 60000;
	
	public ChangeMyStatusAction(int status) {
		super();
		this.status = status;
	}
	
	public void run() { 
		PresenceService presence = PresenceService.getInstance();
		
		// 2 = busy, 0 = offline, 1 = online
		if (status == AccountStatus.STATUS_BUSY) {
			final String error = WorkplacePlugin.getResourceString(
					"PresenceService.statusMessageDialog.error");
			IInputValidator validator = new IInputValidator() {
				// Returning null accepts the text; blank or whitespace-only input gets the error,
				// so the dialog cannot be confirmed with it.
				public String isValid(String newText) {
					return (newText != null) && (newText.trim().length() != 0) ? 
							null : error;
				}
			};
			
			String title = WorkplacePlugin.getResourceString(
					"PresenceService.statusMessageDialog.title");
			String text = WorkplacePlugin.getResourceString(
					"PresenceService.statusMessageDialog.text");
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().
					getShell();
			
			String oldMessage = Personal.getAccount().getStatusMessage();
			// A null or empty stored message is replaced by the default resource string as the
			// dialog's initial text.
			if ((oldMessage == null) || (oldMessage.length() == 0)) {
				oldMessage = WorkplacePlugin.getResourceString(
						"PresenceService.statusMessage.default");
			}
			
			InputDialog dialog = new InputDialog(shell, title, text, oldMessage, 
					validator);
			if (dialog.open() == Window.OK) {
				presence.setCurrentStatus(status, dialog.getValue());
				WPStatisticService.getInstance().operate("Set busy");
			}
		} else if (status == AccountStatus.STATUS_OFFLINE) {
			presence.setCurrentStatus(status, "");
			presence.setEnabled(false);
			WPStatisticService.getInstance().operate("Set offline");
		} else {
			presence.setCurrentStatus(status, "");
			WPStatisticService.getInstance().operate("Set online");
		}
		
		// This also runs when the busy dialog was cancelled, so the connection check happens even
		// without a status change.
		if ((status == AccountStatus.STATUS_BUSY) || (status == AccountStatus.STATUS_ONLINE)) {
			if (!presence.isConnected()) {
				BackgroundTask.schedule(CONNECT_DELAY, new Runnable() {
					public void run() {
						// asyncExec hands the check to the workbench display thread, where
						// checkConnection opens its dialog.
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								checkConnection();
							}
						});
					}
				});
			} else if (!presence.isEnabled()) {
				PresenceService.getInstance().setEnabled(true);
			}
		}
	}

	private void checkConnection() {
		// The state is read again after the delay, so a connection made in the meantime shows no
		// message.
		if (!PresenceService.getInstance().isConnected()) {
			String title = WorkplacePlugin.getResourceString(
					"PresenceService.onlineFailed.title");
			String message = WorkplacePlugin.getResourceString(
					"PresenceService.onlineFailed.message");
			OkBox box = new OkBox();
			box.setTitle(title);
			box.setMessage(message);
			box.open();
		}
	}
}
