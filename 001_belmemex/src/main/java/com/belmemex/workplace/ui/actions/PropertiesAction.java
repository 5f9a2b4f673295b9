/*
 * Opens a PropertiesDialog for the current selection in the space of its content provider.
 * isEnabled returns true only when a selection is set and the user holds View permission on the
 * class of every selected object. It mirrors that answer with setEnabled.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.properties.PropertiesDialog;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class PropertiesAction  extends Action {

	IStructuredSelection selection;

	IObjectsContentProvider objectsContentProvider;

	public PropertiesAction(IObjectsContentProvider aObjectsContentProvider) {
		super();

		objectsContentProvider = aObjectsContentProvider;

		setText(WorkplacePlugin.getResourceString("PropertiesAction.label")); //$NON-NLS-1$
		setToolTipText(WorkplacePlugin
				.getResourceString("PropertiesAction.tooltip")); //$NON-NLS-1$
		setDescription(WorkplacePlugin
				.getResourceString("PropertiesAction.description")); //$NON-NLS-1$
	}

	@Override
	public void run() {
		// The selection is passed whole and unchanged, together with the content provider's space
		// adapter; no check is made here.
		new PropertiesDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(),
				objectsContentProvider.getDynamicSpaceAdapter(), selection)
				.open();
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(IStructuredSelection aSelection) {
		selection = aSelection;
	}

	@Override
	public boolean isEnabled() {

		// Enables/disables according to the current context selection.
		if (selection == null) {
			return false;
		} else {

			// An empty selection skips the loop and leaves the action enabled. Each element is
			// cast to BObject, so elements of other types throw.
			for (Object obj : selection.toList()) {
				BObject bObject = (BObject) obj;
				IClassDescriptor classDescriptor = bObject
						.getClassDescriptor();

				// every selected object must be viewable
				if (!objectsContentProvider
						.getDynamicSpaceAdapter().getConnection()
						.getPermissionManager().isPermitted(
						classDescriptor.getName(),
						"View")) { //$NON-NLS-1$
					// The check stops at the first object without View permission. For example,
					// three objects where the second is not viewable gives false after two checks.
					setEnabled(false);
					return false;
				}
			}
		}

		// Enables the execution of this action.
		setEnabled(true);
		return true;
	}

}
