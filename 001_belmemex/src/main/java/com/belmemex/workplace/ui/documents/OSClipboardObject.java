/*
 * Clipboard entry that wraps a file or directory from the operating system rather than a
 * repository object. Pasting, through extractBelmemexObject or pasteInFolder, hands the file to
 * the converter that FileToObjectConverterFactory picks for the destination folder. The model and
 * type getters return the constructor values. The repository-related members return empty strings,
 * null or false, and setSourceFolder does nothing. deleteSource removes the wrapped file or
 * directory from disk.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.core.util.FileUtils;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.ui.actions.clipboard.ClipboardType;
import com.belmemex.workplace.ui.actions.clipboard.IClipboardObject;

import java.io.File;

public class OSClipboardObject implements IClipboardObject {

	private File sourceFile;
	private String classDescriptorFullName;
	private String modelName;
	private String modelProvider;
	private String modelVersion;
	private ClipboardType type;

	public OSClipboardObject( File sourceFile, String classDescriptorFullName, String modelName, String modelProvider, String modelVersion, ClipboardType type ) {
		
		this.sourceFile = sourceFile;
		this.classDescriptorFullName = classDescriptorFullName;
		this.modelName = modelName;
		this.modelProvider = modelProvider;
		this.modelVersion = modelVersion;
		this.type = type;
	}
	
	
	@Override
	public AObject extractBelmemexObject(Folder destFolder) {
		
		// The factory returns null only for a null source file, and the converter is used here
		// without a check.
		IFileToObjectConverter fileToBelmemexObjectConverter = FileToObjectConverterFactory.getFileToObjectConverter( sourceFile, destFolder );
		IObject iObject = fileToBelmemexObjectConverter.convertFileToObject();		
		AObject aObject = null;
		// The converted object is returned only when it is an AObject; any other result gives
		// null.
		if ( iObject != null && iObject instanceof AObject ) {
		   aObject = (AObject) iObject;
		}
		return aObject;
	}

	@Override
	public String getClassDescriptorFullName() {
		
		return classDescriptorFullName;
	}

	@Override
	public String getModelName() {
		
		return this.modelName;
	}

	@Override
	public String getModelProvider() {
		
		return this.modelProvider;
	}

	@Override
	public String getModelVersion() {
		
		return this.modelVersion;
	}

	@Override
	public String getName() {
		
		// Only the last path element is returned, without its directories.
		return this.sourceFile.getName();
	}

	@Override
	public String getObjectId() {
		
		// The wrapped file has no repository object id, so an empty string is returned.
		return "";
	}

	@Override
	public String getSourceDynamicSpaceId() {
		
		return "";
	}

	@Override
	public Folder getSourceFolder() {
		return null;
	}
		
	@Override
	public ClipboardType getType() {
		
		return type;
	}

	@Override
	public boolean isFolder() {
		// Decided by the file on disk at call time, so a path that no longer exists reports false.
		if ( sourceFile.isDirectory() ) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void setSourceFolder(Folder folder) {
	}

	@Override
	public boolean isHierarchyPredecessorOf(Folder folder) {
	
		return false;
	}

	@Override
	public boolean isEqualTo(Folder folder) {
		
		return false;
	}

	public void setType(ClipboardType type) {
		this.type = type;
	}

	/**
	 * The created object is discarded, and a null converter, which comes from a null source file,
	 * makes this a no-op.
	 */
	public void pasteInFolder(Folder destFolder) {
		IFileToObjectConverter fileToBelmemexObjectConverter = FileToObjectConverterFactory.getFileToObjectConverter( sourceFile, destFolder );
		if (fileToBelmemexObjectConverter != null){
			fileToBelmemexObjectConverter.convertFileToObject();
		}
	}

	/**
	 * Directories are removed through FileUtils.deleteDirectory and plain files through
	 * File.delete, whose result is ignored. A null or missing file leaves nothing to do.
	 */
	public void deleteSource() {
		if ( this.sourceFile != null && this.sourceFile.exists() ) {
			if ( this.sourceFile.isDirectory() ) {
				FileUtils.getInstance().deleteDirectory( sourceFile );
			}
			else {
				this.sourceFile.delete();
			}
		}
	}

	@Override
	public boolean isLocalObject() {
		return false;
	}

	/**
	 * @return The wrapped source file.  
	 */	
	@Override
	public Object getSourceObject() {
		return sourceFile;
	}
}
