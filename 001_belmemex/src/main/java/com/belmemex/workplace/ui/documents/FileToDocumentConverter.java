/*
 * Imports an existing file into a folder by handing its absolute path to NewDocumentLoader.
 * convertFileToObject returns null in every case and does nothing when the file or folder is null
 * or the file is missing.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;

import java.io.File;

public class FileToDocumentConverter implements IFileToObjectConverter {
	private File sourceFile;
	private Folder parentFolder;

	public FileToDocumentConverter (File sourceFile, Folder parentFolder) {
		this.sourceFile = sourceFile;
		this.parentFolder = parentFolder;
	}
	
	@Override
	public IObject convertFileToObject() {
		IObject mObject = null;
		if (sourceFile != null && parentFolder != null && sourceFile.exists()) {
			NewDocumentLoader.getInstance().addFiles(parentFolder, new String[]{sourceFile.getAbsolutePath()});
		} 
		
		return mObject;
	}

	
}
