/*
 * Cuts the selected objects of a folder view into the object buffer, recording the provider's
 * folder as the source, then refreshes the viewer and the folders tree. The folder is read from
 * the content provider once, in the constructor. Enablement follows DeleteAction, so cut is
 * offered only where delete would be. Each run makes a fresh clipboard owner that holds that run's
 * entries.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.DeleteAction;
import com.belmemex.workplace.ui.objectnavigator.FolderObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.MainPaneUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CutObjectAction extends Action {
	
	private IStructuredSelection selection;
	private StructuredViewer masterViewer;
	private FolderObjectsContentProvider objectsContentProvider;
	private Folder currentFolder;
	private List<IClipboardObject> cutObjects;

	public CutObjectAction(StructuredViewer viewer, FolderObjectsContentProvider provider) {
		this.masterViewer = viewer;
		this.objectsContentProvider = provider;
		this.currentFolder = provider.getFolder();
		setText(WorkplacePlugin.getResourceString("CutAction.label"));
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				ISharedImages.IMG_TOOL_CUT));
	}

	@Override
	public void run(){
		// The selection is taken from the viewer at run time, replacing any value passed to
		// setSelection; elements that are not AObject are dropped below.
		this.selection = (IStructuredSelection) masterViewer.getSelection();
		if(selection != null && !selection.isEmpty()){
			List<AObject> selectedObjects = new ArrayList<AObject>();
			Object[] array = selection.toArray();
			for(Object obj : array){
				if(obj instanceof AObject){
					selectedObjects.add((AObject)obj);
				}
			}
			DefaultClipboardOwner owner = new DefaultClipboardOwner(null, masterViewer);
			cutObjects = ObjectBuffer.putObjects(selectedObjects, ClipboardType.CUT_TYPE, currentFolder, owner);
			owner.setObjectsToRemove(cutObjects);
			masterViewer.refresh();
			MainPaneUtils.updateFoldersTree(objectsContentProvider.getDynamicSpaceAdapter());
		}
	}

	@Override
	public boolean isEnabled() {
		// Works on the last stored selection: an empty or missing one disables the action, and
		// setEnabled keeps the stored state in step.
		if (selection != null && !selection.isEmpty()) {
			boolean enabled = isDeleteEnabled();
			setEnabled(enabled);
			return enabled;
		} else {
			setEnabled(false);
			return false;
		}

	}

	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * The delete action is built only to query isEnabled with the same provider and selection; it
	 * never runs.
	 */
	private boolean isDeleteEnabled() {
		boolean result = false;
		DeleteAction deleteAction = new DeleteAction(objectsContentProvider);
		deleteAction.setSelection(selection);
		if(deleteAction.isEnabled()){
			result = true;
		}else{
			result = false;
		}
		return result;
	}

}
