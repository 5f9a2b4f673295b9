/*
 * Asks the user to confirm removing the selected objects from the content provider's folder. It
 * then removes each BObject that has a delete action delegate, stores it, and deletes it once no
 * folder holds it. The selection must be set through setSelection before run or isEnabled is
 * called. isEnabled also asks the connection's permission manager whether each selected object's
 * class has the "Delete" right.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class RemoveAction extends Action {

	IStructuredSelection selection;
	FolderObjectsContentProvider objectsContentProvider;

	public RemoveAction(FolderObjectsContentProvider objectsContentProvider) {
		this.objectsContentProvider = objectsContentProvider;
		setText(WorkplacePlugin.getResourceString("RemoveAction.label"));
		setToolTipText(WorkplacePlugin.getResourceString("RemoveAction.tooltip"));
		setDescription(WorkplacePlugin.getResourceString("RemoveAction.description"));
	}

	public void run() {
		// With nothing selected, no dialog opens and nothing changes.
		if ((selection == null) || (selection.size() <= 0)) return;

		String titel;
		String message;
		// The single-object text is used only when exactly one BObject is selected; a lone
		// non-BObject gets the multi-object text with a count of 1.
		if ((selection.size() == 1) && (selection.getFirstElement() instanceof BObject)) {
			titel = WorkplacePlugin.getResourceString("ConfirmRemoveDialog.single.titel");
			message = WorkplacePlugin.getResourceString("ConfirmRemoveDialog.single.message");
			try {
				// If formatting throws, the unformatted resource text is kept as the message.
				message = MessageFormat.format(message, new Object[] {selection.getFirstElement()});
			} catch (Exception e) {}
		} else {
			titel = WorkplacePlugin.getResourceString("ConfirmRemoveDialog.multi.titel");
			message = WorkplacePlugin.getResourceString("ConfirmRemoveDialog.multi.message");
			try {
				message = MessageFormat.format(message, new Object[] {new Integer(selection.size())});
			} catch (Exception e) {}
		}
		
		if (MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), titel, message)) {
			Object selectedObjects[] = selection.toArray();
			// Objects without a delete delegate are skipped silently. An exception on one object
			// shows an error dialog, and the loop goes on with the next object.
			for (int i = 0; i < selectedObjects.length; i++) {
				// Only objects that have a delete action delegate are removed.
				if (selectedObjects[i] instanceof BObject && 
						objectsContentProvider
							.getDynamicSpaceAdapter()
							.getGlobalSpaceAdapter()
							.getActionDelegateDistributor()
							.getDeleteActionDelegateInstance(((BObject) selectedObjects[i]).getClassDescriptor()) != null) {
					try {
						final BObject o = (BObject) selectedObjects[i];
						objectsContentProvider.getFolder().removeObject((BObject) selectedObjects[i]);

						// The object is stored after leaving the folder, so its folder list no
						// longer counts this folder when checked below.
						o.store();
						// Deletion happens only when no folder holds the object; an object still
						// filed elsewhere is only unlinked from this folder.
						if (o.getFolders().size() == 0) {
							o.delete(false);
						}
					} catch (Exception e) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), getText(), e.toString());
					};
				}
			}
		}
	}
	
	public IStructuredSelection getSelection()
	{
		return selection;
	}
	
	public void setSelection(IStructuredSelection selection)
	{
		this.selection = selection;
	}


	@Override
	public boolean isEnabled() {
		// Stays false when the selection is null. An empty selection yields true because the loop
		// has nothing to reject.
		boolean enabled = false;
		
		if(selection != null) {
	
			// Check if user is allowed to delete the object.
			List list = selection.toList();
			Iterator iterator = list.iterator();
			Object object;
			while(iterator.hasNext()) {
				object = iterator.next();
				// One class without the "Delete" permission disables the action for the whole
				// selection and ends the scan.
				if(!objectsContentProvider.getDynamicSpaceAdapter().getConnection().getPermissionManager().isPermitted(((BObject)object).getClassDescriptor().getName(), "Delete")) {
					enabled = false;
					this.setEnabled(enabled);
					return enabled;
				}
			}
			enabled = true;
			this.setEnabled(enabled);
		}

		return enabled;
	}	
}
