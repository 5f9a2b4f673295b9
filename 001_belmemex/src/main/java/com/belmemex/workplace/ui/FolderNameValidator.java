/*
 * Checks a proposed folder name for a JFace input dialog and returns an error text, or null when
 * the name is acceptable. isValid runs the subclass's uniqueness check, then the blank and length
 * check, then the ampersand rule, and stops at the first message. Subclasses read the folder and
 * its neighbour collection, set through the accessors, to judge uniqueness.
 */
package com.belmemex.workplace.ui;

import java.text.MessageFormat;
import java.util.Collection;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Validates names of belmemex folders.
 *
 * Compares names of child foders of same parent
 */
public abstract class FolderNameValidator<T> implements IInputValidator {
	protected T folder;
	protected Collection<T> neighbours;

	public T getFolder() {
		return folder;
	}

	public void setFolder(T folder) {
		this.folder = folder;
	}

	public void setFolders(Collection<T> folders) {
		this.neighbours = folders;
	}

	public Collection<T> getFolders() {
		return this.neighbours;
	}

	/**
	 * Uniqueness runs before the null and blank check, so validateUnique receives the raw name,
	 * which may be null or blank.
	 */
	public final String isValid(String name) {
		String res = validateUnique(name);
		if(res != null){
			return res;
		}
		res = validateLength(name);
		if(res != null){
			return res;
		}
		return validateSymbols(name);
	}

	protected abstract String validateUnique(String name);

	protected String validateLength(String name) {
		if (name == null || name.trim().length() == 0)
			return WorkplacePlugin.getResourceString("RenameAction.empty.message");
		else if (name.trim().length() > 255) {
			return java.text.MessageFormat.format(WorkplacePlugin.getResourceString("RenameAction.long.name.error.message"), "255");
		}

		return null;
	}

	protected String validateSymbols(String name) {
		int index = name.indexOf('&');
		if (index >= 0)
			return WorkplacePlugin.getResourceString("AddFolderDialog.nameAmpersant");

		return null;
	}
}
