/*
 * Shows a checkbox list of a dynamic space's manager, participant and guest groups, with the given
 * user's current groups checked, and applies the edits when OK is pressed. createContents builds
 * the area through createDialogArea. It then disables the table and the OK button when the
 * connection lacks the "DynamicSpace"/"ChangeRights" permission. okPressed diffs the checked
 * groups against the user's groups, adds the new ones, and removes the old ones under two guards:
 * the manager group must keep enough members (checkManagerRemove), and the user must keep at least
 * one group. Changes are stored only when the diff is non-empty, and the dialog stays open
 * whenever a guard stops the removal.
 */
package com.belmemex.workplace.ui.permissions;

import com.belmemex.models.base.User;
import com.belmemex.models.base.UserGroup;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for user group selection.
 * 
 * @see TitleAreaDialog
 */
public class DynamicSpacePermissionsDialog extends TitleAreaDialog {
	/**
	 * The dynamic space adapter.
	 */
	private IDynamicSpaceAdapter dynamicSpaceAdapter;

	/**
	 * The presented user.
	 */
	private User user;

	/**
	 * The groups selection table viewer.
	 */
	private CheckboxTableViewer groupsViewer;
	/**
	 * The size of this dialog.
	 */
	private static final Point INITIAL_SIZE = new Point(300, 300);

	/**
	 * The constructor.
	 * 
	 * @param parentShell
	 *            the parent window.
	 * @param dynamicSpaceAdapter
	 *            the dynamic space adapter.
	 * @param selectedUser
	 *            the presented user.
	 */
	public DynamicSpacePermissionsDialog(Shell parentShell, IDynamicSpaceAdapter dynamicSpaceAdapter,
			User selectedUser) {
		super(parentShell);

		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
		user = selectedUser;
	}

	@Override
	protected Control createContents(Composite parent) {

		// super.createContents builds the dialog area and the button bar, so groupsViewer and the
		// OK button already exist for the permission check below.
		Control contents = super.createContents(parent);

		getShell().setText(WorkplacePlugin.getResourceString("DyanmicSpacePermissionsDialog.title"));
		setTitleImage(ImageFactory.getImage(DialogPropertiesHelper.getProperty("image", "edit.permissions")));

		setTitle(DialogPropertiesHelper.getProperty("title", "edit.account"));

		if (!dynamicSpaceAdapter.getConnection().getPermissionManager()
				.isPermitted("DynamicSpace", "ChangeRights")) {
			// Without the right the dialog is read-only: the checks are visible but can be neither
			// edited nor applied.
			groupsViewer.getTable().setEnabled(false);
			Button okButton = getButton(OK);
			if (okButton != null) {
				okButton.setEnabled(false);
			}
		}

		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite contents = new Composite(parent, SWT.NONE);
		contents.setLayout(new GridLayout());
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));

		createGroupsView(contents);

		return contents;
	}

	/**
	 * Creates the groups selection table
	 * 
	 * @param parent
	 *            the parent of the prospective table.
	 */
	private void createGroupsView(Composite parent) {

		groupsViewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
		groupsViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		// One object serves as both content and label provider; the viewer input only triggers
		// loading, since getElements reads the groups from the adapter.
		GroupsContentProvider contentProvider = new GroupsContentProvider(dynamicSpaceAdapter, user);
		groupsViewer.setContentProvider(contentProvider);
		groupsViewer.setLabelProvider(contentProvider);

		groupsViewer.setInput(dynamicSpaceAdapter);

		// Checked state is matched against the three listed groups, so only user groups equal to
		// one of them appear checked.
		groupsViewer.setCheckedElements(user.getUserGroups().toArray());

		groupsViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {

				// OK is enabled only while at least one box is checked.
				getButton(OK).setEnabled(groupsViewer.getCheckedElements().length > 0);
			}
		});
	}

	@Override
	protected void okPressed() {
		// We get the same user as the one in the users viewer, but in the context of the current connection.
		User u = (User) user.getConnection().getByObjectId(user.getId());

		// The diff is computed against the dialog's user, while the changes go to u, the same user
		// loaded through its own connection. For example, groups {Manager, Participant} with only
		// Guest checked give add = {Guest} and remove = {Manager, Participant}.
		List checkedGroups = Arrays.asList(getCheckedGroups());
		Collection oldGroups = user.getUserGroups();

		Collection remove = CollectionUtils.subtract(oldGroups, checkedGroups);
		Collection add = CollectionUtils.subtract(checkedGroups, oldGroups);

		// Additions run before removals, so new groups count toward the one-group minimum checked
		// below. In the example u grows to three groups, then drops Manager (3 > 1) and
		// Participant (2 > 1), and ends with Guest alone.
		for (Iterator iter = add.iterator(); iter.hasNext();) {
			UserGroup element = (UserGroup) iter.next();
			u.addUserGroup(element);
		}

		// With minUsers 3, removal goes ahead without asking unless the manager group has fewer
		// than three users and the removal includes it.
		if (checkManagerRemove(remove, 3)) {
			for (Iterator iter = remove.iterator(); iter.hasNext();) {

				// iter.next() is called only inside this branch. When a single group remains, an
				// error is shown and the method returns before super.okPressed, so the dialog
				// stays open and u is not stored.
				if (u.getUserGroups().size() > 1)
					u.removeUserGroup((UserGroup) iter.next());
				else {
					String dialogTitle = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail3.title");
					String dialogMessage = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail3.message");
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							dialogTitle, dialogMessage);
					return;
				}
			}
		} else {
			String dialogTitle = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail1.title");
			String dialogMessage = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail1.message");
			// A second check with minUsers 2 splits the blocked case. A manager group with one
			// user or none gets a plain error; one with exactly two users gets a confirmation
			// question before the same removal loop.
			if (!checkManagerRemove(remove, 2)) {
				dialogTitle = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail4.title");
				dialogMessage = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail4.message");
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dialogTitle,
						dialogMessage);

			} else if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					dialogTitle, dialogMessage)) {
				for (Iterator iter = remove.iterator(); iter.hasNext();) {

					if (u.getUserGroups().size() > 1)
						u.removeUserGroup((UserGroup) iter.next());
					else {
						String dialogTitle1 = WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail3.title");
						String dialogMessage1 = WorkplacePlugin
								.getResourceString("DynamicSpacePermissions.fail3.message");
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								dialogTitle1, dialogMessage1);
						return;
					}
				}
			} else {
				// Declining the question returns without storing and leaves the dialog open.
				return;
			}
		}

		// u.store() and the statistic call happen only when the diff changed something; with
		// nothing changed the dialog simply closes.
		if (add.size() > 0 || remove.size() > 0) {
			u.store();
			WPStatisticService.getInstance().operate("Change permissions");

		}

		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		return INITIAL_SIZE;
	}

	/**
	 * Gets the checked user groups
	 * 
	 * @return an array with the checked user groups
	 */
	private UserGroup[] getCheckedGroups() {
		// Casts each checked element, in viewer order, to UserGroup; the viewer holds only the
		// three groups from GroupsContentProvider.
		Object[] checkedUsersObjects = groupsViewer.getCheckedElements();
		UserGroup[] selectedGroups = new UserGroup[checkedUsersObjects.length];
		for (int i = 0; i < selectedGroups.length; i++) {
			selectedGroups[i] = (UserGroup) checkedUsersObjects[i];
		}
		return selectedGroups;
	}

	/**
	 * Returns false only when the manager group has fewer than minUsers users and groupsToRemove
	 * holds a group whose name equals the manager group's; a null or empty collection gives true.
	 * For example, with two manager users and Manager being removed, minUsers 3 gives false while
	 * minUsers 2 gives true.
	 */
	private boolean checkManagerRemove(Collection groupsToRemove, int minUsers) {
		boolean check = true;
		UserGroup manager = dynamicSpaceAdapter.getDynamicSpace().getManagerUserGroup();
		// Members are counted on the space's manager group itself, not on u, so the count includes
		// the user being edited.
		if (manager.getUsers().size() < minUsers)
			if (groupsToRemove != null && !groupsToRemove.isEmpty())
				for (Iterator iter = groupsToRemove.iterator(); iter.hasNext();) {
					UserGroup group = (UserGroup) iter.next();
					if (group.getName().equals(manager.getName()))
						check = false;
				}
		return check;
	}
}
