/*
 * Opens the tasks overview view in the active page, and keeps the action enabled only while the
 * task perspective is active. init(IAction) stores the action, registers a perspective listener on
 * the then-active window and sets the enablement once. Each later perspective activation rechecks
 * it. dispose removes the listener from that same window. A failure to show the view is reported
 * in an error dialog and logged.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenTasksOverviewActionDelegate implements IWorkbenchWindowActionDelegate, IActionDelegate2{

	// logging
	private static final Log log = LogService.getLog(OpenTasksOverviewActionDelegate.class);

	public final static String ID = "com.belmemex.workplace.ui.actions.OpenTasksOverviewActionDelegate"; //$NON-NLS-1$

	/**
	 * Set in init(IAction). updateActionEnablement writes to it, so it must exist before the
	 * listener first fires.
	 */
	private IAction mAction;

	/**
	 * The window the listener was added to, kept so dispose removes the listener from that same
	 * window even if another one is active then.
	 */
	private IWorkbenchWindow mWindow;

	private IPerspectiveListener mPerspectiveListener;

	public void dispose() {
		if (mWindow != null && mPerspectiveListener != null) {
			mWindow.removePerspectiveListener(mPerspectiveListener);
		}
		mPerspectiveListener = null;
		mWindow = null;
	}

	public void init(IAction action) {
		mAction = action;

		mWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		mPerspectiveListener = new IPerspectiveListener() {

			public void perspectiveActivated( IWorkbenchPage page,
					IPerspectiveDescriptor perspective) {
				updateActionEnablement();
			}

			public void perspectiveChanged(
					IWorkbenchPage page,
					IPerspectiveDescriptor perspective,
					String changeId) {

			}

		};
		mWindow.addPerspectiveListener(mPerspectiveListener);

		// Sets the initial state, because the listener reacts only to activations after
		// registration.
		updateActionEnablement();
	}

	public void run(IAction action) {
		try {
			// showView opens the view, or activates it if it is already open in the active page.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.belmemex.workplace.ui.TasksOverview"); //$NON-NLS-1$
		} catch (PartInitException e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Error", e.getMessage()); //$NON-NLS-1$
			log.error("", e); //$NON-NLS-1$
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

	private void updateActionEnablement() {
		String perspectiveId = ""; //$NON-NLS-1$

		// With no active window, page or perspective, the chain throws NullPointerException. That
		// is logged, perspectiveId stays empty and the action is disabled.
		try {
			perspectiveId = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().getPerspective().getId();
		} catch (NullPointerException e) {
			log.error("No open perspectives", e); //$NON-NLS-1$
		}

		// Only an exact match of the perspective id enables the action; any other perspective
		// disables it.
		if (perspectiveId.equals("com.belmemex.workplace.ui.TaskPerspective")) { //$NON-NLS-1$
			mAction.setEnabled(true);
		} else {
			mAction.setEnabled(false);
		}
	}

	@Override
	public void init(IWorkbenchWindow window) {
		// nothing to do
	}

	@Override
	public void runWithEvent(IAction action, Event event) {
		run(action);
	}

}
