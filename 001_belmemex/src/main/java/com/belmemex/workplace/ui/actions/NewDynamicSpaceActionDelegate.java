/*
 * Serves as an Eclipse workbench-window menu action delegate that hands every invocation to a new
 * NewDynamicSpaceAction built with true, while its selection, init and dispose callbacks do
 * nothing.
 */
package com.belmemex.workplace.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action "New Workspace" in menu
 *
 */
public class NewDynamicSpaceActionDelegate implements
		IWorkbenchWindowActionDelegate {
	public static final String ID = "iceberg_workplace_ui_actions_NewDynamicSpaceActionDelegate";

	public NewDynamicSpaceActionDelegate() {
		super();
	}

	public void run(IAction action) {
		// Each invocation builds a fresh action instance, so no state carries over between runs.
		new NewDynamicSpaceAction(true).run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IAction action) {
	}

	public void runWithEvent(IAction action, Event event) {
		// The event is ignored, so both entry points behave identically.
		run(action);
	}

	public void dispose() {
	}

	/**
	 * The window is not stored, so nothing here depends on it.
	 */
	public void init(IWorkbenchWindow window) {
	}
}
