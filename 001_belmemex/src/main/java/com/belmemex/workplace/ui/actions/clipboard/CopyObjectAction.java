/*
 * Copies the selected objects of the current folder onto the object buffer, then refreshes the
 * master viewer and the folders tree of the dynamic space adapter. A new clipboard owner is made
 * on each run and given that run's buffered entries, so losing clipboard ownership later clears
 * exactly those entries and refreshes the viewer. setViewer must be called before run.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.MainPaneUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CopyObjectAction extends Action {

	private IStructuredSelection selection;
	private StructuredViewer masterViewer;
	private Folder currentFolder;
	private List<IClipboardObject> copiedObjects;
	IDynamicSpaceAdapter dsAdapter;
	
	public CopyObjectAction(IDynamicSpaceAdapter dsAdapter, Folder currentFolder) {
		setText(WorkplacePlugin.getResourceString("CopyObjectAction.text"));
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				ISharedImages.IMG_TOOL_COPY));
		this.currentFolder = currentFolder;
		this.dsAdapter = dsAdapter;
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

	public void run() {
		
		if(selection!=null && !selection.isEmpty()){
			List<AObject> selectedObjects = new ArrayList<AObject>();
			
			//get the selected objects
			for ( Iterator iterator = selection.iterator(); iterator.hasNext();) {
				// Each element is cast to BObject, so the selection is expected to hold only
				// BObject instances; any other element raises ClassCastException.
				BObject object = (BObject) iterator.next();
				selectedObjects.add(object);				
			}
				
			DefaultClipboardOwner owner = new DefaultClipboardOwner(null, masterViewer);
			copiedObjects = ObjectBuffer.putObjects(
					selectedObjects, ClipboardType.COPY_TYPE, currentFolder, owner);
			// The owner exists before the entries do, so they are attached afterwards; until then
			// it has nothing to remove.
			owner.setObjectsToRemove(copiedObjects);
			masterViewer.refresh();
			MainPaneUtils.updateFoldersTree(dsAdapter);
		}
	}

	public Folder getCurrentFolder() {
		return currentFolder;
	}

	public void setCurrentFolder(Folder currentFolder) {
		this.currentFolder = currentFolder;
	}
}
