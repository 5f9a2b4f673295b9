/*
 * Opens a properties dialog for the folders last passed to setSelection, using the active
 * workbench window's shell and the inherited dynamic space adapter.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.properties.PropertiesDialog;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class FolderPropertiesAction extends FoldersTreeAction
{
	private IStructuredSelection selectedFolders;
	
	public FolderPropertiesAction(IDynamicSpaceAdapter adapter)
	{
		super(adapter);
		setText(WorkplacePlugin.getResourceString("FolderPropertiesAction.caption"));
	}
	
	public void setSelection(IStructuredSelection selectedFolders)
	{
		this.selectedFolders = selectedFolders;
	}

	@Override
	public void run()
	{
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		PropertiesDialog selectProject = new PropertiesDialog(shell,dsAdapter,selectedFolders);
		selectProject.open();
	}
	
	@Override
	public boolean isEnabled() {
		// Also updates the stored enabled state. It is true only if the connection permits
		// "Modify" on "Folder" and a selection has been set, and it requires dsAdapter to be
		// non-null.
		setEnabled(dsAdapter.getConnection().getPermissionManager().isPermitted("Folder","Modify") && selectedFolders != null);
		return super.isEnabled();
	}

}
