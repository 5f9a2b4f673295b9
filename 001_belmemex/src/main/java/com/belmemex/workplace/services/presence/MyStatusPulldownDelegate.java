/*
 * Provides a workbench pulldown menu for setting one's own presence status to online, busy or
 * offline. getMenu(Menu) builds a new Menu on each call and disposes of the previous one. A menu
 * listener then removes and rebuilds the items each time the menu is shown, so their enabled
 * states follow the current status. buildActionList gives no entries while the presence service is
 * not started. The Control-parented getMenu returns null.
 */
package com.belmemex.workplace.services.presence;

import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.ChangeMyStatusAction;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class MyStatusPulldownDelegate implements
		IWorkbenchWindowPulldownDelegate2 {

	static public final String ID = "com_belmemex_workplace_services_presence_MyStatusPulldownDelegate";

	/**
	 * Owned by this delegate: it is disposed of when replaced in getMenu(Menu) or in dispose.
	 */
	private Menu menu;

	public MyStatusPulldownDelegate() {
	}

	public void dispose() {
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
	}

	public Menu getMenu(Control parent) {
		return null;
	}

	/**
	 * Disposing of the old menu first keeps only one live menu per delegate.
	 */
	public Menu getMenu(Menu parent) {
		if (menu != null) {
			menu.dispose();
		}

		menu = new Menu(parent);
		fillMenu(menu);
		initMenu();
		return menu;
	}

	public void init(IWorkbenchWindow window) {
	}

    public void run(IAction action) {}

	public void selectionChanged(IAction action, ISelection selection) {}

	private void fillMenu(Menu menu) {
		IAction[] entries = MyStatusPulldownDelegate.buildActionList();
		for (int i = 0; i < entries.length; ++i) {
			ActionContributionItem aci = new ActionContributionItem(entries[i]);
			// An index of -1 appends the item after any existing ones.
			aci.fill(menu, -1);
		}
	}

	private void initMenu() {
		menu.addMenuListener(new MenuAdapter() {
			/*
			 * @see MenuListener#menuShown(MenuEvent)
			 */
			public void menuShown(MenuEvent e) {
				Menu m = (Menu) e.widget;
				MenuItem[] items = m.getItems();
				for (int i = 0; i < items.length; i++) {
					// Old items are disposed of before refilling, so each show produces exactly
					// one item per action.
					items[i].dispose();
				}
				fillMenu(m);
			}
		});
	}

	/**
	 * Public and static so other code can build the same actions. It returns an empty array, never
	 * null, when the service is stopped.
	 */
	public static IAction[] buildActionList() {
		IAction[] list = null;
		if (PresenceService.isStarted()) {
			list = new IAction[] { MyStatusPulldownDelegate
					.getOnlineStatus(),
					MyStatusPulldownDelegate.getBusyStatus(),
					MyStatusPulldownDelegate.getOfflineStatus() };
		} else {
			list = new IAction[] {};
		}
		return list;
	}

	private static IAction getOnlineStatus() {
	    // The result is discarded. The call only throws a RuntimeException if the service has been
	    // shut down.
	    PresenceService.getInstance();
	    int status = PresenceService.getCurrentStatus();
		ChangeMyStatusAction action = new ChangeMyStatusAction(AccountStatus.STATUS_ONLINE);
		action.setText(WorkplacePlugin
				.getResourceString("PresenceService.status.online"));
		action.setImageDescriptor(AccountStatus
				.getImageDescriptor(AccountStatus.STATUS_ONLINE));
		// The item is enabled unless the status is already online. The presence-disabled clause
		// can leave it enabled even then. For example, with an online status and presence enabled,
		// the item is greyed out.
		action.setEnabled((status != AccountStatus.STATUS_ONLINE || !PresenceService.isEnabled()));
		return action;
	}

	private static IAction getBusyStatus() {
		ChangeMyStatusAction action = new ChangeMyStatusAction(AccountStatus.STATUS_BUSY);
		action.setText(WorkplacePlugin
				.getResourceString("PresenceService.status.busy"));
		action.setImageDescriptor(AccountStatus
				.getImageDescriptor(AccountStatus.STATUS_BUSY));
		PresenceService.getInstance();
		action.setEnabled((PresenceService.getCurrentStatus() != AccountStatus.STATUS_BUSY || !PresenceService
				.isEnabled()));
		return action;
	}

	private static IAction getOfflineStatus() {
		ChangeMyStatusAction action = new ChangeMyStatusAction(
				AccountStatus.STATUS_OFFLINE);
		action.setText(WorkplacePlugin
				.getResourceString("PresenceService.status.offline"));
		action.setImageDescriptor(AccountStatus
				.getImageDescriptor(AccountStatus.STATUS_OFFLINE));
		PresenceService.getInstance();
		// There is no isEnabled clause here. When presence is disabled, getCurrentStatus already
		// returns OFFLINE, so this item is greyed out.
		action.setEnabled(PresenceService.getCurrentStatus() != AccountStatus.STATUS_OFFLINE);
		return action;
	}

}
