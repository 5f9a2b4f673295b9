/*
 * Removes relations between a source object and the related objects selected in the panel. The
 * source is the first element of the provider's getSelectedElements, and only RelatedObject
 * entries in this action's selection are acted on. After the user confirms, run() removes each
 * relation by its role descriptor and stores the source each time. It then resets the provider's
 * selection to just the source object. isEnabled requires Delete permission on the source's class
 * and on the class of every selected related object.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IPermissionManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.RelatedObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Action to remove relations of the BObject selected in the ContentPanel.
 * 
 * 
 */
public class DeleteRelationAction extends Action {
	/**
	 * Rows selected in the relations view; may mix RelatedObject entries with other items, which
	 * are ignored.
	 */
	IStructuredSelection selection;
	IObjectsContentProvider objectsContentProvider;

	public DeleteRelationAction(IObjectsContentProvider objectsContentProvider) {
		super();
		this.objectsContentProvider = objectsContentProvider;

		setText(WorkplacePlugin.getResourceString("DeleteAction.label"));
		setToolTipText(WorkplacePlugin.getResourceString("DeleteAction.tooltip"));
		setDescription(WorkplacePlugin.getResourceString("DeleteAction.description"));
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	public void run() {
		// Requires a non-empty selection and a BObject as the provider's first selected element,
		// because that object owns the relations.
		if (selection != null && selection.size() > 0 && objectsContentProvider.getSelectedElements() != null
				&& objectsContentProvider.getSelectedElements().size() > 0
				&& objectsContentProvider.getSelectedElements().get(0) instanceof BObject) {
			String title;
			String message;

			// Only the multi-row message is formatted, with the row count; a formatting failure
			// leaves the raw text.
			if (selection.size() == 1) {
				title = WorkplacePlugin.getResourceString("ConfirmDeleteRelationDialog.single.titel");
				message = WorkplacePlugin.getResourceString("ConfirmDeleteRelationDialog.single.message");
			} else {
				title = WorkplacePlugin.getResourceString("ConfirmDeleteRelationDialog.multi.titel");
				message = WorkplacePlugin.getResourceString("ConfirmDeleteRelationDialog.multi.message");

				try {
					message = MessageFormat.format(message, new Object[] { new Integer(selection.size()) });
				} catch (Exception e) {
				}
			}

			if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message)) {
				BObject bobject = (BObject) objectsContentProvider.getSelectedElements().get(0);

				Object[] selectedObjects = selection.toArray();

				// Non-RelatedObject rows are skipped; the source is stored after each removal, so
				// earlier removals stay saved even if a later one fails.
				for (int i = 0; i < selectedObjects.length; i++)
					if (selectedObjects[i] instanceof RelatedObject) {
						RelatedObject relatedObject = (RelatedObject) selectedObjects[i];
						bobject.removeObjectByRelation(relatedObject.getRoleDescriptor(), relatedObject.getObject());
						bobject.store();
					}

				// Replacing the provider's selection with the source alone drives the panel to
				// show the source's updated relations.
				List<Object> newBObjectSelection = new ArrayList<Object>();
				newBObjectSelection.add(bobject);

				objectsContentProvider.setSelectedElements(newBObjectSelection);
			}
		}
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * A null selection returns false without changing the stored enabled state. The source is cast
	 * to BObject, and an empty selection returns true.
	 */
	public boolean isEnabled() {
		if (selection != null) {
			IPermissionManager permissionManager = objectsContentProvider.getDynamicSpaceAdapter().getConnection().getPermissionManager();
			// check if deletable
			if (objectsContentProvider.getSelectedElements().size() > 0
					&& !permissionManager.isPermitted(((BObject) objectsContentProvider.getSelectedElements().get(0)).getClassDescriptor().getName(),
							"Delete")) {
				setEnabled(false);
				return false;
			}

			Object[] selectedObjects = selection.toArray();
			for (int i = 0; i < selectedObjects.length; i++) {
				if (selectedObjects[i] instanceof RelatedObject) {
					// Each related object's own class must permit Delete; one refusal disables the
					// action.
					if (!permissionManager.isPermitted(((RelatedObject) selectedObjects[i]).getObject().getClassDescriptor().getName(),
							"Delete")) {
						setEnabled(false);
						return false;
					}
				}
			}
			setEnabled(true);
			return true;
		} else
			return false;
	}
}
