/*
 * Shows one MembersPage for each editor whose getAdapter returns an IDynamicSpaceAdapter, and a
 * message page otherwise. PageBookView drives the page lifecycle: the active editor bootstraps the
 * view, and only editors count as relevant parts. doCreatePage builds and initialises a page for
 * such an editor, and doDestroyPage disposes it. The view owns the search and start-chat actions,
 * which are created disabled and placed in both the view menu and the toolbar. The table selection
 * listener in MembersPage calls back into updateActions.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.notification.users.StartChatAction;
import com.belmemex.workplace.ui.search.SearchAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * View showing a members page for the dynamic space of the active editor.
 */
@SuppressWarnings("restriction")
public class MembersView extends PageBookView{
	public static final String ID = "com.belmemex.workplace.ui.members.MembersView";
	
	public static final String ACTION_SEARCH = "search";
	
	private SearchAction searchAction;
	private StartChatAction sendNotificationAction;
	
	private MembersPage currentPage = null;

	/**
	 * The constructor.
	 */
	public MembersView() {}

	/**
	 * Shown when the active part yields no members page. The text comes from the plug-in's
	 * resource bundle.
	 */
	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage(WorkplacePlugin.getResourceString("MembersView.default.text"));
		return page;
	}

	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		// When no contributing part is left, both view actions are disabled before the page is
		// released.
		IWorkbenchPart contributingPart = getCurrentContributingPart();
		
		if(contributingPart==null){
			searchAction.setEnabled(false);
			sendNotificationAction.setEnabled(false);
		}
		
		IPage page = pageRecord.page;
		// currentPage is cleared only when it is the page being destroyed, so getMembersPage does
		// not return this disposed page.
		if (page == currentPage)
			currentPage = null;
		page.dispose();
		pageRecord.dispose();
	}

	protected IWorkbenchPart getBootstrapPart() {
		IWorkbenchPage page = getSite().getPage();
		if (page != null)
			return page.getActiveEditor();
		else
			return null;
	}

	protected boolean isImportant(IWorkbenchPart part) {
		return (part instanceof IEditorPart);
	}

	/**
	 * Returning null makes the part show the default message page. currentPage tracks the page
	 * created most recently until it is destroyed, and need not be the visible one.
	 */
	protected PageRec doCreatePage(IWorkbenchPart part) {		
		Object obj = part.getAdapter(IDynamicSpaceAdapter.class);

		if (obj instanceof IDynamicSpaceAdapter) {

			IDynamicSpaceAdapter sdAdapter = (IDynamicSpaceAdapter) obj;
			MembersPage page = new MembersPage(sdAdapter);
			// initPage must come before createControl: MembersPage.init registers its listeners,
			// and hookContextMenu needs the page site during createControl.
			initPage(page);
			page.createControl(getPageBook());

			currentPage = page;

			return new PageRec(part, page);
		}
		
		return null;
	}
	
	 public void createPartControl(Composite parent){
			 // The actions are created before the page book is built because page callbacks such
			 // as doDestroyPage and partDeactivated use them, and fillActionBars needs them
			 // afterwards.
			 createActions();
             super.createPartControl(parent);				
			 fillActionBars();
			 	 
			  setPartName(WorkplacePlugin.getResourceString("MembersView.title"));
	  }
	
	private void createActions(){
		searchAction = new SearchAction(ACTION_SEARCH);
		searchAction.setEnabled(false);
		
		sendNotificationAction 	= new StartChatAction();
		sendNotificationAction.setEnabled(false);
	}
	
	private void fillActionBars() {
		IActionBars actionBars = getViewSite().getActionBars();

		IMenuManager dropDownMenu = actionBars.getMenuManager();
		dropDownMenu.add(sendNotificationAction);		
		dropDownMenu.add(searchAction);
				
		IToolBarManager toolBarMgr = actionBars.getToolBarManager();
		toolBarMgr.add(searchAction);
		toolBarMgr.add(sendNotificationAction);
	}

	public void partActivated(IWorkbenchPart part) {
		super.partActivated(part);
		updateActions();
	}
	 
	public void partDeactivated(IWorkbenchPart part){
		// Only start-chat is disabled here; search keeps its state.
		sendNotificationAction.setEnabled(false);
	}
	
	 /**
	 * Updates the available commands
	 */
	public void updateActions() {	
		searchAction.isEnabled();
		sendNotificationAction.isEnabled();
	}
	
	public MembersPage getMembersPage(){
		return currentPage;
	}
	
}
