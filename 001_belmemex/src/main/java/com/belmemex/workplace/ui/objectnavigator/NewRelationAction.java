/*
 * Context menu action that opens a RelationDialog for adding a relation, with the first selected
 * object as the source and the provider's dynamic space adapter. Enablement requires a non-empty
 * selection in which every element's class has the "Modify" permission in the connection's
 * permission manager. isEnabled also writes its answer back through setEnabled.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.RelationDialog;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

/**
 * Add new relation action
 *
 */
public class NewRelationAction extends Action {
	
	IObjectsContentProvider objectsContentProvider;

	public NewRelationAction(IObjectsContentProvider objectsContentProvider) {
		this.objectsContentProvider = objectsContentProvider;
		setText(WorkplacePlugin.getResourceString("NewRelationAction.label")); //$NON-NLS-1$
		setDescription(WorkplacePlugin.getResourceString("NewRelationAction.description")); //$NON-NLS-1$
		setToolTipText(WorkplacePlugin.getResourceString("NewRelationAction.tooltip")); //$NON-NLS-1$
	}

	/**
	 * Calls dialog for selecting new relationship
	 */
	public void run() {
		if(objectsContentProvider != null) {
			List selected = objectsContentProvider.getSelectedElements();
			
			if (selected != null && selected.size() > 0) {
				// Only the first selected element is used as the source, and it must be an
				// IObject; the rest of the selection is ignored.
				IObject source = (IObject)selected.get(0);
				new RelationDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), objectsContentProvider.getDynamicSpaceAdapter(), source).open();
			}			
		}
	}

	public boolean isEnabled() {
		boolean result = false;
		List selected = objectsContentProvider.getSelectedElements();
		
		if (selected.size() > 0) {
			
			for (Iterator iterator = selected.iterator(); iterator.hasNext();) {

				// Each element is cast to BObject and checked by its class descriptor name; the
				// first denied element disables the action and returns false at once.
				if (!objectsContentProvider.getDynamicSpaceAdapter().getConnection().
						getPermissionManager().isPermitted(((BObject) iterator.next()).getClassDescriptor().getName(),
								"Modify")) {
					setEnabled(false);
					return result;
				}
			}
			result = true;
			setEnabled(result);
			
		} else {
			result = false;
			setEnabled(result);
		}
		return result;
	}

}
