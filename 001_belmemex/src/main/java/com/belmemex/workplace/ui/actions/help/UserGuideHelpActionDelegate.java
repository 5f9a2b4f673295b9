/*
 * Opens the user guide in the workbench help system when the action runs, reading the guide's
 * location from a plugin preference. The other delegate methods are empty, so no window or
 * selection state is kept.
 */
package com.belmemex.workplace.ui.actions.help;

import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * User Guide action delegate
 */
public class UserGuideHelpActionDelegate implements IWorkbenchWindowActionDelegate {

	public UserGuideHelpActionDelegate(){

	}

	/**
	 * This method fires when user selects any action item on the Toolbar menu
	 */
	public void run(IAction anAction){
		Preferences prefs = WorkplacePlugin.getDefault().getPluginPreferences();
		// The path is read on every run, so a changed preference applies on the next click.
		String path = prefs.getString("help.workplace.user.guide.path");
		// The help system resolves and displays this path.
		PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(path);              
	}

	public void dispose(){

	}

	public void init(IWorkbenchWindow aWindow) {

	}

	public void selectionChanged(IAction anAction, ISelection aSelection){

	}
}
