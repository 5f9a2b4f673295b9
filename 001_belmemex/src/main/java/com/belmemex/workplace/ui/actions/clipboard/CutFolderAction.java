/*
 * Cuts the folders selected in the folders viewer into the object buffer with the cut type and no
 * source folder. run reads the selection from the viewer itself, while isEnabled works on the last
 * selection stored by setSelection or run and allows cutting only when a DeleteFolderAction for
 * that selection would be enabled. One clipboard owner is reused across runs and receives each
 * run's buffered entries.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.AObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.DeleteFolderAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CutFolderAction extends Action {
	
	private IStructuredSelection selection;
	private StructuredViewer foldersViewer;
	private IDynamicSpaceAdapter dsAdapter;
	private List<IClipboardObject> cutObjects;
	
	private DefaultClipboardOwner owner;

	public CutFolderAction(StructuredViewer foldersViewer, IDynamicSpaceAdapter dsAdapter) {
		setText(WorkplacePlugin.getResourceString("CutAction.label"));		
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				ISharedImages.IMG_TOOL_CUT));
		this.foldersViewer = foldersViewer;
		this.dsAdapter = dsAdapter;
		owner = new DefaultClipboardOwner(null, foldersViewer);
	}

	public void run(){
		// The cast expects the viewer to return a structured selection, and any value given to
		// setSelection is replaced here.
		this.selection = (IStructuredSelection) foldersViewer.getSelection();
		if(selection != null && !selection.isEmpty()){
			List<AObject> selectedObjects = new ArrayList<AObject>();
			Object[] array = selection.toArray();
			for(Object obj : array){
				if(obj instanceof AObject){
					selectedObjects.add((AObject)obj);
				}
			}
			cutObjects = ObjectBuffer.putObjects(selectedObjects, ClipboardType.CUT_TYPE, null, owner);
			owner.setObjectsToRemove(cutObjects);
			foldersViewer.refresh();
		}

	}

	/**
	 * setEnabled is called with the same result, so the action's stored state follows this check.
	 */
	public boolean isEnabled() {
		if (selection != null && !selection.isEmpty()) {
			boolean enabled = isDeleteEnabled();
			setEnabled(enabled);
			return enabled;
		} else {
			setEnabled(false);
			return false;
		}

	}

	private boolean isDeleteEnabled() {		
		
		// A new delete action is built on each check only to ask its enablement for the stored
		// selection; it is never run.
		DeleteFolderAction foldersDeleteAction = new DeleteFolderAction(dsAdapter);
		foldersDeleteAction.setSelection(selection);
		return foldersDeleteAction.isEnabled();
	}

	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

}
