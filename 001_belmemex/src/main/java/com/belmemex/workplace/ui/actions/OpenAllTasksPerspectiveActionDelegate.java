package com.belmemex.workplace.ui.actions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * <p>
 * The OpenAllTasksPerspectiveActionDelegate is the task perspective action delegate for opening 
 * a task perspective.
 * </p>
 * 
 *
 */
public class OpenAllTasksPerspectiveActionDelegate implements IWorkbenchWindowActionDelegate {
	
	private static final Log log = LogService.getLog(OpenAllTasksPerspectiveActionDelegate.class);
   
	/** Constant denoting the UIAction's ID. */
	public static final String ID =
		"com.belmemex.workplace.ui.actions.OpenAllTasksPerspectiveActionDelegate";
		
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#dispose()
	 */
		public void dispose() {
			// No need to do any tear down.
		}

		/* (non-Javadoc)
		 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
		 */
		public void init(IWorkbenchWindow window) {
			// No need to do anything at this time.
	}

		/* (non-Javadoc)
		 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
		 */
		public void run(IAction action) {
			IWorkbenchWindow window =
					PlatformUI.getWorkbench().getActiveWorkbenchWindow();

				try {
					// Shows the task perspective by its literal id and resets it to its default
					// layout, dropping the user's layout changes.
					PlatformUI
							.getWorkbench()
							.showPerspective("com.belmemex.workplace.ui.TaskPerspective", window)
							.resetPerspective();
				} catch (WorkbenchException e) {
					// A WorkbenchException is only logged; no dialog is shown.
					log.error("run()", e);
				}
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Don't do anything.
		
	}
}
