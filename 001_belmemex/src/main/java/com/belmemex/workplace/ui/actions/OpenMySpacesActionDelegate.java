/*
 * When run, switches the active workbench window to the my-spaces perspective and resets that
 * perspective's layout. The window and selection callbacks are empty, and runWithEvent forwards to
 * run. A WorkbenchException from showPerspective is logged under "run()" and swallowed.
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

public class OpenMySpacesActionDelegate implements IWorkbenchWindowActionDelegate{

	// logging
	private static final Log log = LogService.getLog(OpenMySpacesActionDelegate.class);
	
	public static final String ID = "iceberg_workplace_ui_actions_OpenMySpacesActionDelegate"; //$NON-NLS-1$
	
	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void run(IAction action) {
		// The window is looked up on every run, so the perspective opens wherever the user
		// clicked, with nothing kept between runs.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        try {
        	// showPerspective returns the page showing the perspective, and resetting it brings
        	// back the default set of views each time.
        	PlatformUI.getWorkbench().showPerspective("com.belmemex.workplace.ui.MySpacesPerspectiveFactory", window).resetPerspective(); //$NON-NLS-1$
			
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
