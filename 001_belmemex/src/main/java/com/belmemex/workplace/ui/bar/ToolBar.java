/*
 * Builds one tool bar inside the workbench cool bar from ToolBarActionSet's actions and keeps it
 * as a singleton. createToolbar must be called before getInstance. The private constructor rejects
 * null arguments and runs init, which creates the ToolBarManager, registers each action globally,
 * adds it as a text-showing item and appends an "additions" separator. refresh tears this down and
 * runs init again. update, updateAction, setActionEnabled and updateBar look up items in the
 * current ToolBarManager and then update it.
 */
package com.belmemex.workplace.ui.bar;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ToolBar {

	private static ToolBar instance = null;

	private ICoolBarManager coolBarManager = null;

	private ToolBarManager toolBarManager = null;

	private IActionBarConfigurer actionBarConfigurer = null;

	/**
	 * Creates the toolbar.
	 * 
	 * @param coolBarManager
	 * @param actionBarConfigurer
	 * @return ToolBar
	 */
	public static synchronized ToolBar createToolbar(
			ICoolBarManager coolBarManager,
			IActionBarConfigurer actionBarConfigurer) {
		// Later calls return the existing instance and ignore their arguments.
		if (instance == null) {
			instance = new ToolBar(coolBarManager, actionBarConfigurer);
		}
		return instance;
	}

	/**
	 * Returns the toolbar instance.
	 * 
	 * @return ToolBar
	 */
	public static synchronized ToolBar getInstance() {
		if (instance == null) {
			// Thrown for every call made before createToolbar has run.
			throw new IllegalStateException(
					"ToolBar is not initialized! Call toolbar first!");
		}
		return instance;
	}

	/**
	 * C'tor
	 * 
	 * @param coolBarManager
	 *            the coolbarmanager typed {@link ICoolBarManager}
	 */
	private ToolBar(ICoolBarManager coolBarManager,
			IActionBarConfigurer actionBarConfigurer) {
		if (coolBarManager == null) {
			throw new IllegalArgumentException("Argument manager can not be null");
		}
		if (actionBarConfigurer == null) {
			throw new IllegalArgumentException(
					"Argument actionBarConfigurer can not be null");
		}
		this.coolBarManager = coolBarManager;
		this.actionBarConfigurer = actionBarConfigurer;
		init();
	}

	/**
	 * @return the toolBarManager typed {@link ToolBarManager}.
	 */
	public ToolBarManager getToolBarManager() {
		return toolBarManager;
	}

	/**
	 * @param toolBarManager
	 *            the toolBarManager to set
	 */
	public void setToolBarManager(ToolBarManager toolBarManager) {
		this.toolBarManager = toolBarManager;
	}

	/**
	 * @return the coolBarManager
	 */
	public ICoolBarManager getCoolBarManager() {
		return coolBarManager;
	}

	/**
	 * @param coolBarManager
	 *            the coolBarManager to set
	 */
	public void setCoolBarManager(ICoolBarManager coolBarManager) {
		this.coolBarManager = coolBarManager;
	}

	/**
	 * @return the actionBarConfigurer
	 */
	private IActionBarConfigurer getActionBarConfigurer() {
		return actionBarConfigurer;
	}

	private void init() {

		// The new manager takes the cool bar's style combined by bitwise OR with one extra style
		// flag.
		setToolBarManager(new ToolBarManager(getCoolBarManager().getStyle()
				| 0x400));

		ToolBarActionSet toolbarActionSet = ToolBarActionSet.getInstance();
		// Adding the manager to the cool bar wraps it in a ToolBarContributionItem; refresh later
		// finds that wrapper by comparing managers.
		getCoolBarManager().add(getToolBarManager());

		IAction[] actions = toolbarActionSet.getActions();

		// get the toolbar actions list and adds to the toolbar manager as
		// action sets
		for (int i = 0; i < actions.length; i++) {
			getActionBarConfigurer().registerGlobalAction(actions[i]);
			ActionContributionItem contributionItem = new ActionContributionItem(
					actions[i]);
			// MODE_FORCE_TEXT shows each action's text beside its image on the tool bar.
			contributionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			ActionContributionItem.setUseColorIconsInToolbars(true);
			getToolBarManager().add(contributionItem);
		}

		// refresh later removes this separator by its id "additions".
		getCoolBarManager().add(new Separator("additions"));

		getCoolBarManager().update(true);
	}

	/**
	 * Refreshes the toolbar
	 */
	public void refresh() {
		// The old items, the cool bar wrapper of this manager and the separator are removed first,
		// so the following init does not leave the old tool bar beside the new one.
		getToolBarManager().removeAll();
		IContributionItem[] coolItems = getCoolBarManager().getItems();
		for (int i = 0; i < coolItems.length; i++) {
			// Only wrappers of this manager are removed and disposed; other cool bar items stay.
			if (coolItems[i] instanceof ToolBarContributionItem
					&& ((ToolBarContributionItem) coolItems[i]).getToolBarManager() == getToolBarManager()) {
				getCoolBarManager().remove(coolItems[i]);
				coolItems[i].dispose();
			}
		}
		getCoolBarManager().remove("additions");
		// The action set is refreshed before init so that init reads the new action list.
		ToolBarActionSet.getInstance().refresh();
		init();
	}

	/**
	 * Updates the toolbar
	 */
	public void update() {

		ToolBarManager manager = getToolBarManager();

		// setToolBarManager can store null, so the update is skipped in that case.
		if (manager != null) {

			IContributionItem[] items = getToolBarManager().getItems();
			for (int i = 0; i < items.length; i++) {
				if (items[i] instanceof ActionContributionItem) {
					// find returns the first item carrying that id.
					ActionContributionItem actionItem = (ActionContributionItem) getToolBarManager()
							.find(items[i].getId());
					IAction action = actionItem.getAction();
					action.isEnabled();
					action.isChecked();
				}
			}

			manager.update(true);
		}
	}

	/**
	 * Updates a specific button based on action
	 * 
	 * @param action
	 *            the action for the button
	 */
	public void updateAction(IAction action) {
		IContributionItem[] items = getToolBarManager().getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ActionContributionItem) {
				ActionContributionItem actionItem = (ActionContributionItem) getToolBarManager()
						.find(items[i].getId());
				IAction tmpaction = actionItem.getAction();
				// Actions are matched by id, so the argument may be a different instance with the
				// same id; only the first match is touched.
				if (tmpaction.getId().equals(action.getId())) {
					tmpaction.isEnabled();
					tmpaction.setChecked(tmpaction.isChecked());
					break;
				}
			}
		}
		getToolBarManager().update(true);
	}

	/**
	 * set the action enabled true or false
	 * 
	 * @param action
	 *            the action to set enabled
	 * @param enable
	 *            true for enabled
	 */
	public void setActionEnabled(IAction action, boolean enable) {
		IContributionItem[] items = getToolBarManager().getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ActionContributionItem) {
				ActionContributionItem actionItem = (ActionContributionItem) getToolBarManager()
						.find(items[i].getId());

				IAction tmpaction = actionItem.getAction();
				if (tmpaction.getId().equals(action.getId())) {
					// The enabled state is changed on the tool bar's own action instance, not on
					// the argument.
					tmpaction.setEnabled(enable);
					break;
				}
			}
			getToolBarManager().update(true);
		}
	}

	/**
	 * updates the toolbar
	 */
	public void updateBar() {
		getToolBarManager().update(true);
	}

}
