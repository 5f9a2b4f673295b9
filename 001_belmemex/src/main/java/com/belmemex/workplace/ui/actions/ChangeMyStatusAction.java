/*
 * Sets the user's presence status through the PresenceService singleton, for one fixed status
 * given at construction. Busy first asks for a status message in an InputDialog, prefilled with
 * the account's current message or a default text. Offline clears the message and disables the
 * service, and any other value just clears the message. For busy and online the action then either
 * schedules a connection check that warns in an OkBox, or re-enables a disabled service when it is
 * already connected.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.database.Personal;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.OkBox;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ChangeMyStatusAction extends Action {



	private static final int CONNECT_DELAY = 60000;

	/**
	 * Read once when the class loads; a non-numeric property makes Integer.parseInt throw, and the
	 * class then fails to initialize.
	 */
	private static final int MESSAGE_LIMIT = Integer.parseInt(DialogPropertiesHelper
					.getProperty("message.limit", "Status"));
	private int status;

	public ChangeMyStatusAction(int status) {
		this.status = status;

	}

	@Override
	public void run() {

		PresenceService service = PresenceService.getInstance();

		// 2 = busy, 0 = offline, 1 = online
		if (status == AccountStatus.STATUS_BUSY) {
			// limits the length of the custom busy text
			IInputValidator validator = new IInputValidator() {
				public String isValid(String newText) {
					if ((newText == null) || (newText.trim().length() == 0)) {
						return WorkplacePlugin
								.getResourceString("PresenceService.statusMessageDialog.error");
					}

					// The emptiness check trims but the length check does not: "   " is rejected
					// as empty, and with a limit of 20 a 21-character text is rejected as too
					// long, spaces included.
					if (newText.length() > MESSAGE_LIMIT) {
						return WorkplacePlugin
								.getResourceString("PresenceService.statusMessageDialog.error.longMessage");
					}
					return null;
				}
			};

			String title = WorkplacePlugin
					.getResourceString("PresenceService.statusMessageDialog.title");
			String message = WorkplacePlugin.getResourceString("PresenceService.statusMessageDialog.text");
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			String iMessage = Personal.getAccount().getStatusMessage();
			if(iMessage == null || iMessage.length() == 0){iMessage = WorkplacePlugin.getResourceString("PresenceService.statusMessage.default");}
			InputDialog dialog = new InputDialog(shell, title, message, iMessage, validator);

			if (dialog.open() == Dialog.OK){
				// Cancel leaves the status unchanged, but the connection handling below still runs
				// for busy.
				service.setCurrentStatus(status, dialog.getValue());
				WPStatisticService.getInstance().operate("Set busy");
			}

		} else if(status == AccountStatus.STATUS_OFFLINE){
			service.setCurrentStatus(status, "");
			service.setEnabled(false);
			WPStatisticService.getInstance().operate("Set offline");
		}  else{
			service.setCurrentStatus(status, "");
			WPStatisticService.getInstance().operate("Set online");
		}
		
		if(status == AccountStatus.STATUS_BUSY || status == AccountStatus.STATUS_ONLINE){
			if(!service.isConnected()) {
				// The check is deferred and calls isConnected again when it runs, so the warning
				// appears only if the service is still not connected by then.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						checkConnection();
					}
				});
			} else {
				// Turns a disabled service back on, for example after an offline run called
				// setEnabled(false).
				if(!PresenceService.isEnabled()) {
					PresenceService.getInstance().setEnabled(true);
				}
			}
		}
	}

	private void checkConnection() {
		if(!PresenceService.getInstance().isConnected()){
			String title = WorkplacePlugin.getResourceString("PresenceService.onlineFailed.title");
			String message = WorkplacePlugin.getResourceString("PresenceService.onlineFailed.message"); 
			OkBox okBox = new OkBox();
			okBox.setTitle(title);
			okBox.setMessage(message);
			okBox.open();
		}

	}
}
