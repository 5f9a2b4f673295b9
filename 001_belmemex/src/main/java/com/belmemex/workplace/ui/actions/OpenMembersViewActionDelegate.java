/*
 * Opens the Members view, with its action enabled only while the Workplace perspective is active.
 * init(IAction) keeps the action and the window that is active at that time. It attaches a
 * perspective listener that re-evaluates enablement on each activation, and it evaluates
 * enablement once right away. dispose detaches the listener from the stored window. If the view
 * cannot be created, an error dialog is shown and the failure is logged.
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
 * The OpenMembersViewActionDelegate class is the action delegate for opening
 * the Members view.
 */
public class OpenMembersViewActionDelegate implements
		IWorkbenchWindowActionDelegate, IActionDelegate2 {
	public static final String ID = "iceberg_workplace_ui_actions_OpenMembersViewActionDelegate"; //$NON-NLS-1$

	private static Log log = LogService.getLog(OpenMembersViewActionDelegate.class);

	/**
	 * This is written only by init(IAction); updateActionEnablement calls setEnabled on it without
	 * a null check.
	 */
	private IAction mAction;

	/**
	 * This is remembered so dispose detaches the listener from the window it was attached to.
	 */
	private IWorkbenchWindow mWindow;

	private IPerspectiveListener mPerspectiveListener;
	
	public OpenMembersViewActionDelegate() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
        try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("com.belmemex.workplace.ui.members.MembersView");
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

		mWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// The listener is stored in the field in the same expression, so dispose can later remove
		// this exact instance.
		mWindow.addPerspectiveListener(mPerspectiveListener =
				new IPerspectiveListener() {

					/*
					 * (non-Javadoc)
					 * 
					 * @see
					 * org.eclipse.ui.IPerspectiveListener#perspectiveActivated(org.eclipse
					 * .ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
					 */
					public void perspectiveActivated(IWorkbenchPage page,
							IPerspectiveDescriptor perspective) {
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
		// This sets the initial state, since the listener fires only on later activations.
		updateActionEnablement();
	}

	/**
	 * update action enablement
	 */
	private void updateActionEnablement() {
		String id = ""; //$NON-NLS-1$
		try {
			// A null window, page or perspective anywhere in this chain throws; the exception is
			// logged and id keeps its empty value.
			id = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
		}
		catch(NullPointerException npe) {
			log.error("No open perspectives", npe);
		}
		// Because this comparison sits outside the try block, a failed lookup still reaches it and
		// disables the action.
		if (id.equals(WorkplacePerspectiveFactory.ID)) {
			mAction.setEnabled(true);
		}
		else {
			mAction.setEnabled(false);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
	 */
	public void runWithEvent(IAction action, Event event) {
		// The SWT event is ignored, and the call takes the same path as run.
		run(action);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#dispose()
	 */
	public void dispose() {
		if (mWindow != null && mPerspectiveListener != null) {
			mWindow.removePerspectiveListener(mPerspectiveListener);
		}
		// Clearing both fields makes a repeated dispose skip the removal.
		mPerspectiveListener = null;
		mWindow = null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
	}
}
