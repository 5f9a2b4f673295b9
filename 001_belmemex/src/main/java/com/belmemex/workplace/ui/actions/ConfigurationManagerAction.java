/*
 * Opens the Update Manager configuration manager for a workbench window while a busy cursor shows.
 * The workbench must call init before run, because run reads the stored window to find both the
 * shell and its display.
 */
package com.belmemex.workplace.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.update.ui.UpdateManagerUI;

public class ConfigurationManagerAction implements IWorkbenchWindowActionDelegate {
	
	private IWorkbenchWindow window;
	
	
	public ConfigurationManagerAction() {
		
   }
	
	
	public void run(IAction action) {
		// showWhile runs the opening synchronously on the calling thread and shows the busy cursor
		// on that display only until it returns.
		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
            public void run() {
                UpdateManagerUI.openConfigurationManager(window.getShell());
            }
        });
		
	}


	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}




	public void init(IWorkbenchWindow window) {
		this.window = window;
		
	}
}
