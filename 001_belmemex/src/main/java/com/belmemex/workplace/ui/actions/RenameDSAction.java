/*
 * Renames the current dynamic space and its root folder together from an input dialog. The adapter
 * given to the constructor, or later to setDSAdapter, supplies the initial name, the connection
 * whose permission manager decides "Modify" on "DynamicSpace", and the objects that get stored.
 * Dialog captions and two of the validation messages come from the WorkspaceRenameDialog
 * properties.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class RenameDSAction extends Action {
    private DSAdapter dsAdapter;
    
    public RenameDSAction(DSAdapter dsAdapter) {
        super(WorkplacePlugin.getResourceString("RenameDSAction.name"));
        this.dsAdapter = dsAdapter;
    }

    @Override
    public void run() {
        // Rejects blank text, more than 255 characters after trimming, and any '&' anywhere. For
        // example, "R&D" fails on the ampersand even though its length is fine.
        IInputValidator validator = new IInputValidator() {
            public String isValid(String newText) {
                    if (newText == null || newText.trim().length() == 0){
                            return DialogPropertiesHelper
                                            .getProperty("nameIsEmptyError","WorkspaceRenameDialog");
                    }
                    final int len = newText.trim().length();
                    if (len > 255){
                        return MessageFormat.format(WorkplacePlugin.getResourceString("RenameAction.long.name.error.message"), "255");//NON-NLS-1
                    }
                    if (newText.indexOf('&') >= 0){
                        return DialogPropertiesHelper.getProperty("nameAmpersant","WorkspaceRenameDialog");//NON-NLS-1
                    }
                    return null;
            }
        };

    	String initialDSName = dsAdapter.getName();
    	
    	String title = DialogPropertiesHelper.getProperty("caption","WorkspaceRenameDialog");
    	String message = DialogPropertiesHelper.getProperty("name","WorkspaceRenameDialog");
    	
        InputDialog inputDialog = new org.eclipse.jface.dialogs.InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message, initialDSName, validator);
        // Permission is checked again after the dialog closes; without it the OK result is dropped
        // and nothing is stored.
        if (inputDialog.open() == Window.OK) {
        	if (dsAdapter.getConnection().getPermissionManager().
                        isPermitted("DynamicSpace", "Modify")) {//NON-NLS-1
        		DynamicSpace dynamicSpace = dsAdapter.getConnection().getDynamicSpace();
        		// The space gets the value as typed while the root folder gets the trimmed value,
        		// so " Team " is stored as " Team " and "Team" respectively. Each object is stored
        		// right after its name is set.
        		dynamicSpace.setName(inputDialog.getValue());
        		dynamicSpace.store();
        		
        		dsAdapter.getRootFolder().setName(inputDialog.getValue().trim());
        		dsAdapter.getRootFolder().store();
        	}
        }
    }
    
    /**
     * Replaces the adapter used by later run and isEnabled calls.
     */
    public void setDSAdapter(DSAdapter dsAdapter){
        this.dsAdapter = dsAdapter;
    }
    
    @Override
    public boolean isEnabled() {
        // Enabled exactly when the permission manager grants Modify on DynamicSpace.
        if (dsAdapter.getConnection().getPermissionManager().
                isPermitted("DynamicSpace", "Modify")){//NON-NLS-1
            return true;
        }
        return false;
    }
}
