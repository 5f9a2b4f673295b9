/*
 * Deletes the folder selected in the folder tree. setSelection keeps the first selected element as
 * a Folder, run() checks permission, asks through DeleteFolderDialog and deletes, and isEnabled
 * applies a separate rule. Without Folder Delete permission, run() allows deletion only when the
 * current account created the folder and neither the folder nor any of its objects is externally
 * modified. isEnabled never enables a folder without a parent. Under Modify permission it also
 * needs the folder's creator to equal the connection user and every contained object to be created
 * by the current account.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.DeleteFolderDialog;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class DeleteFolderAction extends FoldersTreeAction {

	/**
	 * Null when the selection is null or empty, which disables the action and makes run() a no-op.
	 */
	private Folder selectedFolder;

	/**
	 * Constructor
	 */
	public DeleteFolderAction(IDynamicSpaceAdapter dsAdapter) {
		super(dsAdapter);
		setText((WorkplacePlugin.getResourceString("DeleteFolder.caption")));
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	public void setSelection(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty()) {
			selectedFolder = null;
		} else {
			selectedFolder = (Folder) selection.getFirstElement();
		}
	}

	public void run() {
		if (selectedFolder != null) {
			if (!dsAdapter.getConnection().getPermissionManager().isPermitted("Folder", "Delete")) {
				boolean checked = true;
				User user = selectedFolder.getCreatedBy();
				// A folder with no creator, another creator, or external changes is refused at
				// once; otherwise its contents are checked next.
				if (user == null || !user.getAccountId().equals(Personal.getAccount().getAccountId())
						|| selectedFolder.isExternallyModified()) {
					checked = false;
				} else {
					Object[] all = selectedFolder.getObjects().toArray();
					for (int i = 0; i < all.length; i++) {
						if (((BObject) all[i]).isExternallyModified()) {
							checked = false;
							break;
						}
					}
				}
				if (!checked) {
					String title = DialogPropertiesHelper.getProperty("title", "delete.folder.notallowed");
					String message = DialogPropertiesHelper.getProperty("message", "delete.folder.notallowed");
					MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
					return;
				}
			}
			DeleteFolderDialog dlg = new DeleteFolderDialog(null, selectedFolder.getName());
			int result = dlg.open();
			// Only the dialog's first button (return code 0) deletes; any other result leaves the
			// folder.
			if (result == 0) {
				// The folder's unread mark is removed before the folder itself is deleted.
				if (UnreadMarkManager.getInstance().hasUnreadMark(selectedFolder))
					UnreadMarkManager.getInstance().removeUnreadMark(selectedFolder);
				selectedFolder.delete(false);
				WPStatisticService.getInstance().operate("Delete ", "folder");
			}
		}
	}

	public boolean isEnabled() {
		// Folders with no parent are never deletable here.
		if (selectedFolder != null && selectedFolder.getParent() != null) {
			if (dsAdapter.getConnection().getPermissionManager().isPermitted("Folder", "Delete")) {
				setEnabled(true);
				return true;
			}
			boolean hasModify = dsAdapter.getConnection().getPermissionManager().isPermitted("Folder", "Modify");
			User folderUser = selectedFolder.getCreatedBy();
			User user = dsAdapter.getConnection().getUser();
			// Without a known creator or a connection user, ownership cannot be decided, so the
			// action is disabled.
			if (folderUser == null || user == null) {
				setEnabled(false);
				return false;
			}
			// The folder's owner is compared by User equality with the connection user, while
			// contained objects are compared by account id with Personal's account.
			if (hasModify && folderUser.equals(user)) {
				Object[] allObjects = selectedFolder.getObjects().toArray();
				boolean flag = true;
				// One object without a creator, or made by another account, disables the action;
				// an empty folder leaves it enabled.
				for (int i = 0; i < allObjects.length; ++i) {
					if (((BObject) allObjects[i]).getCreatedBy() == null ||
							!((BObject) allObjects[i]).getCreatedBy().getAccountId().equals(Personal.getAccount().getAccountId())) {
						flag = false;
						break;
					}
				}
				setEnabled(flag);
				return flag;
			}
			setEnabled(false);
			return false;
		}
		setEnabled(false);
		return false;
	}
}
