/*
 * Pops up a fixed menu of two items, send-to-all and then search, at a given point. The
 * constructor builds both actions and the MenuManager once. Each show call first binds the
 * send-to-all action to the current dynamic space adapter from ToolBarActionSet. It then creates
 * the SWT menu on the given parent, updates it and shows it at the requested location. dispose
 * releases the manager.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.notification.users.SendNotification2AllAction;
import com.belmemex.workplace.ui.search.SearchAction;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.internal.presentations.util.ISystemMenu;
import org.eclipse.ui.presentations.IPresentablePart;

/**
 * System menu of the members tab, offering the send-to-all and search actions.
 */
	public class MembersTabMenu implements ISystemMenu {
		private MenuManager menuManager;
		private SearchAction inviteMemberAction;
		private SendNotification2AllAction send2AllAction;

		/**
		 * Default constructor
		 */
		public MembersTabMenu() {
			menuManager 		= new MenuManager();
			inviteMemberAction = new SearchAction("search");
			send2AllAction = new SendNotification2AllAction();

	
			menuManager.add(send2AllAction);
			menuManager.add(inviteMemberAction);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.ui.internal.presentations.util.ISystemMenu#show(org.eclipse.swt.widgets.Control, org.eclipse.swt.graphics.Point, org.eclipse.ui.presentations.IPresentablePart)
		 */
		public void show(Control parent, Point where, IPresentablePart current) {

			// The adapter is looked up on each show, so the action targets the space that is
			// current when the menu opens.
			IDynamicSpaceAdapter ds = ToolBarActionSet.getCurrentDSAdapter();
			send2AllAction.setDSAdapter(ds);
			boolean enabled = send2AllAction.isEnabled();
			Menu menu = menuManager.createContextMenu(parent);
			menuManager.update(true);
			menu.setLocation(where.x, where.y);
			menu.setVisible(true);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.ui.internal.presentations.util.ISystemMenu#dispose()
		 */
		public void dispose() {
			menuManager.dispose();
			menuManager.removeAll();
		}
	}
