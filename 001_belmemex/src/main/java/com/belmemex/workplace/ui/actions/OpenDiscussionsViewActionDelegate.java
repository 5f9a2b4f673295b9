/*
 * Opens the Discussions view and keeps its action enabled only while the Workplace perspective is
 * active. init(IAction) stores the action, adds a perspective listener to the window that is
 * active at that moment, and sets the first enablement. Each later perspective activation runs
 * updateActionEnablement again, and dispose removes the listener. run and runWithEvent share one
 * path, which shows the view and reports a PartInitException in an error dialog and in the log.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;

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

/**
 * <p>The OpenDiscussionsViewActionDelegate class is the action delegte for opening the
 * Discussions view.</p>
 * 
 */
public class OpenDiscussionsViewActionDelegate implements
		IWorkbenchWindowActionDelegate, IActionDelegate2 {
	public static final String ID = "iceberg_workplace_ui_actions_OpenDiscussionsViewActionDelegate"; //$NON-NLS-1$

	private static Log log = LogService.getLog(OpenDiscussionsViewActionDelegate.class);

	/**
	 * This is set only in init(IAction), and updateActionEnablement dereferences it, so enablement
	 * updates must not run before init.
	 */
	private IAction mAction;

	/**
	 * This is the window the listener was added to, kept so dispose removes the listener from that
	 * same window even if another window is active by then.
	 */
	private IWorkbenchWindow mWindow;

	private IPerspectiveListener mPerspectiveListener;
	
	public OpenDiscussionsViewActionDelegate() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
        try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("iceberg_workplace_ui_DiscussionsView");
		} catch (PartInitException e) {
			MessageDialog.openError(PlatformUI
					.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Error", e.getMessage()); //$NON-NLS-1$
			log.error("", e);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#init(org.eclipse.jface.action.IAction)
	 */
	public void init(IAction action) {
		mAction = action;

		// This assumes an active workbench window exists at init time; a null window would throw
		// here before the listener is added.
		mWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		mWindow.addPerspectiveListener(
				mPerspectiveListener = new IPerspectiveListener() {

					/*
					 * (non-Javadoc)
					 * 
					 * @see
					 * org.eclipse.ui.IPerspectiveListener#perspectiveActivated(org.eclipse
					 * .ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
					 */
					public void perspectiveActivated(IWorkbenchPage page,
							IPerspectiveDescriptor perspective) {
						// Only activation triggers a re-check; perspectiveChanged leaves the
						// enablement as it is.
						updateActionEnablement();
					}

					/*
					 * (non-Javadoc)
					 * 
					 * @see
					 * org.eclipse.ui.IPerspectiveListener#perspectiveChanged(org.eclipse.
					 * ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor,
					 * java.lang.String)
					 */
					public void perspectiveChanged(IWorkbenchPage page,
							IPerspectiveDescriptor perspective, String changeId) {
					}
				});
		updateActionEnablement();
	}

	/**
	 * update action enablement
	 */
	private void updateActionEnablement() {
		// The empty default makes the comparison below disable the action when there is no active
		// window or page.
		String id = ""; //$NON-NLS-1$
		try {
			if(PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
				if(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() != null) {
					// getPerspective() can still return null on an open page; the
					// NullPointerException is caught and logged, and the enablement is left
					// unchanged.
					id = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
				}
			}
			if (id.equals(WorkplacePerspectiveFactory.ID)) {
				mAction.setEnabled(true);
			} else {
				mAction.setEnabled(false);
			}
		}
		catch(NullPointerException npe) {
			log.error("No open perspectives", npe);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
	 */
	public void runWithEvent(IAction action, Event event) {
		// The event is ignored, so menu and toolbar invocations behave exactly like run.
		run(action);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#dispose()
	 */
	public void dispose() {
		// The perspective listener added at init time is removed from its window.
		if (mWindow != null && mPerspectiveListener != null) {
			mWindow.removePerspectiveListener(mPerspectiveListener);
		}
		// Clearing the fields makes a second dispose call skip the removal.
		mWindow = null;
		mPerspectiveListener = null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		// No need to do anything at this time.
	}
}
