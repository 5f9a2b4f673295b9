/*
 * Public-field value object mirroring a folder: its name, contained class name, subfolder and
 * parent links, contained objects, and flags that default to visible and replicable, not
 * externally modified, and not a conflict bin.
 */
package com.belmemex.models.base;

import com.belmemex.repository.ObjectId;

import java.util.Collection;

public class FolderVO extends AObjectVO {
	public String name;
	public String className;
	public Collection childrenBySubFolders;
	public ObjectId parentBySubFolders__id;
	public FolderVO parentBySubFolders;
	public Collection objectsByObjectsInFolder;	
	public Boolean isExternallyModified = new Boolean(false);
	public Boolean isReplicable = true;
	public Boolean isConflictBin = false;
	public Boolean isVisible = true;
}
