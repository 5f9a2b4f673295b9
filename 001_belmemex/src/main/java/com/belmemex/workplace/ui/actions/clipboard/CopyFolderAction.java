/*
 * Copies the selected folders onto the object buffer with the copy type and no source folder,
 * keeping one clipboard owner for the life of the action. Each run hands that owner the newly
 * buffered entries, replacing the earlier list, so losing clipboard ownership clears only the
 * latest run's entries.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.AObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/***********************************************************
 * Action to Copy Folder(s)
 **********************************************************/
public class CopyFolderAction extends Action {

	private IStructuredSelection selection;
	private StructuredViewer foldersViewer;

	/** The objects copied by this action */
	private List<IClipboardObject> copiedObjects;
	
	private DefaultClipboardOwner owner;

	public CopyFolderAction(IDynamicSpaceAdapter dsAdapter, StructuredViewer foldersViewer) {
		super(WorkplacePlugin.getResourceString("CopyAction.label"));		
		this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				ISharedImages.IMG_TOOL_COPY)); 
		this.foldersViewer = foldersViewer;
		// Starts with no objects; run attaches them after each buffering.
		owner = new DefaultClipboardOwner(null, foldersViewer);
	}

	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public boolean isEnabled() {
		if (selection != null && !selection.isEmpty()) {
			setEnabled(true);
			return true;
		} else {
			setEnabled(false);
			return false;
		}
	}

	public void run() {
		if (selection != null && !selection.isEmpty()) {
			List<AObject> selectedObjects = new ArrayList<AObject>();
			Object[] array = selection.toArray();
			for(Object obj : array){
				if(obj instanceof AObject){
					selectedObjects.add((AObject)obj);
				}
			}

			// A null source folder is passed here, whereas CopyObjectAction passes its current
			// folder.
			copiedObjects = ObjectBuffer.putObjects(selectedObjects, ClipboardType.COPY_TYPE, null, owner);
			owner.setObjectsToRemove(copiedObjects);
			foldersViewer.refresh();
		}
	}

}
