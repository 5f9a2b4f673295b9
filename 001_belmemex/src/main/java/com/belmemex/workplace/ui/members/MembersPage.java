/*
 * Shows the users of one dynamic space in a two-column SWT table and keeps that table current.
 * init registers the page for presence events and for changes to User objects on the space's
 * connection. Both paths end in refresh, which repaints the viewer later on the display thread.
 * createControl must run before any method that touches the viewer: it builds the table, sets a
 * shared MembersContentProvider as both content and label provider, sorts with MembersSorter, and
 * hooks double-click chat, hover tooltips and the context menu. Selection helpers filter out the
 * logged-in account and offline peers, and dispose undoes the listener registrations.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IPeerInfoProvider;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.AccountStatusEvent;
import com.belmemex.workplace.services.presence.IAccountStatusListener;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.services.profile.MemberRestoreManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.notification.users.StartChatAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;

/**
 * Page listing the members of a dynamic space.
 */
public class MembersPage  extends Page implements IAccountStatusListener, IObjectChangeListener{

	private final static Log log = LogService.getLog(MembersPage.class);

	private TableViewer viewer;
	
	/**
	 * Serves as both content provider and label provider, and statusChanged asks it whether a
	 * presence change concerns a member shown here.
	 */
	private MembersContentProvider content;

	private IDynamicSpaceAdapter dsAdapter;

	private TableColumn nameColumn;

	private Table table;

	private UninviteAction uninviteAction;
	private StartChatAction sendNotificationAction;
	
	/**
	 * When true, createTable adds SWT.HIDE_SELECTION, so the selection highlight is hidden while
	 * the table lacks focus.
	 */
	private boolean isSelectionHidden=true;

	private final static String MENU_ID 	= "MemberMenu";
	private final static String SUBMENU_ID 	= "MemberSubmenu";
	
	private final static String SEND_TO_ALL = "Send IM to All";
	
	public MembersPage(IDynamicSpaceAdapter adapter){
		// Uses the default of hiding the selection.
		this(adapter,true);
	}

	public MembersPage(IDynamicSpaceAdapter adapter,boolean isSelectionHidden){
			this.dsAdapter = adapter;
			this.isSelectionHidden=isSelectionHidden;
	}
	

	public IDynamicSpaceAdapter getDynamicSpaceAdapter() {
		return dsAdapter;
	}
	
	@Override
	public void init(IPageSite pageSite) {
		super.init(pageSite);
		// These registrations are undone in dispose. The object-change listener is registered
		// against the User class descriptor of the connection's repository.
		PresenceService.getInstance().addAccountStatusListener(this);
		IConnection connection = dsAdapter.getConnection();
		connection.addObjectChangeListener(connection.
		getRepositoryDescriptor().getClassDescriptor(User.class), this);
		// refresh only queues work on the display thread, and that work checks for a disposed
		// table when it runs.
		refresh();
	}
	
	@Override
	public void dispose(){
		// Tooltips are hidden and their shells disposed first, then both listeners are removed so
		// that late events do not queue refreshes for a disposed page.
		disableToolTip();
		if (toolTipWindow != null && toolTipWindow.getShell() != null) {
			toolTipWindow.getShell().dispose();
		}
		toolTipWindow = null;
		if (deadToolTip != null && deadToolTip.getShell() != null) {
			deadToolTip.getShell().dispose();
		}
		deadToolTip = null;
		
		dsAdapter.getConnection().removeObjectChangeListener(this);
		PresenceService.getInstance().removeAccountStatusListener(this);
		
		// Listeners added through addSelectionChangedListener are tracked in selectionListeners,
		// so they can be detached from the viewer here.
		for (ISelectionChangedListener listener : getSelectionListeners()) {
			viewer.removeSelectionChangedListener(listener);
		}
		super.dispose();
	}

	public UninviteAction createUninviteAction() {
		// members stays null when the selection is empty. Otherwise it holds every selected
		// element, cast to Member.
		Collection<Member> members = null;
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		if(selection!=null && !selection.isEmpty()){
			members = new ArrayList<Member>();
			Iterator<Member> it = selection.iterator();
			while(it.hasNext())
				members.add(it.next());
		}

		return new UninviteAction(
				members, dsAdapter,
				WorkplacePlugin.getResourceString("MembersView.MembersPage.menu.uninvite"));
	}
	
	public StartChatAction createSendNotificationAction() {
		return new StartChatAction(viewer, dsAdapter);
	}
	
	public void createControl(Composite parent) {
		viewer = new TableViewer(createTable(parent));
		content = new MembersContentProvider(dsAdapter);
		viewer.setContentProvider(content);
		viewer.setLabelProvider(content);
		viewer.setSorter(new MembersSorter());
		viewer.setInput(dsAdapter);
		
		uninviteAction = createUninviteAction();
		sendNotificationAction 	= createSendNotificationAction();

		viewer.addDoubleClickListener(new IDoubleClickListener(){
			@SuppressWarnings("unchecked")
			public void doubleClick(DoubleClickEvent event) {
				// peers stays null unless the first selected element is another member who is not
				// offline. In that case the selected members, minus the logged-in account, go to
				// the chat action. The action runs either way.
				List<Member> peers = null;
				if(isSendNotificationEnabled())
					peers = getSelectedMembers(true);
				sendNotificationAction.setSelectedMembers(peers);
				sendNotificationAction.run();
			}
		});
		
		hookContextMenu(viewer);
	}
	/**
	 * Hook up the context menu
	 * @param viewer
	 */
	private void hookContextMenu(final TableViewer viewer) {
	    // MENU_ID is passed here and to registerContextMenu so contributions can target this menu.
	    // The menu is emptied on each show and only the additions marker is added back, so
	    // contributed items are placed there.
	    MenuManager menuMgr= new MenuManager("#PopupMenu",MENU_ID);
	    menuMgr.setRemoveAllWhenShown(true);
	    
	    menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new GroupMarker("additions"));
			}
		});

	    Menu menu = menuMgr.createContextMenu(viewer.getControl());
	    viewer.getControl().setMenu(menu);
	    getSite().registerContextMenu(MENU_ID,menuMgr, this.viewer);
	}

	public Control getControl() {
		if (viewer == null) {
			return null;
		}
		return viewer.getControl();
	}

	/**
	 * Returns the first selected element. It returns null when the viewer is not created yet or
	 * nothing is selected.
	 */
	public Member getSelectedMember() {
		if(viewer==null)
			return null;
		IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
		return (Member)ss.getFirstElement();
	}
	
	// @return : List<Member>
	public List<Member> getSelectedMembers(boolean removeMe) {
		// Returns null rather than an empty list when the viewer is missing or the selection is
		// empty.
		if(viewer==null)
			return null;
		List<Member> peerInfoProviders = null;
		IStructuredSelection ss = (IStructuredSelection) getViewer().getSelection();
		if(ss == null || ss.isEmpty())
			return peerInfoProviders;
		Object obj = null;
		peerInfoProviders = new ArrayList<Member>();
		Member peerInfoProvider;
		
		for(Iterator iterator = ss.iterator(); iterator.hasNext();){
			peerInfoProvider = (Member)iterator.next();
			// With removeMe, an element whose account id equals the logged-in account is skipped,
			// but one with a null account id is kept. For example, selecting self and two others
			// yields the two others.
			if(removeMe){
				if(peerInfoProvider.getAccountId() == null || 
						!peerInfoProvider.getAccountId().equals(Personal.getAccount().getAccountId()))
				peerInfoProviders.add(peerInfoProvider);			
			}else
				peerInfoProviders.add(peerInfoProvider);			
		}	
		
		return peerInfoProviders;
	}
	
	/**
	 * Returns the members other than the current user that are not offline.
	 */
	public Collection<Member> getOnlineMembers(){
		Collection<User> users = dsAdapter.getDynamicSpace().getUsers();
		Collection<Member> members = new ArrayList<Member>();
		
		// A space with only one user returns an empty collection without any check of that user.
		// Otherwise each user other than self is wrapped in a Member for this space, and kept
		// unless presence reports that user offline.
		if(users!=null && users.size()>1){
			Member m;
			for(User u : users){
				if(u.getAccountId().equals(Personal.getAccount().getAccountId()))
					// remove me
					continue;
				m = new Member(dsAdapter.getDynamicSpace().getId(), u);
				AccountStatus status = PresenceService.getInstance().getAccountStatus(m.getAccountId());
				if(status.getStatus() == AccountStatus.STATUS_OFFLINE)
					//remove offline member
					continue;
				// The peer id comes from the user's last known peer and is set only on members
				// that are kept.
				m.setPeerId(u.getLastPeerId());
				members.add(m);
			}
		}
		return members;
	}
	
	
	/**
	 * Compares account ids with the logged-in account. A null provider counts as not self.
	 */
	private boolean isMeSelected(IPeerInfoProvider peerInfoProvider) {
		
		if (peerInfoProvider == null) {
			return false;
		}

		return peerInfoProvider.getAccountId().equals(
				Personal.getAccount().getAccountId());
	}
	
	
	public boolean canUninviteMember(IPeerInfoProvider peerInfoProvider) {
		if (peerInfoProvider == null) {
			return false;
		}
		// The permission is looked up on every call, so the result follows the connection's
		// current rights.
		boolean hasUninvitePerm = dsAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "UninviteUser");
		return !isMeSelected(peerInfoProvider) && hasUninvitePerm;
	}
	
	
	/**
	 * Only STATUS_OFFLINE counts as offline; every other status allows messaging.
	 */
	private boolean isPeerOffline(IPeerInfoProvider peerInfoProvider) {
		AccountStatus status = PresenceService.getInstance().getAccountStatus(peerInfoProvider.getAccountId());
		return status.getStatus() == AccountStatus.STATUS_OFFLINE;
	}
	
	public boolean canSendMessage(IPeerInfoProvider peerInfoProvider) {
		if (peerInfoProvider == null) {
			return false;
		}
		return !isMeSelected(peerInfoProvider) && !isPeerOffline(peerInfoProvider);
	}
	
	public void setFocus() {
		viewer.getControl().setFocus();
	}

    /**
     * Each tooltip window is created on the first hover that needs it and then reused: moved,
     * shown and hidden. dispose releases their shells.
     */
    private ToolTipWindow toolTipWindow;
    
    private DeadMemberToolTipWindow deadToolTip;
    
    /**
     * Pixel offset from the pointer to the tooltip's corner. Hovering at table point (5, 7) places
     * the tooltip at the display position of table point (15, 27).
     */
    private final static int TOOLTIP_DX = 10;
    private final static int TOOLTIP_DY = 20;
    
	/**
	 * Only hides the shells. The windows are kept, so the next hover can reuse them.
	 */
	private void disableToolTip() {
		if (toolTipWindow != null
				&& toolTipWindow.getShell() != null && toolTipWindow.getShell().isVisible()) {
			 toolTipWindow.getShell().setVisible(false);
		}
		
		if (deadToolTip != null
				&& deadToolTip.getShell() != null && deadToolTip.getShell().isVisible()) {
			 deadToolTip.getShell().setVisible(false);
		}
		
	}
	
	private Table createTable(Composite parent) {
		// MULTI lets several rows be selected, which the list-returning selection helpers handle.
		// FULL_SELECTION highlights the whole row.
		int stype = SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION;
		
		if(isSelectionHidden){
			stype=stype|SWT.HIDE_SELECTION;
			table = new Table(parent, stype);
		}else{
			table = new Table(parent, stype);
		}
		
		
		
		
		table.setLinesVisible(false);
		table.setFont(parent.getFont());
		table.setHeaderVisible(false);
		
		// A hover shows one of two tooltips. Members that MemberRestoreManager reports as dead get
		// the dead-member window with their names; others get a text window filled from
		// Member.getToolTip. Leaving the table, or hovering over an empty area, hides both.
		table.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseExit(MouseEvent e) {
				disableToolTip();
			}

			@Override
			public void mouseHover(MouseEvent e) {
				Point treePos = new Point(e.x, e.y);
				TableItem item = table.getItem(treePos);

				if (item != null && item.getData() instanceof Member) {
					Member member = (Member)item.getData();
					String tootTipText = "";					

					boolean isDead = MemberRestoreManager.getInstance().isDead(member.getUser(), getDynamicSpaceAdapter());
					
					if(isDead){
						if (deadToolTip == null) {
							deadToolTip = new DeadMemberToolTipWindow(table.getShell(),
									table.toDisplay(e.x + TOOLTIP_DX, e.y + TOOLTIP_DY), null, member.getFullName(), member.getUser().getBelmemexName());
							deadToolTip.open();
							deadToolTip.getShell().pack();
							// After the tooltip shell opens, focus is handed back to the shell of
							// the active workbench window.
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().
							getShell().setFocus();						
						} else {
							// Later hovers reuse the window: it gets the new names, is refreshed,
							// moved and shown again.
							deadToolTip.setUserFullName(member.getFullName());
							deadToolTip.setUserBelmemexName(member.getUser().getBelmemexName());
							deadToolTip.refresh();
							deadToolTip.setLocation(table.toDisplay(e.x + TOOLTIP_DX, e.y + TOOLTIP_DY));
							deadToolTip.getShell().setVisible(true);
						}						
					}else{
						tootTipText = member.getToolTip();
						
						if (toolTipWindow == null) {
							toolTipWindow = new ToolTipWindow(table.getShell(),
									table.toDisplay(e.x + TOOLTIP_DX, e.y + TOOLTIP_DY));
							toolTipWindow.setMessage(tootTipText);
							toolTipWindow.open();
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().
							getShell().setFocus();				
							
						} else {
							toolTipWindow.setMessage(tootTipText);
							toolTipWindow.setLocation(table.toDisplay(e.x + TOOLTIP_DX, e.y + TOOLTIP_DY));
							toolTipWindow.getShell().setVisible(true);
						}								
					}
				} else {	
					disableToolTip();
				}
			}
		});
		
		// Any mouse movement hides the tooltips, so a tooltip appears only after the pointer rests
		// and a new hover event fires.
		table.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				disableToolTip();
			}
		});
		
		
		// Selection changes are passed to the MembersView of the active workbench page, if one is
		// open, so it can re-evaluate its actions.
		table.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				MembersView mv = (MembersView) page.findView(MembersView.ID);
				if(mv != null){
					mv.updateActions();
				}
			}
		});
		
		// Column 0 is fixed at 20 pixels. The resize listener below gives the name column the rest
		// of the client width.
		TableColumn column = new TableColumn(table, SWT.NONE,0);
		column.setResizable(false);
		column.setWidth(20);

		nameColumn = new TableColumn(table, SWT.NONE,1);

		nameColumn.setText(WorkplacePlugin.getResourceString("MembersView.MembersPage.member.name"));
		nameColumn.setResizable(true);

		table.addControlListener(new ControlListener(){
			public void controlMoved(ControlEvent e) {
			}
			public void controlResized(ControlEvent e) {
				// For example, a client area 200 pixels wide gives the name column 180 pixels. The
				// 20 matches the fixed first column.
				nameColumn.setWidth(table.getClientArea().width-20);
			}
		});

		return table;
	}
  
	private MenuManager initContextMenu(){
		MenuManager result = new MenuManager();
		result.setRemoveAllWhenShown(true);
		result.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				viewer.cancelEditing();
				fillContextMenu(manager);
			}
		});
		
		return result;
	}
	
	
	/**
	 * Casts the first selected element; the result is null when nothing is selected.
	 */
	private IPeerInfoProvider getPeerInfoProvider(){
		IStructuredSelection currentSelection = (IStructuredSelection) viewer.getSelection();
		return (IPeerInfoProvider)currentSelection.getFirstElement();	
	}
	
	/**
	 * Only the first selected element is considered.
	 */
	protected boolean isSendNotificationEnabled(){
		IPeerInfoProvider peerInfoProvider = getPeerInfoProvider();
		boolean enabled = false;
		if (peerInfoProvider != null) {
			boolean otherMemberSelected = !isMeSelected(peerInfoProvider);
			// Same test as canSendMessage: the member is not self and not offline.
			boolean canSendMessage = !isPeerOffline(peerInfoProvider);
			enabled = otherMemberSelected && canSendMessage;
		}
		return enabled;
	}
	
	/**
	 * Uninviting requires the uninvite permission, and the selected member must not be self
	 */
	protected boolean isUninviteEnabled(){
		IPeerInfoProvider peerInfoProvider = getPeerInfoProvider();
		return canUninviteMember(peerInfoProvider);
	}
	
	/**
	 * Only sets the enabled state of the two actions from the current selection. It adds no items
	 * to the manager.
	 */
	private void fillContextMenu(IMenuManager manager) {
		if(manager == null)
			return;
		boolean isUninviteEnabled = isUninviteEnabled();
		uninviteAction.setEnabled(isUninviteEnabled);
				
		boolean sendNotificationEnabled = isSendNotificationEnabled();
		sendNotificationAction.setEnabled(sendNotificationEnabled);
	}	
	
public void statusChanged(final AccountStatusEvent event) {
		final AccountStatus accountStatus = event.getAccountStatus();
		
		// Refreshes only when the content provider reports that the new status affects one of its
		// members.
		if(content.isMemberStatusUpdated(accountStatus))
			refresh();
  }

  private void refresh() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run() {
				// The check runs when the runnable executes, not when it is queued, because the
				// page may be disposed or the space deactivated in between.
				if(!viewer.getTable().isDisposed() && dsAdapter.isActive())
					viewer.refresh();
			}
		});
  }
  
  /**
   * Any after-change event for a User object triggers a full refresh. Before-change events are
   * ignored.
   */
  public void processAfterChanged(ObjectAfterChangeEvent evt) {
  	refresh();
  }

  public void processBeforeChanging(ObjectBeforeChangeEvent evt) {}
  
  
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Needs createControl to have run, because the listener goes straight to the viewer. It is
		// also remembered, so dispose can detach it.
		viewer.addSelectionChangedListener(listener);
		selectionListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.removeSelectionChangedListener(listener);
		selectionListeners.remove(listener);
	}
	
	public Set<ISelectionChangedListener> getSelectionListeners() {
		return selectionListeners;
	}
  
	Set<ISelectionChangedListener> selectionListeners = new HashSet<ISelectionChangedListener>();

	@Override
	public String toString(){
		// Appends the space name in the form <DS:name>.
		return super.toString()+"<DS:"+dsAdapter.getDynamicSpace().getName()+">";
	}

	
	public TableViewer getViewer() {
		return viewer;
	}
	
}
