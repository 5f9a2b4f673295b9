/*
 * Removes members from a dynamic space. run warns when there is no space adapter, and warns when
 * the user collection is null or empty. Otherwise it resolves each IPeerInfoProvider element to a
 * User in the space by account ID and asks for confirmation. On a yes it removes that user's
 * pending invitation and deletes the user through the space connection. If an element is the local
 * account, it runs LeaveDynamicSpaceAction instead. In unattended mode no dialog is shown and
 * every confirmation counts as accepted.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IPeerInfoProvider;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.LeaveDynamicSpaceAction;
import com.belmemex.workplace.util.PendingInvitaionHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.text.MessageFormat;
import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class UninviteAction extends Action {

	private static final int STATUS_SENT = 1;
	// Logging
	private static final Log log = LogService.getLog(UninviteAction.class);
	
	private IDynamicSpaceAdapter dsAdapter;
	/**
	 * When true, run opens no warning or confirmation dialog and deletes without asking.
	 */
	private boolean isUnattended = false;
	private Collection users;


	UninviteAction(Collection users, IDynamicSpaceAdapter dsAdapter, String text) {

		this.users = users;
		this.dsAdapter = dsAdapter;
		this.setText(text);
	}
	
	
	/**
	 * Constructor of UninviteAction.class
	 */
	public UninviteAction(Collection users, IDynamicSpaceAdapter dsAdapter, boolean isUnattended) {

		// Sets an empty action text, then the unattended flag.
		this(users, dsAdapter, "");
		this.isUnattended = isUnattended;
	}


	/**
	 * @param isUnattended the isUnattended to set
	 */
	public void setUnattended(boolean isUnattended) {

		this.isUnattended = isUnattended;
	}


	@Override
	public void run() {

		// With no adapter and unattended mode on, run does nothing at all.
		if (dsAdapter == null) {
			String title = UIPropertiesHelper.getProperty(
					"uninviteuser.action.error1.title");
			String message = UIPropertiesHelper.getProperty(
					"uninviteuser.action.error1.message");
			if (!isUnattended) {
				MessageDialog.openWarning(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(), title, message);
			}
		} else if (users != null  &&  !users.isEmpty()) {
			for (Object object : users) {
				// Elements that are not IPeerInfoProvider are skipped silently.
				if (object instanceof IPeerInfoProvider) {
					IPeerInfoProvider provider = (IPeerInfoProvider) object;
					User user = dsAdapter.getDynamicSpace()
							.getUserByAccountId(provider.getAccountId());
					// An unknown account is skipped, and members after it in the collection
					// are still processed.
					if (user == null) {
						log.debug("Trying to uninvite non-existing user ID="
								+ provider.getAccountId());
						continue;
					}
					log.debug("Uninviting user ID=" + provider.getAccountId()
							+ " User Full Name: " + provider.getFullName());
					// You can't uninvite yourself
					if (!provider.getAccountId()
							.equals(Personal.getAccount().getAccountId())) {
						// The resource pattern gets the member's full name as argument 0 and the
						// space name as argument 1.
						String confirmationMessage = MessageFormat.format(
								WorkplacePlugin
										.getResourceString("UninviteAction.confirmation.message"),
								new String[] { user.getFullName(),
										dsAdapter.getDynamicSpace().getName() });
						// The || stops evaluation early, so in unattended mode the question dialog
						// is never opened.
						if (isUnattended
								|| MessageDialog
										.openQuestion(PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
												WorkplacePlugin
														.getResourceString("UninviteAction.confirmation.title"),
												confirmationMessage)) {
							
							// Also delete a pending invitation in case the member has not joined yet
							PendingInvitaionHelper.removeInvitation(user.getLastPeerId(), 
									                               dsAdapter.getDynamicSpace().getId().toString());
							// The deletion goes through the space connection after the pending
							// invitation for the user's last peer ID has been removed.
							dsAdapter.getConnection().delete(user);
						}
					} else {
						// Selecting your own account leaves the whole space; the loop then goes on
						// with the remaining elements.
						LeaveDynamicSpaceAction leaveAction = new LeaveDynamicSpaceAction(dsAdapter);
						leaveAction.run();
					}
				}
			}
		} else {
			// Covers both a null and an empty user collection.
			if (!isUnattended) {
				String title = UIPropertiesHelper.getProperty(
						"uninviteuser.action.error2.title");
				String message = UIPropertiesHelper.getProperty(
						"uninviteuser.action.error2.message");
				MessageDialog.openWarning(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(), title, message);
			}
		}
	}
}
