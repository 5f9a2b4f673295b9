/*
 * Enables and runs member uninvitation for the current space. Enablement follows the same
 * perspective rules as the profile delegate, but it also requires the connection's permission
 * manager to permit "UninviteUser" on "DynamicSpace". init(IAction) first calls dispose to drop
 * listeners from any earlier init, then registers perspective and part listeners. Each event,
 * selection change and run goes through updateActionEnablement, which stores the adapter and
 * selection in fields. run passes both fields to UninviteAction, which shows warnings itself when
 * either one is missing.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;

import java.util.Collection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class UninviteUserActionDelegate implements IWorkbenchWindowActionDelegate, 
		                                           IActionDelegate2, IViewActionDelegate {

	private IDynamicSpaceAdapter mDynamicSpaceAdapter;
	private IAction mAction;
	/**
	 * Holds the last selection found by updateActionEnablement; it is passed to UninviteAction as
	 * is, including null.
	 */
	private Collection selectedMembers = null;
	private IWorkbenchWindow mWindow;
	private IWorkbenchPage mPage;
	private IPerspectiveListener mPerspectiveListener;
	private IPartListener mPartListener;


	/**
	 * Clearing the fields makes a second dispose call a no-op, which is what lets init(IAction)
	 * call dispose safely on its first run.
	 */
	public void dispose() {
		if (mWindow != null && mPerspectiveListener != null) {
			mWindow.removePerspectiveListener(mPerspectiveListener);
		}
		if (mPage != null && mPartListener != null) {
			mPage.removePartListener(mPartListener);
		}
		mWindow = null;
		mPage = null;
		mPerspectiveListener = null;
		mPartListener = null;
	}


	public void init(IWorkbenchWindow window) {
	}


	/**
	 * run does not check the enabled state; after refreshing it always delegates, and
	 * UninviteAction warns when the adapter or selection is missing.
	 */
	public void run(IAction action) {

		updateActionEnablement();

		// The three-argument constructor leaves isUnattended false, so confirmation and warning
		// dialogs are shown.
		UninviteAction uninviteAction = new UninviteAction(selectedMembers,
				                                           mDynamicSpaceAdapter, null);
		uninviteAction.run();
	}


	public void selectionChanged(IAction action, ISelection selection) {

		updateActionEnablement();
	}


	public void runWithEvent(IAction action, Event event) {

		run(action);
	}


	public void init(IAction action) {

		// Removes listeners left from a previous init so they are not registered twice.
		dispose();
		mAction = action;

		mWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		mPerspectiveListener = new IPerspectiveListener() {

					public void perspectiveActivated(IWorkbenchPage page,
							IPerspectiveDescriptor perspective) {

						updateActionEnablement();
					}


					public void perspectiveChanged(IWorkbenchPage page,
							IPerspectiveDescriptor perspective, String changeId) {

						updateActionEnablement();
					}
				};
		mWindow.addPerspectiveListener(mPerspectiveListener);
		// Takes the page from the same window the perspective listener was added to.
		mPage = mWindow.getActivePage();
		mPartListener = new IPartListener() {

					public void partActivated(IWorkbenchPart part) {

						updateActionEnablement();
					}


					public void partBroughtToTop(IWorkbenchPart part) {

						updateActionEnablement();
					}


					public void partClosed(IWorkbenchPart part) {

						updateActionEnablement();
					}


					public void partDeactivated(IWorkbenchPart part) {

						updateActionEnablement();
					}


					public void partOpened(IWorkbenchPart part) {

						updateActionEnablement();
					}
				};
		mPage.addPartListener(mPartListener);
		// Sets the initial enabled state without waiting for the first event.
		updateActionEnablement();
	}


	public void init(IViewPart view) {
	}


	private void updateActionEnablement() {

		// An unresolved perspective leaves this empty, which falls through to the final branch and
		// disables the action.
		String activePerspectiveID = "";
		try {
			activePerspectiveID = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getPerspective().getId();
		} catch (NullPointerException ex) {
			// There is no active workbench window
		}

		if (activePerspectiveID.equals(WorkplacePerspectiveFactory.ID)) {
			// Cleared first so that a failed editor lookup disables the action instead of reusing
			// an old adapter.
			this.mDynamicSpaceAdapter = null;
			try {
				mDynamicSpaceAdapter = PlatformUI
						.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().getActiveEditor()
						.getAdapter(IDynamicSpaceAdapter.class);

				// Runs only when the editor chain resolves; otherwise the previous selection is
				// kept.
				selectedMembers = ToolBarActionSet.getSelectedMembers(false,
						mDynamicSpaceAdapter);
			} catch (NullPointerException ex) {
			}
			if (mDynamicSpaceAdapter != null) {
				// Enabled only when the space's permission manager allows the UninviteUser
				// operation on DynamicSpace.
				mAction.setEnabled(mDynamicSpaceAdapter != null
						&& mDynamicSpaceAdapter.getConnection()
								.getPermissionManager()
								.isPermitted("DynamicSpace", "UninviteUser"));
			} else {
				mAction.setEnabled(false);
			}
		} else if (activePerspectiveID
				.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
			// In this perspective the space comes from the toolbar selection instead of the active
			// editor.
			this.mDynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();
			selectedMembers = ToolBarActionSet.getSelectedMembers(false,
					mDynamicSpaceAdapter);

			if (mDynamicSpaceAdapter != null) {
				mAction.setEnabled(mDynamicSpaceAdapter.getConnection()
						.getPermissionManager()
						.isPermitted("DynamicSpace", "UninviteUser"));
			} else {
				mAction.setEnabled(false);
			}
		} else {
			mAction.setEnabled(false);
		}
	}
}
