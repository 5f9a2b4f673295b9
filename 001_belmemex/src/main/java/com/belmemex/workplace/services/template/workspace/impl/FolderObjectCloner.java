/*
 * Clones a folder by creating a new one on the connection that copies only its name and contained
 * class, not its contents.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;

public class FolderObjectCloner extends AbstractObjectCloner {
	
	@Override
	public void setSourceObject(IObject srcObject) {
		
		// Any non-folder source is stored as null, so getClonedObject then returns null; the
		// constructor's Folder parameter enforces the same rule at creation.
		if (srcObject instanceof Folder)
			super.setSourceObject(srcObject);
		else
			super.setSourceObject(null);
	}
	

	public FolderObjectCloner(Folder srcObject, IConnection conn) {
		super(srcObject, conn);
	}

	@Override
	public AObject getClonedObject() {
		
		IObject src = getSourceObject();
		IConnection conn = getConnection();
		if (src == null || conn == null) return null;
		Folder srcFolder, dstFolder;
		srcFolder = (Folder)src;
		dstFolder = Folder.newInstance(conn);
		dstFolder.setContainedClass(srcFolder.getContainedClass());
		dstFolder.setName(srcFolder.getName());
		
		return dstFolder;
	}
	

}
