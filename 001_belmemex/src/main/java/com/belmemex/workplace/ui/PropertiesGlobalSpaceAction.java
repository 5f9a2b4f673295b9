/*
 * Opens a property dialog for a global space with two pages, GlobalSpacePreferencePage and
 * DefaultDialogsPreferencePage, both bound to the adapter given at construction.
 */
package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.IGlobalSpaceAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.PropertyDialog;

/**
 * Opens the global space properties dialog.
 */
public class PropertiesGlobalSpaceAction extends Action {

	IGlobalSpaceAdapter globalSpaceAdapter;

	public PropertiesGlobalSpaceAction(IGlobalSpaceAdapter globalSpaceAdapter) {

		setText(WorkplacePlugin.getResourceString("PropertiesGlobalSpaceAction.name"));
		this.globalSpaceAdapter = globalSpaceAdapter;
	}

	public void run() {

		// With no adapter, running the action does nothing.
		if (globalSpaceAdapter != null) {
			PreferenceManager manager = new PreferenceManager();

			// Both pages sit at the root, each keyed by its class's toString, in the order they
			// are added.
			PreferenceNode psGlobalSpace = new PreferenceNode(GlobalSpacePreferencePage.class.toString(), new GlobalSpacePreferencePage(globalSpaceAdapter));
			manager.addToRoot(psGlobalSpace);
			PreferenceNode psDefaultDialogs = new PreferenceNode(DefaultDialogsPreferencePage.class.toString(), new DefaultDialogsPreferencePage(globalSpaceAdapter));
			manager.addToRoot(psDefaultDialogs);

			// The pages take the adapter directly, so the dialog gets an empty selection.
			PropertyDialog theDialog = new PropertyDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), manager, new StructuredSelection());
			// create() builds the shell before open(), so the window title can be set on it first.
			theDialog.create();
			theDialog.getShell().setText(WorkplacePlugin.getResourceString("GlobalSpacePropertiesDialog.title"));
			theDialog.open();
		}
	}

}
