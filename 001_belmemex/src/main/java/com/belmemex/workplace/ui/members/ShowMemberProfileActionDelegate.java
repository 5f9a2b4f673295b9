/*
 * Enables a "show member profile" action only while a space adapter can be found, and when run
 * opens the profile of the first selected member. init(IAction) registers perspective and part
 * listeners on the window and page active at that moment. Each listener event, selection change
 * and run call goes through updateActionEnablement, which stores the current adapter and member
 * selection in fields. run then reads those fields to build a ShowMemberProfileAction. dispose
 * removes both listeners; the window and view init overloads do nothing, so all setup depends on
 * init(IAction).
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.actions.ShowMemberProfileAction;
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

public class ShowMemberProfileActionDelegate implements
		IWorkbenchWindowActionDelegate, IActionDelegate2,
		IViewActionDelegate {

	/**
	 * Refreshed by updateActionEnablement and read by run; it stays null until a refresh reaches
	 * getSelectedMembers.
	 */
	private Collection selectedMembers = null;

	private IDynamicSpaceAdapter mDynamicSpaceAdapter;

	/**
	 * Every branch of updateActionEnablement calls setEnabled on this, so it must be set by
	 * init(IAction) before any refresh.
	 */
	private IAction mAction;

	private IWorkbenchWindow mWindow;

	private IWorkbenchPage mPage;

	/**
	 * Both listener instances are kept so dispose can remove the exact objects that were added.
	 */
	private IPerspectiveListener mPerspectiveListener;

	private IPartListener mPartListener;

	@Override
	public void dispose() {
		// The null checks let dispose run even if init(IAction) never ran.
		if (mWindow != null && mPerspectiveListener != null) {
			mWindow.removePerspectiveListener(mPerspectiveListener);
		}
		if (mPage != null && mPartListener != null) {
			mPage.removePartListener(mPartListener);
		}
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		// Refreshes first so the profile shown matches the current selection, not the one from the
		// last listener event.
		updateActionEnablement();
		if (selectedMembers == null || selectedMembers.isEmpty()) {
			return;
		}

		ShowMemberProfileAction showMemberProfile = new ShowMemberProfileAction();
		// Only the first element in the collection's iteration order is used, and it is cast to
		// Member to reach its user.
		showMemberProfile
				.setSelectedMember(((Member) selectedMembers.toArray()[0])
						.getUser());
		showMemberProfile.run();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		updateActionEnablement();
	}

	@Override
	public void runWithEvent(IAction action, Event event) {
		// The event is ignored; this behaves the same as a plain run.
		run(action);
	}

	@Override
	public void init(IAction action) {
		mAction = action;

		mWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		mWindow.addPerspectiveListener(mPerspectiveListener = new IPerspectiveListener() {

					@Override
					public void perspectiveActivated(IWorkbenchPage page,
							IPerspectiveDescriptor perspective) {
						updateActionEnablement();
					}

					@Override
					public void perspectiveChanged(IWorkbenchPage page,
							IPerspectiveDescriptor perspective, String changeId) {
						updateActionEnablement();
					}
				});

		// The workbench is queried again, so this is the active page of the window active right
		// now.
		mPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		mPage.addPartListener(mPartListener = new IPartListener() {

					@Override
					public void partActivated(IWorkbenchPart part) {
						updateActionEnablement();
					}

					@Override
					public void partBroughtToTop(IWorkbenchPart part) {
						updateActionEnablement();
					}

					@Override
					public void partClosed(IWorkbenchPart part) {
						updateActionEnablement();
					}

					@Override
					public void partDeactivated(IWorkbenchPart part) {
						updateActionEnablement();
					}

					@Override
					public void partOpened(IWorkbenchPart part) {
						updateActionEnablement();
					}
				});

		// Sets the initial enabled state without waiting for the first listener event.
		updateActionEnablement();
	}

	@Override
	public void init(IViewPart view) {
	}

	private void updateActionEnablement() {
		// If the lookup below fails, the empty ID matches no perspective and the final branch
		// disables the action.
		String activePerspectiveID = "";
		try {

			activePerspectiveID = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getPerspective().getId();

		} catch (NullPointerException ex) {
		}

		if (activePerspectiveID.equals(WorkplacePerspectiveFactory.ID)) {
			// Cleared first so that a null anywhere in the editor chain leaves it null and
			// disables the action.
			this.mDynamicSpaceAdapter = null;
			try {
				this.mDynamicSpaceAdapter = PlatformUI
						.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().getActiveEditor()
						.getAdapter(IDynamicSpaceAdapter.class);

				// Reached only when the whole chain resolves; otherwise selectedMembers keeps its
				// previous value.
				selectedMembers = ToolBarActionSet.getSelectedMembers(false,
						mDynamicSpaceAdapter);
			} catch (NullPointerException ex) {
			}
			// Enablement depends only on the adapter, not on whether any member is selected; run
			// returns early when the selection is empty.
			if (mDynamicSpaceAdapter != null) {
				mAction.setEnabled(true);
			} else {
				mAction.setEnabled(false);
			}
		} else if (activePerspectiveID
				.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
			// In this perspective the space comes from the toolbar's selected space rather than
			// from the active editor.
			this.mDynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();
			selectedMembers = ToolBarActionSet.getSelectedMembers(false,
					mDynamicSpaceAdapter);
			if (mDynamicSpaceAdapter != null) {
				mAction.setEnabled(true);
			} else {
				mAction.setEnabled(false);
			}
		} else {
			mAction.setEnabled(false);
		}
	}
}
