/*
 * Opens the deploy-model wizard for a global space in a 550 by 250 page dialog; it is enabled only
 * for the account that owns that global space.
 */
package com.belmemex.workplace.ui;

import com.belmemex.database.Personal;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

public class DeployNewModelAction extends Action
{
    private IGlobalSpaceAdapter globalSpaceAdapter;

    public DeployNewModelAction(IGlobalSpaceAdapter globalSpaceAdapter) {
        super(WorkplacePlugin.getResourceString("DeployNewModelAction.name"));
        this.globalSpaceAdapter = globalSpaceAdapter;
    }

    public void run() {    	
    	WizardDialog dlg = new WizardDialog(PlatformUI.getWorkbench().
        		getActiveWorkbenchWindow().getShell(), new DeployModelWizard(globalSpaceAdapter));
    	
    	dlg.setPageSize(550, 250);
        dlg.open();
    }

	public boolean isEnabled(){
		// Compares the space's owner account id with the current account's id converted to a
		// string.
		return globalSpaceAdapter.getGlobalSpaceInfo().getOwnerAccountId().equals(
			Personal.getAccount().getId().toString());
	}
}
