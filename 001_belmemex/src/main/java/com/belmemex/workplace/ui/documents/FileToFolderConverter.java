/*
 * Imports a directory tree from disk as repository folders. convertFileToObject goes on only when
 * the source file and parent folder are non-null and the file exists and is a directory.
 * copyFilesAndFolders then creates and stores a Folder named after the directory under the given
 * parent. It recurses into each entry with the new folder as parent, so the disk hierarchy is
 * rebuilt level by level. Only the top new folder is returned, and null when the checks fail.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;

import java.io.File;

public class FileToFolderConverter implements IFileToObjectConverter {

	private File sourceFile;
	private Folder parentFolder;

	public FileToFolderConverter(File sourceFile, Folder parentFolder) {
		this.sourceFile = sourceFile;
		this.parentFolder = parentFolder;
	}
	
	public IObject convertFileToObject() {
		
		IObject folder = null;
		if ( sourceFile != null && parentFolder != null && sourceFile.exists() ) {
			
			if ( sourceFile.isDirectory() ) {
				folder = copyFilesAndFolders(sourceFile, parentFolder);
			}
		}
		return folder;
	}

	private IObject copyFilesAndFolders(File file, Folder parentFolder) {
		
       Folder newFolder = null;
		if(file.isDirectory()){
           String files[] = file.list();
           IConnection connection = parentFolder.getConnection();
           Folder area = Folder.newInstance(connection);
           area.setName(file.getName());
           area.setParent(parentFolder);
           area.setContainedClass( connection.getRepositoryDescriptor().getClassDescriptor( BObject.class ) );
           area.store();
           if ( newFolder == null ) {
        	   newFolder = area;
           }
           // File.list() can return null when the directory cannot be read, and the loop guard
           // then skips the children instead of failing.
           for (int i = 0; files != null && i < files.length; i++){
        	   copyFilesAndFolders(new File(file.getAbsolutePath() + File.separator + files[i]), area);
           }
		}
		else{
			// A plain file inside the tree goes through the factory, which picks the XML or
			// document converter by name; the created object is not returned.
			FileToObjectConverterFactory.getFileToObjectConverter(file, parentFolder).convertFileToObject();
		}
		return newFolder;
	}
}
