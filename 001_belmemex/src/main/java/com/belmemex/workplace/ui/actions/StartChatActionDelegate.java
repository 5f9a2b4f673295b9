/*
 * Action delegate that enables a start-chat action only while members of a dynamic space are
 * selected, and on run starts a chat with them. updateActionEnablement reads the active
 * perspective. In the workplace perspective the space adapter comes from the active editor, in the
 * spaces perspective it comes from ToolBarActionSet, and in any other perspective the action is
 * disabled. init(IAction) registers this delegate as a selection listener on the members pages of
 * the members view and the spaces view. A part listener re-attaches it when either view activates
 * and detaches it on deactivation. dispose removes the perspective and part listeners that init
 * added.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.MySpacesView;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBar;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.members.MembersPage;
import com.belmemex.workplace.ui.members.MembersView;
import com.belmemex.workplace.ui.notification.users.StartChatAction;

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

public class StartChatActionDelegate 
implements 
	IWorkbenchWindowActionDelegate, 
	IActionDelegate2, 
	ISelectionChangedListener {

    /**
     * Set in init(IAction); updateActionEnablement dereferences it, so that init must run first.
     */
    private IAction mAction;
    private IDynamicSpaceAdapter mDynamicSpaceAdapter;
    /**
     * Last member selection read by updateActionEnablement and used only for enablement; run
     * fetches the selection again.
     */
    private Collection<?> selectedMembers;
    /**
     * A single instance, so the same object that was added can later be removed.
     */
    private SpacesViewListener spacesViewListener = new SpacesViewListener();
    private IWorkbenchWindow mWindow;
    private IWorkbenchPage mPage;
    private IPerspectiveListener mPerspectiveListener;
    /**
     * Kept so that dispose can remove exactly the listeners registered in init.
     */
    private IPartListener mPartListener;
    
    // ///////////////////////////////////////////////////////////////
    // ///////////////////////// WorkbenchWindowActionDelegate //////////
    // ///////////////////////////////////////////////////////////////
    
    public void dispose() {
        // The null checks allow dispose to be called before init has registered anything.
        if (mWindow != null && mPerspectiveListener != null) {
            mWindow.removePerspectiveListener(mPerspectiveListener);
        }
        if (mPage != null && mPartListener != null) {
            mPage.removePartListener(mPartListener);
        }
    }

    public void init(IWorkbenchWindow window) { /* empty */
    }
    
    public void run(IAction action) {
    	// Members are fetched at click time rather than taken from selectedMembers, so they
    	// reflect the current selection.
    	StartChatAction startChatAction = new StartChatAction(null, mDynamicSpaceAdapter);
    	startChatAction.setSelectedMembers(
    			ToolBarActionSet.getSelectedMembers(true, mDynamicSpaceAdapter));
    	startChatAction.run();
    }

    public void selectionChanged(IAction action, ISelection selection) {
    	updateActionEnablement();
        ToolBar.getInstance().updateAction(mAction);
    }
    
    // ///////////////////////////////////////////////////////////////
    // /////////////////////////////////// ActionDelegate2 //////////
    // ///////////////////////////////////////////////////////////////

    public void init(IAction action) {
        mAction = action;
        // Either view may not be open, in which case findView returns null and nothing is
        // attached for it. Listeners are then attached later, when the view is activated.
        try{
        	// Each findView result may be null; addListenerToMembersPage skips null views.
        	IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        	addListenerToMembersPage(activePage.findView("com.belmemex.workplace.ui.members.MembersView"));
        	addListenerToMembersPage(activePage.findView(MySpacesView.ID));
        } catch (Exception e){
        	
        }
        mWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        mWindow.addPerspectiveListener( mPerspectiveListener = new IPerspectiveListener(){

			public void perspectiveActivated(IWorkbenchPage page,
					IPerspectiveDescriptor perspective) {
				
			}

			public void perspectiveChanged(IWorkbenchPage page,
					IPerspectiveDescriptor perspective, String changeId) {
				
			}
			
		});
        mPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        mPage.addPartListener( mPartListener = new IPartListener(){

			
			public void partActivated(IWorkbenchPart part) {
				String id = part.getSite().getId();
				// Activating either members view recomputes enablement and attaches listeners;
				// activating any other part disables the action both directly and in ToolBar.
				if (id.equals("com.belmemex.workplace.ui.members.MembersView") || id.equals(MySpacesView.ID)){
		        	updateActionEnablement();
					addListenerToMembersPage(part);
				}else {
					 mAction.setEnabled(false);
					 ToolBar.getInstance().setActionEnabled(mAction, false);
				}
				
			}

			public void partBroughtToTop(IWorkbenchPart part) {
				
			}

			public void partClosed(IWorkbenchPart part) {
				
			}

			public void partDeactivated(IWorkbenchPart part) {
				String id = part.getSite().getId();
				if (id.equals("com.belmemex.workplace.ui.members.MembersView") || id.equals(MySpacesView.ID)){
					// Pairs with the attach in partActivated for the same two view ids.
					removeListenerFromMembersPage(part);
				}
			}

			public void partOpened(IWorkbenchPart part) {
				
			}
			
		});
    	// Sets the initial state before any selection or part event arrives.
    	updateActionEnablement();
    }
    
    private void updateActionEnablement() {
    	// The empty default makes a missing window, page or perspective fall through to the final
    	// branch, which disables the action.
    	String currentPerpectiveId = "";
    	try{
    		currentPerpectiveId =PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
    	}catch(NullPointerException e){
    		
    	}
    			
        if (currentPerpectiveId.equals(WorkplacePerspectiveFactory.ID)) {
        	
            // Cleared first so that a failed lookup below leaves it null and the action disabled.
            mDynamicSpaceAdapter = null;
            try{
            	mDynamicSpaceAdapter =
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getActivePage().getActiveEditor()
                            .getAdapter(IDynamicSpaceAdapter.class);
            	selectedMembers = ToolBarActionSet.getSelectedMembers(true, mDynamicSpaceAdapter);
            }catch(NullPointerException e){
            	
            }
			
            if (mDynamicSpaceAdapter != null){
            	mAction.setEnabled(true);
            	// Enabled only with a space and at least one selected member; for example, a space
            	// with an empty selection leaves the action disabled.
            	if (selectedMembers == null ||selectedMembers.isEmpty()) {
                    mAction.setEnabled(false);
                }
            }else {
                mAction.setEnabled(false);
            }
        } else if (currentPerpectiveId.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
            // Unlike the workplace branch, this lookup is not wrapped in a try block.
            mDynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();
            selectedMembers = ToolBarActionSet.getSelectedMembers(true, mDynamicSpaceAdapter);
            if (mDynamicSpaceAdapter != null){
            	mAction.setEnabled(true);
            	if (selectedMembers == null ||selectedMembers.isEmpty()) {
                    mAction.setEnabled(false);
                }
            }else {
                mAction.setEnabled(false);
            }
        }else {
        	mAction.setEnabled(false);
        }
    }
    
    public void runWithEvent(IAction action, Event event) {
        // The event is ignored; it runs the same path as run.
        run(action);
    }
    
	public void init(IViewPart view) {
		
	}
    
    // ///////////////////////////////////////////////////////////////
    // /////////////////////////////// Selection Changed //////////
    // ///////////////////////////////////////////////////////////////
    
    public void selectionChanged(SelectionChangedEvent event) {
    	// Same steps as the action-level selectionChanged: recompute the state, then pass the
    	// action to ToolBar.
    	updateActionEnablement();
        ToolBar.getInstance().updateAction(mAction);
    }

	private void removeListenerFromMembersPage(IWorkbenchPart part) {
		// The cast requires the part to be a view; both callers pass only the two members view ids
		// or findView results.
		IViewPart view = (IViewPart) part;
		IPage page = null;
		List<IPage> pages = new ArrayList<IPage>();

		if (view != null) {
			if (view instanceof MembersView) {
				// For the members view only its current page is detached; for the spaces view only
				// the spaces listener is removed.
				page = getCurrentPage(view, mDynamicSpaceAdapter);
				pages.add(page);
			} else if (view instanceof MySpacesView) {
				((MySpacesView) view).removeSpacesViewListener(spacesViewListener);
			}
		}
		for (IPage memberPage : pages) {
			if (memberPage != null && memberPage instanceof MembersPage) {
				((MembersPage) memberPage)
						.removeSelectionChangedListener(getSelectionListener());
			}
		}		
		
	}

	private void addListenerToMembersPage(IWorkbenchPart part) {
		IViewPart view = (IViewPart) part;

		IPage page = null;
		List<IPage> pages = new ArrayList<IPage>();

		if (view != null) {
			if (view instanceof MembersView) {
				// getCurrentPage falls back to the default page when the view has no current page.
				page = getCurrentPage(view, mDynamicSpaceAdapter);
				pages.add(page);
			} else if (view instanceof MySpacesView) {
				((MySpacesView) view).addMembersPageListener(getSelectionListener());
				((MySpacesView) view).addSpacesViewListener(spacesViewListener);
				// Every member page of the spaces view gets the listener, not just the visible
				// one.
				pages.addAll(getMemberPages(view, mDynamicSpaceAdapter));				
			}
		}
		for (IPage memberPage : pages) {
			if (memberPage != null && memberPage instanceof MembersPage) {
				((MembersPage) memberPage)
						.addSelectionChangedListener(getSelectionListener());
			}
		}

	}

	public ISelectionChangedListener getSelectionListener() {
		// Returns this delegate itself, so every add and remove passes the same listener object.
		return this;
	}

	private IPage getCurrentPage(IViewPart view,
			IDynamicSpaceAdapter dynamicSpaceAdapter) {
		IPage page = null;

		if (view instanceof MembersView) {
			page = ((PageBookView) view).getCurrentPage();
	        if (page == null) {
	        	page = ((PageBookView) view).getDefaultPage();
	        }
		} else if (view instanceof MySpacesView) {
			page = ((MySpacesView) view).getCurrentPage(dynamicSpaceAdapter);
		}
		return page;
	}

	private List<MembersPage> getMemberPages(IViewPart part,
			IDynamicSpaceAdapter dynamicSpaceAdapter) {
		// Stays null for any part that is not a MySpacesView.
		List<MembersPage> list = null;
		
		if (part instanceof MySpacesView) {
			MySpacesView mySpacesView = (MySpacesView) part;
		
			list = mySpacesView.getMemberPages();
		}

		return list;
	}

	private class SpacesViewListener implements ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			// Space selection changes only recompute enablement; unlike selectionChanged on member
			// pages, this does not call ToolBar.updateAction.
			updateActionEnablement();
		}
	}
}
