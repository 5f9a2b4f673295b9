/*
 * When run, switches the active workbench window to the account information perspective and resets
 * it to its default layout. Only run does real work. The window and selection callbacks are empty,
 * and runWithEvent forwards to run. A WorkbenchException from showing the perspective is logged
 * and not rethrown, so the action just ends.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class OpenMyAccountActionDelegate implements IWorkbenchWindowActionDelegate {

	// logging
	private static final Log log = LogService
			.getLog(OpenMyAccountActionDelegate.class);

	public static final String ID = "iceberg_workplace_ui_actions_OpenMyAccountActionDelegate"; //$NON-NLS-1$

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {


	}

	public void run(IAction action) {
		// The perspective is shown in whichever window is active at click time, not in a window
		// stored by init, which ignores its argument.
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		try {
			// resetPerspective discards any view layout the user changed in this perspective, so
			// each run shows its default arrangement.
			PlatformUI.getWorkbench().showPerspective(
					"com.belmemex.workplace.ui.account.AccountInformationPerspectiveFactory", window).resetPerspective(); //$NON-NLS-1$
		
		} catch (WorkbenchException e) {
			log.error("run()", e);
		}
	
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

	public void init(IAction action) {

	}

	public void runWithEvent(IAction action, Event event) {
		run(action);
	}

}
