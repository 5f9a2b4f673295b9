/*
 * Opens the same PropertiesDialog as PropertiesAction, but for a relation view. Each selected
 * RelatedObject is unwrapped to its BObject, and the dialog gets a new selection of those objects
 * in the space of the content provider. It reuses PropertiesAction's resource keys, so both
 * actions show the same label, tooltip and description.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.properties.PropertiesDialog;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.RelatedObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;

public class PropertiesRelationAction extends Action {

	IStructuredSelection selection;

	IObjectsContentProvider objectsContentProvider;

	public PropertiesRelationAction(
			IObjectsContentProvider aObjectsContentProvider) {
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

		// A missing or empty selection opens no dialog.
		if (selection == null || selection.isEmpty())
			return;

		// Two selected related objects wrapping A and B become a two-element list holding A and
		// then B.
		List<BObject> bObjects = new ArrayList<BObject>();

		List<?> objList = selection.toList();

		for (int i = 0; i < objList.size(); i++) {
			// Every element must be a RelatedObject, or the cast throws.
			// Selection order is kept.
			RelatedObject robject = (RelatedObject) objList.get(i);

			bObjects.add(robject.getObject());
		}

		// The dialog sees the unwrapped objects, never the RelatedObject wrappers.
		new PropertiesDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(),
				objectsContentProvider.getDynamicSpaceAdapter(),
				new StructuredSelection(bObjects)).open();

	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(IStructuredSelection aSelection) {
		selection = aSelection;
	}
}
