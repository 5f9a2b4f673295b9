package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import java.io.File;

/**	a Helper class used for convenience and bundling a file and its parent folder together */
class DocumentPair{
	

	private File mFile;
	private IObjectsContentProvider mObjectsContentProvider;
	private Folder mFolder;

	/**
	 * Only one of the content provider and the folder is set, depending on the constructor; the
	 * getter for the other returns null.
	 */
	DocumentPair(IObjectsContentProvider objectsContentProvider, File file){
		mFile=file;
		mObjectsContentProvider=objectsContentProvider;
	}
	
	DocumentPair(Folder folder, File file){
		mFolder=folder;
		mFile=file;
	}

	File getFile() {
		return mFile;
	}	

	IObjectsContentProvider getObjectsContentProvider() {
		return mObjectsContentProvider;
	}

	Folder getFolder() {
		return mFolder;
	}	
}
