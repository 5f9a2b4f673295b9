/*
 * Opens an OpenWorkspaceDialog on the shell of the active workbench window; runWithEvent forwards
 * to run. The action is enabled once in init(IAction), and this class never disables it.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.ui.OpenWorkspaceDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class OpenWorkspaceActionDelegate  implements

IWorkbenchWindowActionDelegate, IActionDelegate2 {

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void run(IAction action) {
		// The return code of open is not used, so the action reacts the same whether the dialog is
		// confirmed or cancelled.
		new OpenWorkspaceDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell()).open();	
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void init(IAction action) {
		 action.setEnabled(true); }

	@Override
	public void runWithEvent(IAction action, Event event) {
		run(action);
	}

}
