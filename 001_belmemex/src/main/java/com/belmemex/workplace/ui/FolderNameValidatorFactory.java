/*
 * Builds the two concrete name validators: one asks a Folder whether a trimmed name is unique
 * among the given folders, and the other checks a plain collection of existing names.
 */
package com.belmemex.workplace.ui;

import com.belmemex.models.base.Folder;

import java.util.Collection;

public class FolderNameValidatorFactory {
	public static FolderNameValidator<Folder> create(Folder f, Collection<Folder> folders) {
		return new FoldersValidator(f, folders);
	}

	public static FolderNameValidator<String> create(Collection<String> names) {
		return new StringsValidator(names);
	}

	private static class FoldersValidator extends FolderNameValidator<Folder> {
		public FoldersValidator(Folder folderIn, Collection<Folder> foldersIn) {
			folder = folderIn;
			neighbours = foldersIn;
		}

		protected String validateUnique(String name) {
			// The name is trimmed before checking, so surrounding spaces can't make a duplicate
			// look new.
			if (!folder.isNameUnique(name.trim(), neighbours))
				return WorkplacePlugin.getResourceString("AddFolderDialog.nameIsNotUnique");
			return null;
		}
	}

	private static class StringsValidator extends FolderNameValidator<String> {
		public StringsValidator(Collection<String> namesIn) {
			neighbours = namesIn;
		}

		protected String validateUnique(String name) {
			// This is an exact match with no trimming, so " foo" passes when "foo" already exists.
			if (neighbours.contains(name)) {
				return WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.nameExistsError");
			}
			return null;
		}
	}
}
