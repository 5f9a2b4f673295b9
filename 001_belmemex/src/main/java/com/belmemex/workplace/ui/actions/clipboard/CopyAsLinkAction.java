/*
 * Puts the selected model objects on the object buffer as links tied to the current folder, then
 * refreshes the viewer. setSelection and setViewer must be called before run, because run reads
 * both fields.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CopyAsLinkAction extends Action {

	private IStructuredSelection selection;
	private StructuredViewer masterViewer;
	private Folder currentFolder;
	
	public CopyAsLinkAction(Folder currentFolder) {
		setText(WorkplacePlugin.getResourceString("CopyAsLinkAction.text"));
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				ISharedImages.IMG_TOOL_FORWARD));
		this.currentFolder = currentFolder;
	}

	public void run() {		
		if (selection != null && !selection.isEmpty()) {			
			List<AObject> selectedObjects = new ArrayList<AObject>();
			Object[] array = selection.toArray();
			// Elements that are not AObject are skipped, so a mixed selection links only its model
			// objects.
			for (Object obj : array) {
				if (obj instanceof AObject) {
					selectedObjects.add((AObject) obj);
				}
			}
			// Unlike the copy and cut actions, this call passes no clipboard owner.
			ObjectBuffer.putObjects(selectedObjects, ClipboardType.LINK_TYPE, this.currentFolder);
			masterViewer.refresh();
		}		
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	public void setViewer(StructuredViewer masterViewer) {
		this.masterViewer = masterViewer;
	}

	public Folder getCurrentFolder() {
		return currentFolder;
	}

	public void setCurrentFolder(Folder currentFolder) {
		this.currentFolder = currentFolder;
	}	
}
