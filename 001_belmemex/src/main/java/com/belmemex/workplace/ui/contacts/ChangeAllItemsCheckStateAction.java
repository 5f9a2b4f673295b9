/*
 * Checks or unchecks every row of a checkbox table viewer, as chosen by the flag given at
 * construction.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CheckboxTableViewer;

/**
 * Check or uncheck all items 
 *
 */
public class ChangeAllItemsCheckStateAction extends Action {

	CheckboxTableViewer viewer;
	
	/** Is true if this action should check items */
	private boolean check;
	
	/**
	 * Both modes use the same select-all menu text.
	 */
	public ChangeAllItemsCheckStateAction(CheckboxTableViewer viewer, boolean isCheckAction) {
		super(DialogPropertiesHelper.getProperty("menu.popup.table.selectAllContacts",
				"InviteToBelmemexDialog"));
		this.viewer = viewer;
		check = isCheckAction;
	}
	
	/** {@inheritDoc}*/
	@Override
	public void run() {
		if (viewer == null) {
			return;
		}
		viewer.setAllChecked(check);
	}
	
	@Override
	public boolean isEnabled() {
		if (viewer == null) {
			return false;
		}
		int itemCount = viewer.getTable().getItemCount();
		// Enabled only when rows exist and they are not already all in the target state. For
		// example, with 5 rows all checked, the check action is disabled and the uncheck action is
		// enabled.
		int checkedItems = check ? itemCount : 0;
		return ((itemCount != 0) && (viewer.getCheckedElements().length != checkedItems));
	}
}
