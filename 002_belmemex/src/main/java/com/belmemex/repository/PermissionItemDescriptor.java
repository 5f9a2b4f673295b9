package com.belmemex.repository;

import com.belmemex.repository.util.JavaLexicalStructure;

/**
 * This class provides the descriptor of permission operation.
 */
public class PermissionItemDescriptor extends FullNamedDescriptor
{
	/**
	 * The permission descriptor reference.
	 */
	private PermissionDescriptor permissionDescriptor;

	/**
	 * The constructor.
	 * @param permissionDescriptor The reference on the permission descriptor.
	 */
	public PermissionItemDescriptor (PermissionDescriptor permissionDescriptor) {
		// The parent must be set: the name checks, the repository lookup and the resource tag all
		// go through it.
		this.permissionDescriptor = permissionDescriptor;
	}

	/**
	 * Gets the permission descriptor.
	 * @return The permission descriptor.
	 */
	public PermissionDescriptor getPermissionDescriptor () {
		return this.permissionDescriptor;
	}

	/**
	 * Gets the repository descriptor.
	 * @return The repository descriptor.
	 */
	public RepositoryDescriptor getRepositoryDescriptor () {
		return this.getPermissionDescriptor ().getRepositoryDescriptor ();
	}

	/**
	 * Gets the tag name of the descriptor.
	 * @return The tag name of the descriptor.
	 */
	public String getTagName () {
		return "permission-item";
	}

	/**
	 * Gets the tag name to create the resource string.
	 * @return The tag name of the descriptor to create the resource string.
	 */
	protected String getStringResourceTagName () {
		// The tag carries the owning permission's name in upper case, e.g. permission docs gives
		// permission-item_DOCS, which is why a permission rename has to move these keys. The
		// permission must already have a name.
		return "permission-item" + "_" + this.getPermissionDescriptor ().getName ().toUpperCase ();
	}

	/**
	 * Changes the permission name (it is separated as a part of full name of the permission operation).<p>
	 * NOTE: It is using only from the permission descriptor.
	 * @param oldPermissionName The old name of the permission (for which the operation belongs).
	 * @param newPermissionName The new name of the permission (for which the operation belongs).
	 */
	protected void changePermissionName (String oldPermissionName, String newPermissionName) {
		LanguageDescriptor [] languages = this.getRepositoryDescriptor ().getLanguages ();
		for (int i = 0; i < languages.length; ++i) {
		    // Renames the key in every language's string resource. Example: item read, permission
		    // docs renamed to files: S_PERMISSION-ITEM_DOCS_READ becomes
		    // S_PERMISSION-ITEM_FILES_READ.
		    this.getRepositoryDescriptor ().getStringResource (languages [i]).renameStringKey ("S_" + this.getTagName ().toUpperCase () + "_" + oldPermissionName.toUpperCase () + "_" + this.getName ().toUpperCase (), "S_" + this.getTagName ().toUpperCase () + "_" + newPermissionName.toUpperCase () + "_" + this.getName ().toUpperCase ());
		}
		markModified (this);
	}

	/**
	 * Checks the name of permission operation (if the new name is wrong then exception is generated).
	 * @param name The checked name of permission operation.
	 * @throws RepositoryException General exception.
	 */
	public void checkName (String name) throws RepositoryException {
		// Same rules as setName, without changing anything.
		if (this.getName () == null || !this.getName ().equals (name)) {
			JavaLexicalStructure.checkValid (name);
			if (this.getPermissionDescriptor ().containsPermissionItemDescriptor (name))
				throw RepositoryException.generate ("PERMISSIONOPERATION_EXIST", new String [] {name, this.getPermissionDescriptor ().getName ()});
		}
	}

	/**
	 * Sets the caption of the permission operation.
	 * @param caption The caption of permission operation.
	 * @throws RepositoryException General exception.
	 */
	public void setCaption (String caption) throws RepositoryException {
		super.setCaption (caption);
		markModified (this);
	}

	/**
	 * Sets the caption of the permission operation for some language.
	 * @param caption The caption of the permission operation.
	 * @param language The language for the caption.
	 * @throws RepositoryException General exception.
	 */
	public void setCaption (String caption, LanguageDescriptor language) throws RepositoryException {
		super.setCaption (caption, language);
		markModified (this);
	}

    /**
     * Sets the name of permission operation.
     * @param name The name of the permission operation.
     * @throws RepositoryException General exception.
     */
	public void setName (String name) throws RepositoryException {
		if (this.getName () == null || !this.getName ().equals (name)) {
			JavaLexicalStructure.checkValid (name);
			if (this.getPermissionDescriptor ().containsPermissionItemDescriptor (name))
				throw RepositoryException.generate ("PERMISSIONOPERATION_EXIST", new String [] {name, this.getPermissionDescriptor ().getName ()});
			// oldName is null on a first naming, as in PermissionDescriptor.addPermissionItem,
			// where the item is not yet in the parent map and there is nothing to re-key.
			String oldName = this.getName ();
			super.setName (name);
			// Must follow super.setName: the parent removes the old key and files the item again
			// under getName().
			if (oldName != null) this.getPermissionDescriptor ().refreshPermissionItemName (oldName);
			markModified (this);
		}
	}
}
