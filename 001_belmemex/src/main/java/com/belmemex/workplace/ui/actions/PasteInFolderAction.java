/*
 * Tracks the folder chosen in a tree selection and, when run, adds each buffered BObject to that
 * folder, stores it and records a statistic for it. isEnabled gates this: it needs a folder,
 * Create permission on each buffered object's class, a class match unless the folder holds plain
 * BObject, and a non-empty buffer.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IPermissionManager;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.ObjectBuffer;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Paste object to folder action - pastes the objects held in the object buffer
 * into the selected folder.
 *
 */
public class PasteInFolderAction extends FoldersTreeAction {

	/** Selected folder, that object shold be pastet to */
	private Folder selectedFolder;
	
	public PasteInFolderAction(IDynamicSpaceAdapter dsAdapter) {
		super(dsAdapter);
		setText(WorkplacePlugin.getResourceString("PasteInFolderAction.label")); //$NON-NLS-1$
	};

	public void setSelection(IStructuredSelection selection) {
		
		if (selection == null || selection.isEmpty()) {
			
			selectedFolder = null;
		} else {
			
			// Only the first selected element is used, and it is cast to Folder.
			selectedFolder = (Folder) selection.getFirstElement();
		}
	}

	public void run() {
		
		if (selectedFolder != null) {
			dsAdapter.getConnection();
			try {
				Object[] objects = ObjectBuffer.getObjects();
				for (int i = 0; i < objects.length; i++) {
					if (objects[i] instanceof BObject) {
						BObject obj = (BObject) objects[i];
						// Objects are added and stored one at a time, so an exception ends the
						// loop with earlier objects already stored and later ones untouched.
						selectedFolder.addObject(obj);

						obj.store();
						WPStatisticService.getInstance().operate("Assign object to folder");
					}
				}
			} catch (Exception e) {
				WorkplacePlugin.handleException("Error has occured", e, true);
			}	
		}
	}
	
	/**
	 * Checks if user has permit to paste all objects contained into the objects buffer
	 * to the selected folder
	 */
	public boolean isEnabled() {
		
		if (selectedFolder != null) {
			
			Object[] objects = ObjectBuffer.getObjects();
			
			IPermissionManager permissionManager = dsAdapter.getConnection().getPermissionManager();
			for (int i = 0; i < objects.length; i++) {

				// A single object whose class lacks Create permission disables the whole paste.
				if (!permissionManager.isPermitted(((BObject) objects[i]).getClassDescriptor().getName(), "Create")) {
					setEnabled(false);
					return false;
				}
			}
			IRepositoryDescriptor repDescriptor = dsAdapter.getConnection().getRepositoryDescriptor();
			// A folder whose contained class is the BObject descriptor accepts objects of any
			// class; otherwise each object's class descriptor must equal the folder's contained
			// class.
			if (!selectedFolder.getContainedClass().equals(repDescriptor.getClassDescriptor(BObject.class))) {
			
				for (int i = 0; i < objects.length; i++) {
					
					if (!repDescriptor.getClassDescriptor(objects[i].getClass()).equals(selectedFolder.getContainedClass())) {
						setEnabled(false);
						return false;
					}
				}
			}

			// Both loops pass on an empty buffer, so this check is what disables pasting nothing.
			boolean enabled = ObjectBuffer.getObjects().length != 0;
			setEnabled(enabled);
			return enabled;
		} else {
			setEnabled(false);
			return false;
		}
		
	}
}
