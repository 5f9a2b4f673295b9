/*
 * Shows a related object inside one of its folders. After closing any open business form, it takes
 * the folders of the first selected RelatedObject's object. With one folder that folder is used
 * directly; with several, the user picks one in a FolderSelectionDialog. The chosen folder and its
 * first dynamic space are then handed to OpenObjectAction, which opens the navigator and selects
 * the object there.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.forms.swt.SWTForm;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.FolderSelectionDialog;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.RelatedObject;

import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class OpenRelationAction extends Action {

	IStructuredSelection selection;

	IObjectsContentProvider objectsContentProvider;

	public OpenRelationAction(IObjectsContentProvider aObjectsContentProvider) {
		super();

		objectsContentProvider = aObjectsContentProvider;

		setText(WorkplacePlugin.getResourceString("OpenRelationAction.label"));
		setToolTipText(WorkplacePlugin
				.getResourceString("OpenRelationAction.tooltip"));
		setDescription(WorkplacePlugin
				.getResourceString("OpenRelationAction.description"));
	}

	@Override
	public void run() {
		// Nothing happens unless a selection with a first element and a content provider are
		// present.
		if ((selection == null) || (selection.getFirstElement() == null)
				|| (objectsContentProvider == null))
			return;

		boolean result = true;

		SWTForm businessForm = BusinessFormManager
				.getSWTForm(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow());

		// close an open form first; stop if it does not close
		if (businessForm != null)
			result = businessForm.close();

		// A business form that refuses to close ends run here.
		if (result) {
			Object obj = selection.getFirstElement();

			if (obj instanceof RelatedObject) {
				RelatedObject relatedObject = (RelatedObject) obj;
				Collection<Folder> folders = relatedObject.getObject()
						.getFolders();

				// An object in no folder has nothing to navigate to, so run ends.
				if ((folders != null) && (folders.size() > 0)) {
					Folder selectedFolder = null;

					if (folders.size() == 1) {
						// Collection has no index access, so the single folder is read through
						// toArray.
						selectedFolder = (Folder) folders.toArray()[0];
					} else {
						FolderSelectionDialog dialog = new FolderSelectionDialog(
								PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
								folders);

						// Cancel, or OK with an empty result, leaves selectedFolder null and
						// nothing is opened.
						if (dialog.open() == Window.OK) {
							if (dialog.getResult().length != 0) {
								selectedFolder = (Folder) dialog.getResult()[0];
							}
						}
					}

					if (selectedFolder != null) {
						Collection<DynamicSpace> dynamicSpaces = selectedFolder
								.getDynamicSpaces();

						if ((dynamicSpaces != null) && (dynamicSpaces.size() > 0)) {
							// If the folder belongs to several spaces, the first in the
							// collection's iteration order is used.
							DynamicSpace ds = (DynamicSpace) dynamicSpaces
									.toArray()[0];

							new OpenObjectAction(ds, selectedFolder,
									relatedObject.getObject()).run();
						}
					}

				}

			}
		}

	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(IStructuredSelection aSelection) {
		selection = aSelection;
	}

}
