/*
 * Menu action that creates a folder beside the selected folder, or at top level. setSelection
 * records the first selected element, and run builds a folder that contains BObject instances and
 * passes it with its would-be siblings to AddFolderDialog. The folder is stored only on OK, and
 * isEnabled checks the Folder Create permission.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.FoldersTreeAction;
import com.belmemex.workplace.ui.dialog.AddFolderDialog;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * Action for adding new Folders
 */
public class AddFolderAction extends FoldersTreeAction {
	private Folder selectedFolder;

	/**
	 * Construct new Add Folder Action
	 * 
	 * @param dsAdapter
	 *            IDynamicSpaceAdapter
	 */
	public AddFolderAction(IDynamicSpaceAdapter dsAdapter) {
		super(dsAdapter);
		setText(WorkplacePlugin.getResourceString("AddFolderAction.caption")); //$NON-NLS-1$
	}

	/**
	 * The first element is cast to Folder, so any other type throws ClassCastException; an empty
	 * selection clears the choice.
	 */
	public void setSelection(IStructuredSelection selection) {
		if (!selection.isEmpty()) {
			selectedFolder = (Folder) selection.getFirstElement();
		} else {
			selectedFolder = null;
		}

	}

	@Override
	public void run() {
		IConnection connection = dsAdapter.getConnection();
		try {
			Folder folder = Folder.newInstance(connection);
			
			IClassDescriptor bObjectClassDescriptor = connection.getRepositoryDescriptor().getClassDescriptor(BObject.class);
			IClassDescriptor folderClassDescriptor = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(Folder.class);

			folder.setContainedClass(bObjectClassDescriptor);

			Collection neighboringFolders;
			// Siblings come from the selected folder's parent. With no selection, or a top-level
			// selection, every folder with undefined parentBySubFolders is queried instead.
			if (selectedFolder != null && selectedFolder.getParent() != null) {
				Folder parent = selectedFolder.getParent();
				neighboringFolders = parent.getChildren();
			} else {
				neighboringFolders = dsAdapter.getConnection().getCollectionByOql(folderClassDescriptor, "is_undefined(parentBySubFolders)", null);
			}

			folder.setName(""); //$NON-NLS-1$
			AddFolderDialog dialog = new AddFolderDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), folder, neighboringFolders);
			int result = dialog.open();

			if (result == Window.OK) {
				// The parent is set only after OK, and it is the selected folder's parent, so the
				// new folder lands beside the selection rather than inside it.
				if (selectedFolder != null && selectedFolder.getParent() != null) {
					Folder parent = selectedFolder.getParent();
					folder.setParent(parent);
				}
				folder.store();
				WPStatisticService.getInstance().operate("Create ", "folder"); //$NON-NLS-1$ //$NON-NLS-2$
			}

		} catch (Exception e) {
			// Failures while building, showing or storing the folder are reported through the
			// plugin's handler instead of propagating.
			WorkplacePlugin.handleException("Error has occured", e, true); //$NON-NLS-1$
		}

	}

	@Override
	public boolean isEnabled() {
		IConnection conn = dsAdapter.getConnection();
		boolean permitted = conn.getPermissionManager().isPermitted("Folder", "Create"); //$NON-NLS-1$ //$NON-NLS-2$
		setEnabled(permitted);
		return permitted;
	}
}
