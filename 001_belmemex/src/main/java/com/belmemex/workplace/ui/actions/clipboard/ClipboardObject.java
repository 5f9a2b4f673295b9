/*
 * Wraps one model object placed on the clipboard together with its operation type, the folder it
 * came from, and the model name, provider, version and class descriptor name captured at
 * construction. Paste and delete act on the wrapped object: pasteInFolder makes a copy in the
 * target folder's connection, and deleteSource removes the original. The folder checks let callers
 * compare the held folder with a paste target.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.WPStatisticService;

public class ClipboardObject implements IClipboardObject {
	
	// fields
	private AObject object;
	private ClipboardType type;
	private Folder sourceFolder;
	
	// global space info
	private String modelName;
	private String modelProvider;
	private String modelVersion;
	
	// model classes
	private String classDescriptorFullName;
	
	// ctors
	public ClipboardObject(AObject object, Folder sourceFolder) {
		this.object = object;
		this.sourceFolder = sourceFolder;
		
		// The constructor dereferences object, its connection and its class descriptor, so object
		// must not be null here; the model fields stay null when the connection has no dynamic
		// space.
		DynamicSpace dynamicSpace = object.getConnection().getDynamicSpace();
		if (dynamicSpace != null) {
			GlobalSpaceInfo globalSpaceInfo = SpacesService.getInstance()
					.getDynamicSpaceAdapterById(dynamicSpace.getId()).getGlobalSpaceAdapter().getGlobalSpaceInfo();
			modelName = globalSpaceInfo.getModelName();
			modelProvider = globalSpaceInfo.getModelProvider();
			modelVersion = globalSpaceInfo.getModelVersion();
		}
		
		classDescriptorFullName = object.getClassDescriptor().getFullName();
	}
	
	// getters	
	public String getClassDescriptorFullName() {
		return classDescriptorFullName;
	}
	
	public String getModelName() {
		return modelName;
	}
	
	public String getModelProvider() {
		return modelProvider;
	}
	
	public String getModelVersion() {
		return modelVersion;
	}
	
	public ClipboardType getType() {
		return type;
	}
	
	public void setType(ClipboardType type) {
		this.type = type;
	}

	/**
	 * The folder argument is ignored, and the same wrapped instance is returned rather than a
	 * copy.
	 */
	public AObject extractBelmemexObject(Folder currentFolder) {	
		return object;
	}

	public String getObjectId() {
		// Gives an empty string instead of null when no object is held; getSourceDynamicSpaceId
		// below does the same when there is also no dynamic space.
		return (object != null ? object.getId().toString() : "");
	}
	
	public String getSourceDynamicSpaceId() {
		return (object != null && object.getConnection().getDynamicSpace() != null
				? object.getConnection().getDynamicSpace().getId().toString() : "");
	}

	public Folder getSourceFolder() {
		return sourceFolder;
	}
	
	public void setSourceFolder(Folder sourceFolder) {
		this.sourceFolder = sourceFolder;
	}

	/****************************************************************
	 * if object is a Folder that is equal to folder or is a
	 * grant-parent of folder return true
	 ****************************************************************/
	public boolean isHierarchyPredecessorOf(Folder folder) {		
		boolean result = false;
		
		// Objects that are not folders always give false, here and in isEqualTo.
		if (isFolder()) {
			Folder srcFolder = (Folder) object;
			result = srcFolder.isGrantParentOf(folder) || srcFolder.equals(folder);
		}		
		return result;
	}
	
	// return true if object is equal to folder
	public boolean isEqualTo(Folder folder) {		
		boolean result = false;
		
		if (isFolder()) {
			Folder srcFolder = (Folder) object;
			result = srcFolder.equals(folder);
		}	
		return result;
	}

	public boolean isFolder() {
		boolean result = false;
		
		if (object != null) {
			if (object instanceof Folder) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * A folder copies itself into the target, while a BObject copy is made in the target's
	 * connection, added to the folder and then stored, and only that branch counts the statistic.
	 * Other kinds of AObject are not pasted.
	 */
	public void pasteInFolder(Folder folder) {
		if (object != null) {
			if (object instanceof Folder) {				
				((Folder) object).copy(folder, folder.getConnection());
			} else if(object instanceof BObject) {
				BObject pastedObject = ((BObject)object).copy(folder
						.getConnection());
				folder.addObject(pastedObject);
				pastedObject.store();
				WPStatisticService.getInstance().operate("Assign object to folder");
			}
		}
	}
	
	/**
	 * Folders and BObjects pass different flags to delete; any other kind of object is left in
	 * place.
	 */
	public void deleteSource() {
		if (object != null) {
			if (object instanceof Folder) {
				((Folder) object).delete(false);
			} else if (object instanceof BObject) {
				((BObject) object).delete(true);
			}
		}
	}

	public Object getSourceObject() {
		return object;
	}

	public String getName() {
		String name = "";		
		if (object != null) {
			name = object.toString();
		}
		return name;
	}

	public boolean isLocalObject() {
		/***********************************************
		 * the method hasn't got relevant information
		 **********************************************/
		return true;
	}
	
	/**
	 * Unlike getName, which gives an empty string when no object is held, this reads object
	 * directly.
	 */
	@Override
	public String toString() {
		return object.toString();
	}
}
