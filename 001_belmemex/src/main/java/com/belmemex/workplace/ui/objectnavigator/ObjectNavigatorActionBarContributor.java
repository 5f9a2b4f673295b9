/*
 * Keeps the workbench's global edit handlers and the Edit menu's "add.ext" group in step with the
 * active object navigator editor and its selected pane. setActiveEditor moves this contributor's
 * pane listener from the old editor to the new one, then refreshes the handlers; pane activation
 * and selection events lead back to the same refresh through update. contributeToMenu rebuilds the
 * menu entries from the editor's add actions and its main pane's table layout action. While the
 * active editor is not an ObjectNavigator, every handler stays cleared and only the separator is
 * added to the menu.
 */
package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Contributes global actions and "Add" actions to the menu.
 */

public class ObjectNavigatorActionBarContributor extends EditorActionBarContributor implements IPaneChangedListener {

	/**
	 * Created on the first contributeToMenu call and kept for the life of this contributor, so the
	 * separator is inserted into the Edit menu once.
	 */
	private IContributionItem separatorContributionItem = null;
	/**
	 * Items added to the Edit menu on the previous contributeToMenu call, kept so they can be
	 * removed before new ones go in; a slot holds a Separator where the add action was null.
	 */
	private IContributionItem[] contributionItems;
	private IEditorPart activeEditorPart;
	private ActionContributionItem editTableLayoutContributionItem;
	/**
	 * Used only to skip refreshes when partActivated reports the pane already known; the handlers
	 * themselves are read from the editor's selected pane.
	 */
	private IPane currentPane;

	public ObjectNavigatorActionBarContributor() {
		super();
	}

	public void setActiveEditor(IEditorPart targetEditor) {
		// Returning early for the same editor keeps the listener from being registered twice.
		if (activeEditorPart == targetEditor) {
			return;
		}

		if (activeEditorPart != null) {
			ObjectNavigator editor = (activeEditorPart instanceof ObjectNavigator) ? (ObjectNavigator) activeEditorPart
					: null;

			if (editor != null) {
				editor.removePartChangedListener(this);
			}
		}
		activeEditorPart = targetEditor;

		ObjectNavigator editor = (activeEditorPart instanceof ObjectNavigator) ? (ObjectNavigator) activeEditorPart
				: null;
		if (editor != null) {
			editor.addPartChangedListener(this);
		}

		// When no action bars are set yet, only the listener changes take effect.
		IActionBars actionBars = getActionBars();
		if (actionBars != null) {
			updateActionBars();
			actionBars.updateActionBars();
		}
	}

	public void updateActionBars() {
		IActionBars actionBars = getActionBars();
		if (actionBars != null) {
			// All six handlers are cleared first so that an action from the previous pane does not
			// stay bound when the new pane has none for that id.
			actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), null);// empty
			actionBars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), null);// empty
			actionBars.setGlobalActionHandler(ActionFactory.PROPERTIES.getId(), null);// empty
			actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), null);
			actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), null);
			actionBars.setGlobalActionHandler(ActionFactory.CUT.getId(), null);

			ObjectNavigator editor = (activeEditorPart instanceof ObjectNavigator) ? (ObjectNavigator) activeEditorPart
					: null;

			if (editor != null && editor.getSelectedPane() != null) {
				IAction action = editor.getSelectedPane().getAction(ActionFactory.DELETE.getId());
				if (action != null) {
					actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), new ActionWrapper(action));
				}

				action = editor.getSelectedPane().getAction(ActionFactory.SELECT_ALL.getId());
				if (action != null) {
					actionBars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), new ActionWrapper(action));
				}

				action = editor.getSelectedPane().getAction(ActionFactory.PROPERTIES.getId());
				if (action != null) {
					actionBars.setGlobalActionHandler(ActionFactory.PROPERTIES.getId(), new ActionWrapper(action));
				}

				action = editor.getSelectedPane().getAction(ActionFactory.COPY.getId());
				if (action != null) {
					actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), new ActionWrapper(action));
				}

				action = editor.getSelectedPane().getAction(ActionFactory.PASTE.getId());
				if (action != null) {
					actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), new ActionWrapper(action));
				}

				action = editor.getSelectedPane().getAction(ActionFactory.CUT.getId());
				if (action != null) {
					actionBars.setGlobalActionHandler(ActionFactory.CUT.getId(), new ActionWrapper(action));
				}
			}
		}
	}

	public void dispose() {
		super.dispose();
	}

	public void contributeToMenu(IMenuManager menuManager) {
		if (this.separatorContributionItem == null) {
			this.separatorContributionItem = new org.eclipse.jface.action.Separator("add.group.separator");
			IMenuManager editMenu = menuManager.findMenuUsingPath("edit");// "Edit" menu
			if (editMenu != null) {
				editMenu.prependToGroup("add.ext", this.separatorContributionItem);
			}
		}

		ObjectNavigator editor = (activeEditorPart instanceof ObjectNavigator) ? (ObjectNavigator) activeEditorPart
				: null;
		if (editor != null) {
			IMenuManager editMenu = menuManager.findMenuUsingPath("edit");// "Edit" menu
			if (editMenu != null) {

				// Removing the old items first keeps repeated calls from stacking duplicate
				// entries in the menu.
				if (this.contributionItems != null) {// delete old contribution
														// items if they
														// exist
					int i = 0;
					for (; i < this.contributionItems.length; i++) {
						editMenu.remove(this.contributionItems[i]);
					}
				}

				if (this.editTableLayoutContributionItem != null) {
					editMenu.remove(this.editTableLayoutContributionItem);
				}

				if (editor.getSelectedPane() != null) {// "Add" actions
					IAction[] actions = editor.getAddActions(); // may contain
																// null elements
																// meaning the
																// separators
																// position.
					if (actions != null) {
						// prependToGroup puts each item at the start of the group, so the items
						// end up in reverse array order: actions [A, null, B] show as B,
						// separator, A, all ahead of entries already in the group, including the
						// "add.group.separator".
						this.contributionItems = new IContributionItem[actions.length];
						int i = 0;
						for (; i < actions.length; i++) {
							if (actions[i] != null) {
								this.contributionItems[i] = new ActionContributionItem(actions[i]);
							} else {
								this.contributionItems[i] = new Separator();
							}
							editMenu.prependToGroup("add.ext", this.contributionItems[i]);
						}
					}
				}
				// Added last, so it appears first in the group; it is rebuilt on each call and
				// comes from the main pane, even when no pane is selected.
				this.editTableLayoutContributionItem = new ActionContributionItem(editor.getMainPane()
						.getEditTableLayoutAction());
				editMenu.prependToGroup("add.ext", this.editTableLayoutContributionItem);

				// Forces every contribution to refresh so the removed and added items show at
				// once.
				menuManager.updateAll(true);
			}
		}
	}

	private void update() {
		IActionBars actionBars = getActionBars();
		if (actionBars != null) {
			updateActionBars();
			actionBars.updateActionBars();
		}
	}

	@Override
	public void partActivated(IPane partPanel) {
		// Activation of the same pane again is ignored, whereas selectionChanged below refreshes
		// on every event, even for the current pane.
		if (this.currentPane == null || !this.currentPane.equals(partPanel)) {
			this.currentPane = partPanel;
			update();
		}
	}

	@Override
	public void selectionChanged(IPane partPanel, SelectionChangedEvent event) {
		this.currentPane = partPanel;
		update();
	}
}
