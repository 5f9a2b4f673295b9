package com.belmemex.models.base;

import com.belmemex.core.log.Log;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A folder tree node: children come from the SubFolders relation and contained objects from
 * ObjectsInFolder. delete and move hide a folder rather than remove it.
 */
public class Folder extends AObject {
	private static final long serialVersionUID = -2988087440776992363L;
	
    public static Folder newInstance(IConnection connection){
        return (Folder)connection.newObjectInstance(Folder.class);
    }
	
	public String getName() {
		return (String)getProperty("name");
	}
	
	public void setName(String name) {
		setProperty("name", name);
	}
	
	@Override
	public void store() {
		// A non-replicable folder is stored only locally.
		if ( isReplicable().booleanValue() ) {
			super.store();
		} else {
			storeLocally();
		}
	}
	
	public void  setContainedClass(IClassDescriptor classDescriptor) {
		setProperty("className",classDescriptor.getFullName());
	}
	
	public IClassDescriptor getContainedClass() {
		String className = (String)getProperty("className");
		
		// Falls back to the BObject descriptor when the stored class name is not found.
		IClassDescriptor classDescriptor = getRepositoryDescriptor().getClassDescriptor(className);
		
		if (classDescriptor != null ) {
			return classDescriptor;
		}
		else {
			classDescriptor = getRepositoryDescriptor().getClassDescriptor(BObject.class);
			
			return classDescriptor;
		}
	}
	
	public Folder getParent() {
		return (Folder)getObjectByRelation("SubFolders", "parent");
	}
	
	public void  setParent(Folder folder) {
		setObjectByRelation("SubFolders","parent", folder);
	}
	
	
	
	public Boolean isConflictBin() {
		return (Boolean)getProperty("isConflictBin");
	}
	
	public void setConflictBin(Boolean isConflictBin) {
		setProperty("isConflictBin",isConflictBin);
	}
	
	public Boolean isVisible() {
		return (Boolean)getProperty("isVisible");
	}
	
	public void setVisible(Boolean isVisible) {
		setProperty("isVisible",isVisible);
		// Making a folder visible also makes each hidden ancestor visible and stores it locally,
		// recursively up the tree. Hiding a folder leaves parents and children unchanged, and this
		// folder itself is not stored here.
		if (isVisible) {
			Folder parent = getParent();
			if (parent != null && !parent.isVisible()) {
				parent.setVisible(true);
				parent.storeLocally();
			}
		}
	}
	
	public Boolean isReplicable() {
		return (Boolean)getProperty("isReplicable");
	}
	
	public void setReplicable(Boolean isReplicable) {
		setProperty("isReplicable",isReplicable);
	}
	
	public Collection getVisibleChildren() {
		Collection out = new ArrayList();
		Collection children = getObjectsByRelation("SubFolders", "children");
		Folder child;
		
		for ( Iterator i = children.iterator(); i.hasNext(); ) {
			child = (Folder)i.next();
			if ( child.isVisible().booleanValue() ) {
				out.add(child);
			}
		}
		
		return out;
	}
	
	public Collection getChildren(boolean showInvisible) {
		if ( showInvisible ) {
			return getObjectsByRelation("SubFolders", "children");
		} else {
			return getVisibleChildren();
		}
	}
	
	public Collection getChildren() {
		return getChildren(false);
	}
	
		
	public void addChild(Folder child) {
		addObjectByRelation("SubFolders", "children",child);
	}
	
	public void removeChild(Folder child) {
		removeObjectByRelation("SubFolders", "children",child);
	}
	
	public Collection getObjects() {
		return getObjectsByRelation("ObjectsInFolder","objects");
	}
	
	public void addObject(BObject obj) {
		addObjectByRelation("ObjectsInFolder", "objects",obj);
	}
	
	public void removeObject(BObject obj) {
		removeObjectByRelation("ObjectsInFolder", "objects",obj);
	}
	
	// the folder itself is only hidden, not removed
	public void delete(boolean shouldDeleteObjects) {
		// delete all children of the folder
		for (Folder folder: (Collection<Folder>)getChildren()) {
			folder.delete(shouldDeleteObjects);
		}

		// we should delete all objects in folder
		for (BObject bobj : (Collection<BObject>)getObjects()) {
			// With shouldDeleteObjects false, an object that is still filed in another folder
			// survives; only objects left in no folder are deleted.
			if (shouldDeleteObjects) {
				bobj.delete(true);
			} else {
				removeObject(bobj); // also updates the folder

				// we should delete objects which is not used by other folders
				if (bobj.getFolders().size() == 0) {
					bobj.delete(true);
				}
			}
		}
		// The folder is hidden and stored, not removed.
		this.setVisible(false);
		this.store();
	}
	
	public String getFullPath() {
		// Builds a backslash path from the root: root "A", child "B" and this folder "C" give
		// \A\B\C.
		String path ="\\" + getName();
		
		Folder parent = getParent();
		while(parent != null){
			path = "\\" + parent.getName() + path;
			parent = parent.getParent();
		}
		return path;		
	}
	
	/**
	 * Recursively Searches Child Folders Against ObjectId
	 * @param objectId
	 * @return
	 */
	public Folder findFolderRecursivelyById(ObjectId objectId){
		// Depth-first search over all children, hidden ones included. This folder's own id is not
		// compared, and the result is null when nothing matches.
		Folder result = null;
		for( Folder folder : (Collection<Folder>)this.getChildren(true)) {
			if (folder.getId().equals(objectId)) {
				result = folder;
				break;
			}
			else {
				result = folder.findFolderRecursivelyById(objectId);
				if (result != null) break;
			}
		}
		return result;
	}
	
	// return a unique name of new folder which shall be added to the collection of folders
	// otherwise IllegalArgumentException is thrown if folders is null
	// it is supposed that all elements of the collection are instance of Folder
	public String generateUniqueName(@SuppressWarnings("rawtypes") Collection folders) {
		if (null == folders) {
			throw new IllegalArgumentException();
		}
		
		String prefix = getConnection().getResourceFactory().getString("FOLDER_DEFAULT_PREFIX_NAME");
		
		List<String> existingNames = new ArrayList<String>();
		for (Folder folder : (Collection<Folder>) folders) {
			existingNames.add(folder.getName());
		}
		
		// Sorting is required for the binarySearch below.
		Collections.sort(existingNames);
		
		String name = prefix;
		int num=1;
		// The bare prefix is tried first, then the prefix plus 1, 2 and so on. Example: prefix
		// "New" with "New" and "New1" taken gives "New2".
		while (Collections.binarySearch(existingNames, name) >= 0) {
			name = prefix.concat(Integer.toString(num++));
		}
		
		return name;
	}
	
	
	public void setExternallyModified(Boolean externalMod) {
		setProperty("isExternallyModified",externalMod);
	}
	
	public Boolean isExternallyModified() {
		return (Boolean)getProperty("isExternallyModified");
	}
	
	
	/**
	 * unique name shall only be checked among the sibilings
	 */
	public boolean isNameUnique(String name, Collection siblings) {
		Folder sibling;
		for (Iterator i = siblings.iterator(); i.hasNext(); ) {
			sibling = (Folder)i.next();
			// This folder is skipped so that keeping its own name counts as unique; the comparison
			// ignores case.
			if ( sibling.equals(this) ) {
				continue;
			}
			
			if ( sibling.getName().equalsIgnoreCase(name) ) {
				return false;
			}
		}
		
		return true;
	}
	
	public boolean isObjectSpecific() {
		// False for the BObject fallback of getContainedClass.
		return !getContainedClass().getFullName().equals(BObject.class.getName());
	}
	@Override
	public void dump(Log log) {
		if ( log.isDebugEnabled() ) {
	
			StringBuffer text = new StringBuffer("Folder properties/relatives:\n");
			text.append("Name = " + getName()).append('\n');
			text.append("Id = " + getId()).append('\n');
			text.append("Parent = " + getParent()).append('\n');
			
			text.append("Children :").append('\n');
			for (Folder folder : (Collection<Folder>)this.getChildren(true)) {
				text.append(folder).append('\n');;
			}
			
			log.debug(text.toString());
		}
	}
	
	
	public Folder copy( Folder newParent) {
		return copy(newParent, getConnection());
	}
	
	public Folder copy( Folder newParent, IConnection conn) {

		// Only visible children are copied, recursively, together with every object. The new
		// folder is stored before its children are attached. Visibility, replicable and
		// conflict-bin flags are not copied.
		Folder newFolder = Folder.newInstance(conn);
		newFolder.setParent(newParent);
		newFolder.setName(getName());
		newFolder.setContainedClass(getContainedClass());
		newFolder.setObjectByRelation("CreatedBy", "user", getCreatedBy());	

		newFolder.store();

		// copy all children of the folder
		for (Folder folder: (Collection<Folder>)getChildren()) {
			folder.copy(newFolder, conn);
		}

		// copy all objects in folder
		for (BObject bobj : (Collection<BObject>)getObjects()) {
			BObject newObj = bobj.copy(conn);
			newFolder.addObject(newObj); // also updates the folder
			newObj.store();
		}
		
		return newFolder;
	}
	
	/**
	 * Copies the contents of the <code>toDestination</code> folder into the current folder.
	 * Child folders with the same name and contained class are merged recursively,
	 * all other child folders are copied along with their contents.
	 * 
	 * @param toDestination folder whose contents are copied into the current folder
	 */
	public void copyContent( Folder toDestination) {

		IConnection conn = getConnection();

		// copy objects
		for (BObject bobj : (Collection<BObject>)toDestination.getObjects()) {

			BObject newObj = bobj.copy(conn);

			addObject(newObj); // also updates the folder
			newObj.store();
		}

		// for child folders with same name and content type they should be merged
		for (Folder destChild : (Collection<Folder>)toDestination.getChildren()) {

			boolean mergeFolders = false;
			for (Folder srcChild: (Collection<Folder>)getChildren()) {

				// Merging needs an exact, case-sensitive name match, unlike isNameUnique.
				if (srcChild.getName().equals(destChild.getName()) &&
						srcChild.getContainedClass().getName().equals(destChild.getContainedClass().getName())) {
					mergeFolders = true;
					srcChild.copyContent(destChild);
					break;
				}
			}

			if (!mergeFolders) {
				destChild.copy(this, conn);
			}
		}
	}
	
	// create a copy of the current folder under newParent, move its children and content there,
	// then hide the current folder
	public void move( Folder newParent) {
		// The new folder uses newParent's connection, which may belong to another space.
		Folder newFolder = Folder.newInstance(newParent.getConnection());
		newFolder.setParent(newParent);
		newFolder.setName(getName());
		newFolder.setContainedClass(getContainedClass());
		newFolder.setObjectByRelation("CreatedBy", "user", getCreatedBy());	

		newFolder.store();

		// move all children of the folder
		for (Folder folder: (Collection<Folder>)getChildren()) {
			folder.move(newFolder);
		}

		// move all objects in folder
		moveContent(newFolder);

		this.setVisible(false);
		this.store();
	}
	
	public void moveContent( Folder newFolder) {
		// Spaces are compared by the string form of their ids.
		boolean differentSpace = !getConnection().getDynamicSpace().getId().toString().equals(newFolder.getConnection().getDynamicSpace().getId().toString());

		for (BObject bobj : (Collection<BObject>)getObjects()) {
			moveObject(bobj, newFolder, differentSpace);
		}

		// for child folders with same name and content type they should be merged
		for (Folder srcChild: (Collection<Folder>)getChildren()) {

			boolean mergeFolders = false;
			for (Folder destChild : (Collection<Folder>)newFolder.getChildren()) {

				if (srcChild.getName().equals(destChild.getName()) &&
						srcChild.getContainedClass().getName().equals(destChild.getContainedClass().getName())) {
					mergeFolders = true;
					srcChild.moveContent(destChild);
					break;
				}
			}

			if (!mergeFolders) {
				srcChild.move(newFolder);
			}
		}
	}

	public void moveObject(BObject bobj, Folder newFolder, boolean differentSpace) {
		// In the same space the object is relinked and kept. Across spaces it is copied through
		// the target connection and the original is deleted.
		if (!differentSpace) {
			newFolder.addObject(bobj); // also updates the folder
			removeObject(bobj); // also updates the folder
			bobj.store();

		} else {
			BObject newObj = bobj.copy(newFolder.getConnection());
			newFolder.addObject(newObj); // also updates the folder
			newObj.store();

			removeObject(bobj); // also updates the folder
			bobj.delete(true);
		}
	}
	
	/**
	 * True only for strict ancestors, so a folder is never reported as its own ancestor.
	 */
	public boolean isGrantParentOf(Folder folder) {
		if (folder.getParent() == null)
			return false;
		else if (folder.getParent().equals(this))
			return true;
		else
			return isGrantParentOf(folder.getParent());
	}
	
	
	 /**
	  * Includes hidden children recursively, unlike copy and move. A null object size counts as 0.
	  */
	 public long computeSize() {
	        long size = 0l;
	        size += computeFolderObjectsSize(this);
	        for (Folder folder : (Collection<Folder>)this.getChildren(true)) {
	            size += folder.computeSize();
	        }

	        return size;
	    }


	private long computeFolderObjectsSize(Folder folder) {
		long size = 0l;
		for (Object obj : folder.getObjects()) {
			// Entries that are not BObjects are ignored.
			if (obj instanceof BObject) {
				BObject bobj = (BObject) obj;
				Integer objectSize = bobj.getSize();
				if (objectSize != null) {
					size += objectSize;
				}
			}
		}
		return size;
	}
}
