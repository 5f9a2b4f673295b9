package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * The action delegate class for invite a users to belmemex
 * <p>
 *
 */

public class InviteToBelmemexActionDelegate implements
		IWorkbenchWindowActionDelegate {

	public final static String ID = "com.belmemex.workplace.ui.actions.InviteToBelmemexActionDelegate"; //$NON-NLS-1$

	public InviteToBelmemexActionDelegate() {
		super();
	}

	public void run(IAction action) {
		// opens the configured invitation page in the system browser
		String url = UIPropertiesHelper.getProperty("invitetocollanos.url");
		// Program.launch hands the value to the operating system's default handler as is.
		Program.launch(url);
	}

	/**
	 * Interface hooks left empty; this action keeps no window, selection or resources.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

	public void dispose() {
		
	}

	public void init(IWorkbenchWindow window) {
		
	}
}
