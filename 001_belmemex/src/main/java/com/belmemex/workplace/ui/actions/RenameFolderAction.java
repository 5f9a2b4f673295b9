/*
 * Renames the folder taken from the last tree selection through an input dialog. setSelection
 * records the folder, isEnabled requires a parent and the Modify permission, and run checks the
 * new name against the folder's siblings before storing it. Exceptions raised while building the
 * validator, showing the dialog or storing are passed to the plugin's exception handler.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.database.Personal;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.FolderNameValidator;
import com.belmemex.workplace.ui.FolderNameValidatorFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.Collection;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class RenameFolderAction extends FoldersTreeAction {
    
	private static final String SUFFIX_FOLDER = " Folder";
    private Folder selectedFolder;
    /**
     * Children of the selected folder's parent, fetched again at each run so the validator sees
     * the current siblings.
     */
    private Collection neighbours;
    
    public RenameFolderAction(IDynamicSpaceAdapter dsAdapter){
        super(dsAdapter);
        setText(WorkplacePlugin.getResourceString("RenameAction.label"));
    }
    
    public void setSelection(IStructuredSelection structuredSelection){
        if (structuredSelection != null && !structuredSelection.isEmpty()){
            // The first element is cast to Folder, so a selection holding another type throws
            // ClassCastException here.
            this.selectedFolder = (Folder)structuredSelection.getFirstElement();
        } else {
            this.selectedFolder = null;
        }
    }

    @Override
    public void run() {
    	if (selectedFolder != null){
    		neighbours = selectedFolder.getParent().getChildren();
    		try {
    			// The factory builds the validator from the folder and its siblings, and the
    			// dialog uses it to judge each entered name before OK is accepted.
    			FolderNameValidator validator = 
    						   FolderNameValidatorFactory.create(selectedFolder, neighbours);
                
                String title = WorkplacePlugin.getResourceString("RenameAction.title") + SUFFIX_FOLDER;
                String message = WorkplacePlugin.getResourceString("RenameAction.message");
                InputDialog inputDialog = new org.eclipse.jface.dialogs.InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message, selectedFolder.getName(), validator);
				if (inputDialog.open() == Window.OK) {
					// The name is trimmed before it is set. The externally-modified flag is set
					// whenever the creator is missing or belongs to another account, without
					// reading the flag's current value first.
					selectedFolder.setName(inputDialog.getValue().trim());
					User owner = selectedFolder.getCreatedBy();
					if (owner == null
							|| !owner.getAccountId().equals(
									Personal.getAccount().getAccountId())) {
						selectedFolder.setExternallyModified(true);
					}
					selectedFolder.store();
				}
    		} catch(Exception e){
    			WorkplacePlugin.handleException("Error has occured", e, true);//NON-NLS-1
    		}
        }
    }

    @Override
    public boolean isEnabled() {
        // A folder without a parent cannot be renamed. setEnabled keeps the action's stored state
        // in line with the returned value.
        boolean enabled = selectedFolder != null 
        		&& selectedFolder.getParent() != null && isPermitted("Modify");//NON-NLS-1
        setEnabled(enabled);
        return enabled;
    }
    
    /**
     * Uses the selected folder's class descriptor name, so selectedFolder must be set before this
     * is called.
     */
    protected boolean isPermitted(String permission) {
        return dsAdapter.getConnection().getPermissionManager().
        isPermitted(selectedFolder.getClassDescriptor().getName(), permission);
    }
}
