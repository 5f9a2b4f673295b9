/*
 * Pastes the clipboard's objects into the folder chosen in the folders tree. setSelection must be
 * called first to record the target. run then reads the objects from ObjectBuffer and handles each
 * one by its clipboard type, copying, moving or linking it into that folder. isEnabled asks
 * FolderManipulationUtils whether the objects may go there and stores the result as the action's
 * enabled state.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.FoldersTreeAction;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * This action supports the pasting of objects in the selected Folder.
 * <p>
 * The objects should be previously copied/cut/linked and put in the Clipboard.
 * </p>
 */
public class PasteInFolderAction extends FoldersTreeAction {
	
	private Folder selectedFolder;
	private StructuredViewer foldersViewer;
	
	/**
	 * Constructor.
	 * 
	 * @param dynamicSpaceAdapter
	 *            The Dynamic Space adapter.
	 * @param foldersViewer
	 *            Refers to the Folders Tree View.
	 */
	public PasteInFolderAction(IDynamicSpaceAdapter dynamicSpaceAdapter, StructuredViewer foldersViewer) {
		super(dynamicSpaceAdapter);
		setText(WorkplacePlugin.getResourceString("PasteInFolderAction.label"));
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		
		this.foldersViewer = foldersViewer;
	}
	
	/**
	 * A null or empty selection clears the target, so run does nothing and isEnabled returns
	 * false. Otherwise only the first selected element is used, cast to Folder.
	 */
	public void setSelection(IStructuredSelection selectionStructure) {
		if (selectionStructure == null || selectionStructure.isEmpty()) {
			selectedFolder = null;
		} else {
			selectedFolder = (Folder)selectionStructure.getFirstElement();
		}
	}
	
	@Override
	public void run() {
		if (selectedFolder != null) {
			if (!ObjectBuffer.isEmpty()) {
				// When the OS clipboard has lost the Belmemex marker, this returns objects rebuilt
				// from the clipboard's files and drops the local map.
				IClipboardObject[] bufferedObjects = ObjectBuffer.getBufferObjects();
				boolean deletedSource = false;
				for (int i = 0; i < bufferedObjects.length; i++) {
					switch (bufferedObjects[i].getType()) {
						case COPY_TYPE:
							if (bufferedObjects[i].isFolder()) {
							  // If the target already holds a folder with this name, the user is
							  // asked to confirm, and the copy is then merged into that folder.
							  // Otherwise the folder is pasted as is.
							  FolderManipulationUtils.pasteCopiedFolder(bufferedObjects[i], selectedFolder);
							} else {
							  bufferedObjects[i].pasteInFolder(selectedFolder);
							}
							break;
						case CUT_TYPE:
							if (bufferedObjects[i].isFolder()) {
							  FolderManipulationUtils.pasteCopiedFolder(bufferedObjects[i], selectedFolder);
							} else {
							  bufferedObjects[i].pasteInFolder(selectedFolder);
							}
							// A cut pastes like a copy and then removes the original from its
							// source.
							bufferedObjects[i].deleteSource();
							ObjectBuffer.removeObject(bufferedObjects[i]);
							deletedSource = true;
							break;
						case LINK_TYPE:
							// A link adds the extracted object to the folder, either as a child
							// folder or as a contained object, and stores it.
							AObject resultObject = bufferedObjects[i].extractBelmemexObject(selectedFolder);
							if (resultObject instanceof Folder) {
								selectedFolder.addChild((Folder)resultObject);
							} else if (resultObject instanceof BObject) {
								selectedFolder.addObject((BObject)resultObject);
							}
							resultObject.store();
							break;
						default:
							// For any other type, only non-folder objects are pasted.
							if (!bufferedObjects[i].isFolder()) 
							bufferedObjects[i].pasteInFolder(selectedFolder);
							break;
					}
				}
				if (foldersViewer != null && !foldersViewer.getControl().isDisposed()) {
					foldersViewer.refresh();
				}
				if (deletedSource) {
					ObjectBuffer.cleanAll(); // remove all objects once one of them has been paste - cut is applied
				}
			}
		}
	}

	@Override
	public boolean isEnabled() {
		// Reading the buffer here can also clear the local map, as it does in run.
		IClipboardObject[] bufferedObjects = ObjectBuffer.getBufferObjects();
		boolean result = false;
		if (selectedFolder != null && bufferedObjects.length > 0
				&& FolderManipulationUtils.canPasteObjectsToFolder(dsAdapter, bufferedObjects, selectedFolder)) {
			result = true;
		}
		setEnabled(result);
		return result;
	}
}
