/*
 * Supplies a workbench pulldown menu with one OpenDynamicSpaceAction per dynamic space known to
 * SpacesService, each labelled with the space's name. getMenu(Menu) builds a fresh menu, disposing
 * any previous one. A listener rebuilds the items each time the menu is shown, so spaces added or
 * removed later appear without recreating the delegate. With no spaces, a single disabled
 * placeholder item is shown. The other delegate methods do nothing, and getMenu(Control) returns
 * null.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.OpenDynamicSpaceAction;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class GotoDynamicSpacePulldownDelegate implements
		IWorkbenchWindowPulldownDelegate2 {

	/**
	 * The one menu this delegate owns; each getMenu(Menu) call disposes it and replaces it.
	 */
	private Menu fMenu;

	/** (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowPulldownDelegate2#getMenu(org.eclipse.swt.widgets.Menu)
	 */
	public Menu getMenu(Menu parent) {
		if (fMenu != null) {
			fMenu.dispose();
		}
		
		fMenu = new Menu(parent);
		fillMenu(fMenu);

		initMenu(); 

		return fMenu;
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
	}

	/** (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowPulldownDelegate2#getMenu(org.eclipse.swt.widgets.Control)
	 */
	public Menu getMenu(Control parent) {
		return null;
	}

	private void fillMenu(Menu menu) {
		IAction[] actions = buildActionList();
		// The placeholder is added only for an empty list, in which case the loop below adds
		// nothing.
		if (actions.length == 0) {
			MenuItem noSpacesItem = new MenuItem(menu, SWT.NONE);
			noSpacesItem.setText(WorkplacePlugin
					.getResourceString("MainMenu.noAvailableSpaces"));
			noSpacesItem.setEnabled(false);
		}
		// Passing -1 as the index appends each item at the end, keeping the order of the action
		// list.
		for (int i = 0; i < actions.length; i++) {
			(new ActionContributionItem(actions[i])).fill(menu, -1);
		}
	}

	/**
	 * Hook to listen for menu events that enable dynamically building the
	 * submenu.
	 */
	private void initMenu() {

		fMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// Existing items are disposed before refilling, so repeated openings don't pile up
				// duplicate entries.
				Menu theMenu = (Menu) (e.widget);
				MenuItem[] items = theMenu.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}
				fillMenu(theMenu);
			}
		});
	}

	public IAction[] buildActionList() {
		
		// Menu order follows the set's iterator, so it is not guaranteed to stay the same between
		// openings.
		Set dynamicSpaces = SpacesService.getInstance()
				.getAllDynamicSpaces();
		List list = new ArrayList();
				
		Iterator iter = dynamicSpaces.iterator();
		while (iter.hasNext()) {
			IDynamicSpaceAdapter dsAdapter = (IDynamicSpaceAdapter) iter.next();
			OpenDynamicSpaceAction openAction = new OpenDynamicSpaceAction(dsAdapter,dsAdapter.getName()); 
			list.add(openAction);
		}
		return (IAction[]) list.toArray(new IAction[list.size()]);
	}
}
