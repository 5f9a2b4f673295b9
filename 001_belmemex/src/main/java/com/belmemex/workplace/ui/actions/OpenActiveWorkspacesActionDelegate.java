package com.belmemex.workplace.ui.actions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * <p>
 * The OpenActiveWorkspacesActionDelegate class is the main Workspace Manager action delegate.
 * Reset the Workspace Manager Perspectve so that the default view associated with the 
 * perspective is loaded into the Workbench Window. 
 * </p>
 * 
 */
public class OpenActiveWorkspacesActionDelegate implements IWorkbenchWindowActionDelegate {
   
	/** Constant denoting the UIAction's ID. */
	public static final String ID =
		"com.belmemex.workplace.ui.actions.OpenActiveWorkspacesActionDelegate"; //$NON-NLS-1$
		
	private static Log log = LogService.getLog(OpenActiveWorkspacesActionDelegate.class);

	/**
	 * Runs the action delegate.
	 * 
	 * @param action The action
	 */
	public void run(IAction action) {

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		try {
			
			// Shows the workplace perspective in the active window, then resets it to its default
			// layout. This drops any layout changes the user made in it.
			PlatformUI.getWorkbench().showPerspective(WorkplacePerspectiveFactory.ID, window).resetPerspective();
			
		} catch (WorkbenchException e) {
			// A WorkbenchException is only logged; the user gets no message.
			log.error("run()", e);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// No need to do anything at this time.
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#dispose()
	 */
	public void dispose() {
		// No need to do anything at this time.
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		// No need to do anything at this time.
	}

}
