/*
 * Applies a requested set of user groups to one user of a dynamic space. run compares the
 * requested groups with the user's current ones, adds the missing groups, and then removes the
 * surplus ones under two guards. The user must keep at least one group, and removing the space's
 * manager group is allowed, confirmed or refused depending on how many users that group has, as
 * checkManagerRemove decides. The user is stored only if something was added or removed and no
 * guard returned early.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.User;
import com.belmemex.models.base.UserGroup;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ChangePermissionAction extends Action {

	Collection permission;
	User user;
	IDynamicSpaceAdapter dsAdapter;

	ChangePermissionAction(IDynamicSpaceAdapter adapter, User user,Collection permission) {
		this.permission = permission;
		dsAdapter = adapter;
		this.user = user;
	}

	@Override
	public void run() {

		// Changes go to a copy fetched by id from the user's connection, while the current groups
		// below are read from the original user object.
		User userToModify = (User) user.getConnection().getByObjectId(user.getId());
		Collection perm = permission;
		Collection finalPerm = user.getUserGroups();

		// subtract gives the first collection minus the second: requested {A,B} against current
		// {B,C} yields delta {A} to add and toDel {C} to remove.
		Collection delta = CollectionUtils.subtract(perm, finalPerm);
		Collection toDel = CollectionUtils.subtract(finalPerm, perm);


		for (Iterator iter = delta.iterator(); iter.hasNext();) {
			UserGroup userGroup = (UserGroup) iter.next();
			userToModify.addUserGroup(userGroup);
		}

		// If the manager group has 3 or more users, or toDel does not contain it, the groups are
		// removed without asking.
		if (checkManagerRemove(toDel, 3)) {

			for (Iterator iter = toDel.iterator(); iter.hasNext();) {
				// Checked before each removal. When only one group remains, the run shows an error
				// and returns before store, so nothing from this run is saved.
				if(userToModify.getUserGroups().size() <= 1) {
					String title = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail3.title");
					String message = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail3.message");
					final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					MessageDialog.openError(shell, title, message);
					return;
				}
				UserGroup group = (UserGroup) iter.next();
				userToModify.removeUserGroup(group);
			}
		} else {

			String title1 = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail1.title");
			String message1 = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail1.message");

			// The manager group is being removed and has fewer than 3 users. With exactly 2 users
			// the user is asked to confirm; with fewer, an error is shown and no group is removed,
			// though added groups are still stored below.
			if (!checkManagerRemove(toDel, 2)) {

				String title2 = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail4.title");
				String message2 = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail4.message");
				final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				MessageDialog.openError(shell, title2, message2);
			} else {
				final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				// If the user declines, no group is removed, but toDel is non-empty, so additions
				// are still stored below.
				if (MessageDialog.openQuestion(shell, title1, message1)) {
					for (Iterator iter = toDel.iterator(); iter.hasNext();) {
						if(userToModify.getUserGroups().size() <= 1) {
							String title3 = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail3.title");
							String message3 = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail3.message");
							final Shell shell2 = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
							MessageDialog.openError(shell2, title3, message3);
							return;
						}
						UserGroup group = (UserGroup) iter.next();
						userToModify.removeUserGroup(group);
					}
				}
			}
		}

		if((delta.size() > 0) || (toDel.size() > 0)) {
			userToModify.store();
			WPStatisticService.getInstance().operate("Change permissions");
		}
	}

	/**
	 * Returns false only when the manager group has fewer than numUsers users and userGroups holds
	 * a group with the same name. Groups are matched by name, not by identity.
	 */
	private boolean checkManagerRemove(Collection userGroups, int numUsers) {
		boolean valid = true;
		UserGroup group = dsAdapter.getDynamicSpace().getManagerUserGroup();
		if ((group.getUsers().size() < numUsers) && (userGroups != null)
				&& !userGroups.isEmpty()) {
			Iterator iter = userGroups.iterator();

			while (iter.hasNext()) {
				UserGroup userGroup = (UserGroup) iter.next();
				if (userGroup.getName().equals(group.getName())) {
					valid = false;
				}
			}
		}
		return valid;
	}

}
