/*
 * Exports a repository Folder to disk as a directory tree. convertObjectToFile makes a directory
 * under parentDir whose name is the folder name passed through FileUtils.convertToAllowed. It
 * writes each BObject in the folder with the converter from ObjectToFileConverterFactory, and
 * createChildFolders repeats this for every visible child Folder down the hierarchy. createDir
 * never reuses an existing directory; it picks a free name with a counter suffix. The method
 * returns null when parentDir or folder is null.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.core.util.FileUtils;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.exceptions.FilePathDisallowedSymbolsException;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class FolderToDirectoryConverter implements IObjectToFileConverter {

	private Folder folder;
	
	public FolderToDirectoryConverter(Folder folder) {
		this.folder = folder;
	}
	
	
	@Override
	public File convertObjectToFile(File parentDir) throws FilePathDisallowedSymbolsException, Exception {
		
		File dir = null;
		if ( parentDir != null && folder != null ) {
			
			String folderName = folder.getName();
			String convertedFolderName = FileUtils.convertToAllowed(folderName);
			String path = parentDir.getAbsolutePath() + File.separator + convertedFolderName;
            
			dir = new File(path);
			String newName = createDir(dir);
			// dir is rebuilt from the path createDir actually made, for example ".../Reports(1)"
			// when ".../Reports" already exists, so objects are written into the new directory.
			dir = new File(newName);
			
			Collection folderObjects = folder.getObjects();
			
			String absolutePath = dir.getAbsolutePath();
			// Objects are written before child folders are created, so a failing object stops the
			// export before any subdirectory of this folder exists.
			wrapFolderObjects(folderObjects, absolutePath);
            
			createChildFolders(folder, absolutePath);			
		}
		
		return dir;
	}
	
	private void wrapFolderObjects(Collection folderObjects, String absolutePath) throws FilePathDisallowedSymbolsException, Exception {
		
		if ( folderObjects != null ) {
			
			Object object = null;				
			Iterator iter = folderObjects.iterator();
			while (iter.hasNext()) {
				 object = iter.next();
				 if (object instanceof BObject) {
					BObject bobject = (BObject) object;
					 IObjectToFileConverter converter = ObjectToFileConverterFactory.getObjectToFileConverter(bobject);
					 if ( converter != null) {
				       File file = converter.convertObjectToFile(new File(absolutePath));
				       // Each converter must hand back a file that exists on disk; otherwise the
				       // export stops with an Exception whose message is the object's toString.
				       if ( file == null || !file.exists() ) {
				    	  throw new Exception(bobject.toString());
				       }
				     }
				 }
			}
		}
	}

	private void createChildFolders(Folder folder, String rootPath) throws FilePathDisallowedSymbolsException, Exception {
		
		Object object = null;
		Collection children = folder.getVisibleChildren();
		Iterator iter = children.iterator();
		while (iter .hasNext()) {
			
			object = iter.next();
			if (object instanceof Folder ) {
				
				Folder childFolder = (Folder) object;
				// The child's name is trimmed and converted, and the path returned by createDir
				// becomes the root for the child's objects and for its own children.
				String name = childFolder.getName().trim();
				String convertedFolderName = FileUtils.convertToAllowed(name);
				String path = rootPath  + File.separator + convertedFolderName ;
				File f = new File(path);
				String newName = createDir(f);
				
				Collection folderObjects = childFolder.getObjects();
				wrapFolderObjects(folderObjects, newName);
												
				// Recursion happens only for folders that have visible children, so the depth of
				// the disk tree follows the folder hierarchy.
				if (!childFolder.getVisibleChildren().isEmpty()) {
					createChildFolders(childFolder, newName);
				} 
			}
		}
	}

	
	// Creates the directory; if the name is taken, "(n)" is appended until an unused name is found.
	private String createDir(File dir) throws FilePathDisallowedSymbolsException {
		
		String basePath = dir.getAbsolutePath();
		int count = 0;
		
		// The loop ends either when mkdirs creates the directory or when it fails on a path that
		// still does not exist; in the second case the exception below reports that path.
		while (!dir.mkdirs() && dir.exists()) {
			++count;
			// The counter is always appended to the original path, giving "A(1)", then "A(2)", and
			// never "A(1)(2)".
			dir = new File(basePath + "(" + Integer.toString(count) + ")");
		}
		
		if ( !dir.exists() ) {
			
			throw new FilePathDisallowedSymbolsException(dir.getAbsolutePath(), "");
									
		}
		
		return dir.getAbsolutePath();
	}
}
