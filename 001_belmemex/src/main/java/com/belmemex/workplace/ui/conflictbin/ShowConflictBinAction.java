/*
 * Workbench action delegate that, when run, opens a ConflictBinDialog over the active window's
 * shell for the Dynamic Space adapter that ToolBarActionSet currently reports. The other delegate
 * callbacks are empty, so the action keeps no window or selection state.
 */
package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Shows the conflict bin dialog of the current Dynamic Space
 */

public class ShowConflictBinAction implements IWorkbenchWindowActionDelegate {
	public static final String ID = "com.belmemex.workplace.ui.bin.ShowConflictBinAction"; //$NON-NLS-1$

	
	public ShowConflictBinAction() {

	}

	public void run(IAction action) {
		
		// The adapter is fetched on each run, so the dialog uses whichever space is current at
		// click time.
		IDynamicSpaceAdapter adapter = ToolBarActionSet.getCurrentDSAdapter();
		ConflictBinDialog dlg = new ConflictBinDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),adapter);
		dlg.open();
	}


	public void selectionChanged(IAction action, ISelection selection) {

	}

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

}
