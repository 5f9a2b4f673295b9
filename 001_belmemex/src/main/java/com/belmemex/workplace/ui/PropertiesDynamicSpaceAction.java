/*
 * Opens DynamicSpacePropertiesDialog over the active workbench window for the held dynamic space
 * adapter, which setDSAdapter can replace between runs.
 */
package com.belmemex.workplace.ui;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the dynamic space properties dialog.
 */
public class PropertiesDynamicSpaceAction extends Action {
	
	IDynamicSpaceAdapter dsAdapter;
	
	public PropertiesDynamicSpaceAction(IDynamicSpaceAdapter aDSAdapter, String aName) {
		super(aName);
		dsAdapter = aDSAdapter;
	}
	
	public void run() {
		
				DynamicSpacePropertiesDialog theDialog = 
					new DynamicSpacePropertiesDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dsAdapter );
				theDialog.open();
			
	}
	
	public void setDSAdapter (DSAdapter aAdapter)
	{
		dsAdapter = aAdapter;
	}

	@Override
	public boolean isEnabled() {
		IConnection conn = dsAdapter.getConnection();
		
		// Enablement is worked out again on each query, from the permission manager of the
		// adapter's connection: View must be permitted on DynamicSpace.
		return conn.getPermissionManager().isPermitted("DynamicSpace", "View");
	}
	
	
}
