/*
 * Chooses a disk-to-repository converter: directories get FileToFolderConverter, names ending in
 * ".xml" get XMLFileToBObjectConverter, other files get FileToDocumentConverter, and a null file
 * yields null.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.Folder;

import java.io.File;

public class FileToObjectConverterFactory {

	public static IFileToObjectConverter getFileToObjectConverter(File file, Folder destFolder) {
		
		IFileToObjectConverter converter = null;
		
		if ( file != null ) {
			if ( file.isDirectory() ) {
				converter = new FileToFolderConverter(file, destFolder);
			}
			else {
				if ( !file.getName().endsWith(".xml") ) {
					converter  = new FileToDocumentConverter(file, destFolder);
				}
				else {
					converter  = new XMLFileToBObjectConverter(file, destFolder);
				}
			}
		}
		return converter;
	}
}
