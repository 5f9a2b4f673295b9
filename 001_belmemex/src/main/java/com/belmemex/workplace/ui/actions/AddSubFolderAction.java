/*
 * Creates a child folder under the selected folder of the current dynamic space, or under that
 * space's root folder when nothing is selected. isEnabled pulls the current adapter and selected
 * folder from ToolBarActionSet and checks the Folder/Create permission; setSelection can also set
 * the folder. run builds a new Folder, gives it a name unique among the parent's children, lets
 * the user edit it in AddFolderDialog, and stores it only when the dialog returns OK.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.dialog.AddFolderDialog;

import java.util.Collection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class AddSubFolderAction extends FoldersTreeAction {

	private Folder selectedFolder;

	public AddSubFolderAction(IDynamicSpaceAdapter dsAdapter) {
		super(dsAdapter);
		setText(WorkplacePlugin.getResourceString("AddFolderAction.caption"));
		setImageDescriptor(WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("folder_add_menu.png"));
	}

	public void setSelection(IStructuredSelection selection)
	{
		if (selection != null && !selection.isEmpty()) {
			// The cast expects the first selected element to be a Folder; any other type throws
			// ClassCastException.
			selectedFolder = (Folder)selection.getFirstElement();
		}else {
			selectedFolder = null;
		}
	}

	public void run() {

		if (selectedFolder == null) {
			// The fallback is written into the field, so the root stays selected until
			// setSelection or isEnabled replaces it.
			selectedFolder = dsAdapter.getRootFolder();
		}

		if (selectedFolder != null) {

			IConnection connection = dsAdapter.getConnection();

			try {
				Folder folder =	Folder.newInstance(connection);
				folder.setContainedClass(connection.getRepositoryDescriptor().getClassDescriptor(BObject.class));
				Collection existedFolders = selectedFolder.getChildren();
				// The siblings are passed so the default name does not match an existing child,
				// and the dialog gets the same collection.
				String name = folder.generateUniqueName(existedFolders);
				folder.setName(name);
				AddFolderDialog dialog = new AddFolderDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), folder, existedFolders);
				if (dialog.open() == Dialog.OK) {
					// The parent is set only after OK, so a cancelled dialog leaves the new folder
					// unattached and unstored.
					folder.setParent(selectedFolder);
					folder.store();
					WPStatisticService.getInstance().operate("Create ", "folder");
				}

			}catch (Exception e) {
				WorkplacePlugin.handleException("Error has occured", e, true);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		boolean isEnabled =ToolBarActionSet.canActivate(WorkplacePerspectiveFactory.ID);
		if(isEnabled){
			try {
				// Besides answering, this refreshes dsAdapter and selectedFolder, so run acts on
				// whatever the last isEnabled call found. Any exception disables the action.
				dsAdapter =ToolBarActionSet.getCurrentDSAdapter();
				selectedFolder = ToolBarActionSet.getInstance().getSelectedFolder();
				if(dsAdapter != null){
					isEnabled = dsAdapter.getConnection().getPermissionManager().isPermitted("Folder", "Create");
				} else {
					isEnabled = false;
				}


			}catch (Exception e) {
				isEnabled = false;
			}
		}
		setEnabled(isEnabled);
		return isEnabled;

	}
}
