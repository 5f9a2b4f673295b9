/*
 * Lets the user call the first selected member of a dynamic space, enabled only while a space and
 * a non-empty member selection are known. updateActionEnablement resolves the adapter and
 * selectedMembers from the active perspective, then asks the overridable checkMenuItemIsEnabled
 * hook. run builds the call through the overridable getCall and hands it to
 * StartBelmemexPhoneCallAction. While the members or MySpaces view is active, part events register
 * this object as selection listener on their MembersPage instances, and deactivation removes it
 * again. Subclasses pick a phone number through the two hooks.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.phone.BelmemexPhoneCall;
import com.belmemex.workplace.ui.MySpacesView;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBar;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.members.Member;
import com.belmemex.workplace.ui.members.MembersPage;
import com.belmemex.workplace.ui.members.MembersView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBookView;

/**
 * Action to start a {@link com.belmemex.workplace.services.phone.BelmemexPhoneCall}
 */
public class MakeDirectCallDelegate implements IWorkbenchWindowActionDelegate, IActionDelegate2, ISelectionChangedListener {

	/**
	 * The proxy action whose enabled state is set; init(IAction) must store it before any update.
	 */
	private IAction mAction;

	/**
	 * Adapter resolved by the latest updateActionEnablement call; it is also used to look up the
	 * member page of a view.
	 */
	private IDynamicSpaceAdapter mDynamicSpaceAdapter;

	/**
	 * Shared with subclasses and read only through its first element. It is non-empty whenever the
	 * action is enabled.
	 */
	protected Collection<?> selectedMembers;
	
	/**
	 * A single instance, so the listener added to MySpacesView is the same object that is later
	 * removed.
	 */
	private SpacesViewListener spacesViewListener = new SpacesViewListener();

	/**
	 * Window, page and listeners registered in init(IAction), kept so dispose can undo the
	 * registration.
	 */
	private IWorkbenchWindow mListenerWindow;

	private IPerspectiveListener mPerspectiveListener;

	private IWorkbenchPage mListenerPage;

	private IPartListener mPartListener;
	
	public MakeDirectCallDelegate() {}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#dispose()
	 */
	public void dispose() {
		// Each listener is removed only if it was actually created and registered.
		if (mListenerWindow != null && mPerspectiveListener != null) {
			mListenerWindow.removePerspectiveListener(mPerspectiveListener);
		}
		if (mListenerPage != null && mPartListener != null) {
			mListenerPage.removePartListener(mPartListener);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Recomputes selectedMembers before getCall reads it.
		updateActionEnablement();
		StartBelmemexPhoneCallAction call = new StartBelmemexPhoneCallAction(null, getCall());
		call.run();
	}

	protected BelmemexPhoneCall getCall() {
		// When several members are selected, only the first one is called.
		User user = ((Member) selectedMembers.toArray()[0]).getUser();
		// Direct calls pass DIRECT, the Belmemex name and false, whereas the phone subclasses pass
		// DIAL_OUT, a phone number and true.
		return new BelmemexPhoneCall(BelmemexPhoneCall.DIRECT, user.getBelmemexName(), false);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		updateActionEnablement();
		// Also pushes the new state to the ToolBar's copy of this action.
		ToolBar.getInstance().updateAction(mAction);
	}

	
	private void removeListenerFromMembersPage(IWorkbenchPart part) {
		// The part listener passes only parts whose id is the members view or the MySpaces view.
		IViewPart viewPart = (IViewPart) part;
		List<IPage> pages = new ArrayList<IPage>();
		if (viewPart != null) {
			if (viewPart instanceof MembersView) {
				// For the members view, only its current page is detached.
				pages.add(getCurrentPage(viewPart, mDynamicSpaceAdapter));
			} else if (viewPart instanceof MySpacesView) {
				((MySpacesView) viewPart).removeSpacesViewListener(spacesViewListener);
			}
		}
		for (IPage page : pages) {
			if (page != null) {
				if (page instanceof MembersPage) {
					((MembersPage) page).removeSelectionChangedListener(getSelectionListener());
				}
			}
		}
	}

	/**
	 * Attaches this object as selection listener wherever member selections can change. For the
	 * members view that is its current page. For MySpacesView it is the view's own members-page
	 * and spaces listeners plus each of its member pages.
	 */
	private void addListenerToMembersPage(IWorkbenchPart part) {
		IViewPart viewPart = (IViewPart) part;
		List<IPage> pages = new ArrayList<IPage>();
		if (viewPart != null) {
			if (viewPart instanceof MembersView) {
				pages.add(getCurrentPage(viewPart, mDynamicSpaceAdapter));
			} else if (viewPart instanceof MySpacesView) {
				MySpacesView spaceView = (MySpacesView) viewPart;
				spaceView.addMembersPageListener(getSelectionListener());
				spaceView.addSpacesViewListener(spacesViewListener);
				
				pages.addAll(getMemberPages(viewPart, mDynamicSpaceAdapter));
			}
		}
		for (IPage page : pages) {
			if (page != null) {
				if (page instanceof MembersPage) {
					((MembersPage) page).addSelectionChangedListener(getSelectionListener());
				}
			}
		}
	}

	/**
	 * Returns this object itself, so add and remove calls pass the same listener identity.
	 */
	public ISelectionChangedListener getSelectionListener() {
		return this;
	}

	/**
	 * For the members view, falls back to the default page when no page is current. For
	 * MySpacesView, asks for the page belonging to the given adapter.
	 */
	private IPage getCurrentPage(IViewPart viewPart,
			IDynamicSpaceAdapter dSAdapter) {
		IPage page = null;
		if (viewPart instanceof MembersView) {
			page = ((PageBookView) viewPart).getCurrentPage();
			if (page == null) {
				page = ((PageBookView) viewPart).getDefaultPage();
			}
		} else if (viewPart instanceof MySpacesView) {
			page = ((MySpacesView) viewPart).getCurrentPage(dSAdapter);
		}
		return page;
	}

	/**
	 * Returns null for any view other than MySpacesView.
	 */
	private List<MembersPage> getMemberPages(IViewPart viewPart,
			IDynamicSpaceAdapter dSAdapter) {
		List<MembersPage> pages = null;
		if (viewPart instanceof MySpacesView) {
			pages = ((MySpacesView) viewPart).getMemberPages();
		}
		return pages;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#init(org.eclipse.jface.action.IAction)
	 */
	public void init(IAction action) {
		// Stored first, because updateActionEnablement and the part listener both use it.
		mAction = action;

		try {
			// findView returns null for a view that is not open, which makes getSite throw. The
			// catch then also skips the MySpaces lookup.
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// Listener when memberList is already opened
			IWorkbenchPart partMembers = activePage.findView("com.belmemex.workplace.ui.members.MembersView").getSite().getPart();
			addListenerToMembersPage(partMembers);

			IWorkbenchPart partSpaces = activePage.findView(MySpacesView.ID).getSite().getPart();
			addListenerToMembersPage(partSpaces);
		} catch (Exception ex) {
			// something went wrong while initializing or one of the required views is not available
			// nothing to do here
		}


		mListenerWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Both callbacks are empty, so switching perspectives alone does not refresh enablement;
		// only part and selection events do.
		mPerspectiveListener = new IPerspectiveListener() {

			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
			}

			public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
					String changeId) {
			}
		};
		mListenerWindow.addPerspectiveListener(mPerspectiveListener);

		mListenerPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		mPartListener = new IPartListener() {
			// Activating any other part, such as an editor, disables the action both here and in
			// the ToolBar.
			public void partActivated(IWorkbenchPart part) {
				// Listener when myspaces is selected
				String partID = part.getSite().getId();
				if (partID.equals("com.belmemex.workplace.ui.members.MembersView") || partID.equals(MySpacesView.ID)) {
					updateActionEnablement();
					addListenerToMembersPage(part);
				} else {
					mAction.setEnabled(false);
					ToolBar.getInstance().setActionEnabled(mAction, false);
				}
			}

			public void partBroughtToTop(IWorkbenchPart part) {
			}

			public void partClosed(IWorkbenchPart part) {
			}

			// Detaches from the pages when the members or MySpaces view is deactivated, mirroring
			// partActivated.
			public void partDeactivated(IWorkbenchPart part) {
				String id = part.getSite().getId();
				if (id.equals("com.belmemex.workplace.ui.members.MembersView") || id.equals(MySpacesView.ID)) {
					removeListenerFromMembersPage(part);
				}
			}

			public void partOpened(IWorkbenchPart part) {
			}
		};
		mListenerPage.addPartListener(mPartListener);
		// Sets the initial enablement before any event arrives.
		updateActionEnablement();
	}

	/**
	 * Update the enablement of our actions.
	 */
	private void updateActionEnablement() {
		// Stays empty when a null in the lookup below throws, which leads to the disabled branch.
		String id = "";

		try {
			id = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
		} catch (NullPointerException e) {
			// if a nullpointer is thrown than the page isn't set (e.g if the perspective isn't activated until now).
		}

		if (id.equals(WorkplacePerspectiveFactory.ID)) {
			// Cleared so a failed lookup does not keep the previous editor's adapter.
			// selectedMembers then keeps its old value, but it goes unused because the action is
			// disabled.
			mDynamicSpaceAdapter = null;
			try {
				mDynamicSpaceAdapter =PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getAdapter(IDynamicSpaceAdapter.class);
				selectedMembers = ToolBarActionSet.getSelectedMembers(true, mDynamicSpaceAdapter);
			}catch (NullPointerException e) {
				// just do nothing
			}
			
			if (mDynamicSpaceAdapter != null) {
				mAction.setEnabled(true);
				// The action is enabled only when an adapter and at least one selected member both
				// exist.
				if (selectedMembers == null || selectedMembers.isEmpty()) {
					mAction.setEnabled(false);
				}
			} else {
				mAction.setEnabled(false);
			}

		} else if (id.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
			// In the MySpaces perspective, both the space and the members come from the toolbar
			// selection.
			mDynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();
			selectedMembers = ToolBarActionSet.getSelectedMembers(true, mDynamicSpaceAdapter);
			if (mDynamicSpaceAdapter != null) {
				mAction.setEnabled(true);
				if (selectedMembers == null || selectedMembers.isEmpty()) {
					mAction.setEnabled(false);
				}
			} else {
				mAction.setEnabled(false);
			}
		} else {
			mAction.setEnabled(false);
		}

		// The hook runs only after the checks above have passed, so subclasses may read the first
		// selected member. Example: in the MySpaces perspective, a space and one member are
		// selected, and that member's mobile phone is blank; the mobile delegate then ends
		// disabled.
		if (mAction.isEnabled()) {
			mAction.setEnabled(checkMenuItemIsEnabled());
		}
	}

	/**
	 * A direct call needs nothing beyond a selected member.
	 */
	protected boolean checkMenuItemIsEnabled() {
		return true;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
	 */
	public void runWithEvent(IAction action, Event event) {
		// The SWT event is ignored, so this behaves exactly like run.
		run(action);

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	public void init(IViewPart view) {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// Called by the MembersPage instances this object was added to.
		updateActionEnablement();
		ToolBar.getInstance().updateAction(mAction);
	}
	
	/**
	 * Refreshes enablement when the MySpaces selection changes. Unlike the page listener, it does
	 * not notify the ToolBar.
	 */
	private class SpacesViewListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			updateActionEnablement();
		}
	}
	
}
