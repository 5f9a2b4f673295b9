package com.belmemex.models.base;

import com.belmemex.repository.ObjectId;

import java.util.Collection;
import java.util.Date;

/**
 * 
 * BObjectVO::
 * This is a base value object for model objects, which
 * can be placed into folders.
 */

public class BObjectVO extends AObjectVO
{
	public Collection foldersByObjectsInFolder;

	public Collection attachAByAttachments;
	
	public Collection attachBByAttachments;

	/**
	 * New value objects start as not externally modified with size 0; the conflict fields stay
	 * null until set.
	 */
	public Boolean isExternallyModified = new Boolean(false);

	public Integer size = new Integer(0);

	public ObjectId conflictObjectId;

	public String conflictCreatorId;

	public Date conflictTime;

	public ObjectId originalFolderId;

	public Integer conflictType;
}
