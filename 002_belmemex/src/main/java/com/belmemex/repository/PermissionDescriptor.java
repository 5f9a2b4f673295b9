package com.belmemex.repository;

import com.belmemex.repository.util.JavaLexicalStructure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class provides the descriptor of permission.
 */
public class PermissionDescriptor extends FullNamedDescriptor
{
	/**
	 * The repository descriptor reference.
	 */
	private RepositoryDescriptor repositoryDescriptor;

	/**
	 * The map of permission operation descriptors (key is the name of permission operation).
	 */
	private Map items;

	/**
	 * The constructor.
	 * @param repositoryDescriptor The reference on the repository descriptor.
	 */
	public PermissionDescriptor (RepositoryDescriptor repositoryDescriptor) {
		// There is no null check here; checkName and setName call into this repository descriptor,
		// so a permission needs one before it can be named.
		this.repositoryDescriptor = repositoryDescriptor;
		// Keyed by each item's current name; refreshPermissionItemName keeps the key in step after
		// an item is renamed. HashMap keeps no order, so item arrays and saved XML follow hash
		// order, not load or insertion order.
		this.items = new HashMap ();
	}

	/**
	 * Gets the map of permission operation descriptor.
	 * @return The map of permission operation descriptor (key is the name of permission operation).
	 */
	public Map getPermissionItemsMap () {
		// Returns the live map, so changes made through it skip name validation and do not mark
		// the permission modified.
		return this.items;
	}

	/**
	 * Gets the permission operation descriptors.
	 * @return The permission operation descriptors.
	 */
	public PermissionItemDescriptor [] getPermissionItems () {
		// Builds a new array on each call; a permission without items gives a zero-length array.
		Object [] objects = this.items.values ().toArray ();
		PermissionItemDescriptor [] permissionItems = new PermissionItemDescriptor [objects.length];
		for (int i = 0; i < objects.length; ++i)
			permissionItems [i] = (PermissionItemDescriptor)objects [i];
		return permissionItems;
	}

	/**
	 * Gets the repository descriptor reference.
	 * @return The repository descriptor reference.
	 */
	public RepositoryDescriptor getRepositoryDescriptor () {
		return this.repositoryDescriptor;
	}

	/**
	 * Gets the permission operation descriptor by its name.
	 * @param name The name of the permission operation.
	 * @return The permission operation descriptor.
	 */
	public PermissionItemDescriptor getPermissionItemDescriptor (String name) {
		// Returns null when no item has that name.
		return (PermissionItemDescriptor)this.items.get (name);
	}

	/**
	 * Gets the tag name of the descriptor.
	 * @return The tag name of the descriptor.
	 */
	public String getTagName () {
		return "permission";
	}

	/**
	 * Gets the tag name to create the resource string.
	 * @return The tag name of the descriptor to create the resource string.
	 */
	protected String getStringResourceTagName () {
		return "permission";
	}

	/**
	 * Checks the name of permission (if the new name is wrong then exception is generated).
	 * @param name The checked name of permission.
	 * @throws RepositoryException General exception.
	 */
	public void checkName (String name) throws RepositoryException {
		// Keeping the current name always passes; any other name must pass
		// JavaLexicalStructure.checkValid and be unused by the repository's other permissions.
		if (this.getName () == null || !this.getName ().equals (name)) {
			JavaLexicalStructure.checkValid (name);
			if (this.getRepositoryDescriptor ().containsPermissionDescriptor (name))
				throw RepositoryException.generate ("PERMISSION_EXIST", new String [] {name, this.getRepositoryDescriptor ().getName ()});
		}
	}

	/**
	 * Checks the permission operation is already exists.
	 * @param name The name of permission operation.
	 * @return 'true' if the permission operation presents in the permission; elsewhere - 'false'.
	 */
	public boolean containsPermissionItemDescriptor (String name) {
		return this.items.containsKey (name);
	}

	/**
	 * Sets the caption of the permission.
	 * @param caption The caption of permission.
	 * @throws RepositoryException General exception.
	 */
	public void setCaption (String caption) throws RepositoryException {
		super.setCaption (caption);
		markModified (this);
	}

	/**
	 * Sets the caption of the permission for some language.
	 * @param caption The caption of the permission.
	 * @param language The language for the caption.
	 * @throws RepositoryException General exception.
	 */
	public void setCaption (String caption, LanguageDescriptor language) throws RepositoryException {
		super.setCaption (caption, language);
		markModified (this);
	}

    /**
     * Sets the permission name.
     * @param name The name of the permission.
     * @throws RepositoryException General exception.
     */
	public void setName (String name) throws RepositoryException {
		// Setting the same name again does nothing and does not mark the permission modified. Both
		// checks run before anything changes, so a rejected name leaves items and string keys
		// untouched.
		if (this.getName () == null || !this.getName ().equals (name)) {
			JavaLexicalStructure.checkValid (name);
			if (this.getRepositoryDescriptor ().containsPermissionDescriptor (name))
				throw RepositoryException.generate ("PERMISSION_EXIST", new String [] {name, this.getRepositoryDescriptor ().getName ()});
			String oldName = this.getName ();
			// Item string keys embed the permission name, so they are moved only when there was a
			// real old name; a first naming (null or empty) has nothing to move.
			if (oldName != null && !oldName.equals ("")) {
				// update the names of permission operations
				Object [] objects = this.items.values ().toArray ();
				for (int i = 0; i < objects.length; ++i) {
					PermissionItemDescriptor permissionItem = (PermissionItemDescriptor)objects [i];
					permissionItem.changePermissionName (oldName, name);
				}
			}
			super.setName (name);
			// Runs after super.setName and passes the old name, so the repository can find the
			// entry still filed under it; skipped on a first naming.
			if (oldName != null) this.getRepositoryDescriptor ().refreshPermissionName (oldName);
			markModified (this);
		}
	}

	/**
	 * The loading of the permission from the XML element.
	 * @param element The XML element with description of the permission.
	 * @throws RepositoryException General exception.
	 */
	protected void load (Element element) throws RepositoryException {
		super.load (element);

		// getElementsByTagName matches descendants at any depth, in document order. Items are
		// keyed by name, so a later element with the same name replaces an earlier one.
		NodeList elements = element.getElementsByTagName ("permission-item");
		for (int i = 0; i < elements.getLength (); ++i) {
			PermissionItemDescriptor permissionItem = new PermissionItemDescriptor (this);
			permissionItem.load ((Element)elements.item (i));
			this.items.put (permissionItem.getName (), permissionItem);
		}
	}

	/**
	 * The saving of the permission description to the XML element.
	 * @param element The XML element to save the description of the permission.
	 * @throws RepositoryException General exception.
	 */
	protected void save (Element element) throws RepositoryException {
		super.save (element);

		// The order of the written permission-item elements follows HashMap iteration and can
		// differ from the order they were loaded in.
		Iterator iterator = this.items.keySet ().iterator ();
		while (iterator.hasNext ()) {
			PermissionItemDescriptor permissionItem = (PermissionItemDescriptor)this.items.get (iterator.next ());
			Element elementPermissionItem = element.getOwnerDocument ().createElement ("permission-item");
			element.appendChild (elementPermissionItem);
			permissionItem.save (elementPermissionItem);
		}
	}

    /**
     * Adds the permission operation. This method generates name of the permission operation.
     * @return The permission operation descriptor.
     * @throws RepositoryException General exception.
     */
	public PermissionItemDescriptor addPermissionItem () throws RepositoryException {
		// Picks the lowest free number from 1: with NewPermissionItem1 and NewPermissionItem3
		// present, the result is NewPermissionItem2.
		int count = 1;
		while (this.containsPermissionItemDescriptor (new String ("NewPermissionItem" + count)))
			count++;
		return this.addPermissionItem (new String ("NewPermissionItem" + count));
	}

    /**
     * Adds the permission operation by given name. However, if the name is not valid then exception is generated.
     * @param name The name of the permission operation.
     * @return The permission operation descriptor.
     * @throws RepositoryException General exception.
     */
	public PermissionItemDescriptor addPermissionItem (String name) throws RepositoryException {
		PermissionItemDescriptor permissionItem = new PermissionItemDescriptor (this);
		// The new item is not in the map yet and has no old name, so no re-keying happens; an
		// invalid or taken name throws before the map changes.
		permissionItem.setName (name);
		// The caption starts out equal to the name.
		permissionItem.setCaption (name);
		this.items.put (permissionItem.getName (), permissionItem);
		markModified (this);
		return permissionItem;
	}

	/**
	 * Deletes the permission operation from the permission.
	 * @param permissionItem The permission operation.
	 */
	public void deletePermissionItem (PermissionItemDescriptor permissionItem) {
		// Only the name is compared; if it is not a key, nothing is removed, disposed or marked
		// modified.
		if (this.containsPermissionItemDescriptor (permissionItem.getName ())) {
			this.items.remove (permissionItem.getName ());
			permissionItem.dispose ();
			markModified (this);
		}
	}

	/**
	 * Refreshes the key of permission operation map with the new name.
	 * @param name The old name of the permission operation.
	 * @throws RepositoryException General exception.
	 */
	public void refreshPermissionItemName (String name) throws RepositoryException {
		// Called with the item's old name after the item has been renamed. Example: an item
		// renamed from Read to View is removed from key Read and put back under View. An unknown
		// old name does nothing.
		if (this.containsPermissionItemDescriptor (name)) {
			PermissionItemDescriptor permissionItem = this.getPermissionItemDescriptor (name);
			this.items.remove (name);
			this.items.put (permissionItem.getName (), permissionItem);
		}
	}

	/**
	 * Disposes the loaded descriptors that are belonged to the permission descriptor.
	 */
	protected void dispose () {
		// Iterates a snapshot array rather than the map itself; the items are disposed before this
		// descriptor.
		Object [] objects = this.getPermissionItems ();
		for (int i = 0; i < objects.length; ++i)
			((PermissionItemDescriptor)objects [i]).dispose ();
		super.dispose ();
	}
}
